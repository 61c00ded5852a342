/*
 * Checked exception built with no message or with a message.
 */
package com.skt.m;

public class UnsupportedFormat extends Exception
{
	public UnsupportedFormat()
	{
		super();
	}

	public UnsupportedFormat(String message)
	{
		super(message);
	}
}
