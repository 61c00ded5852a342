/*
 * Accepts a backlight request for some seconds and does nothing.
 */
package com.skt.m;

public class BackLight
{
	public static void on(int sec)
	{
	}
}
