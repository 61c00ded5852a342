/*
 * Checked exception AudioClip.open throws when no player accepts the data.
 */
package com.skt.m;

public class UnsupportedFormatException extends Exception
{
	public UnsupportedFormatException()
	{
		super();
	}

	public UnsupportedFormatException(String message)
	{
		super(message);
	}
}
