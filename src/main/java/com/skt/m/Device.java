/*
 * Backlight, key tone and browser requests are accepted and ignored.
 */
package com.skt.m;

public class Device
{
	public static void setBacklightEnabled(boolean enabled)
	{
	}

	public static void setKeyToneEnabled(boolean enabled)
	{
	}

	public static void invokeWapBrowser(String url)
	{
	}
}
