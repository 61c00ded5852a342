/*
 * Sound clip contract: load bytes, then play once, loop or stop.
 */
package com.skt.m;

public interface AudioClip
{
	void open(byte[] bytes, int offset, int length) throws UnsupportedFormatException;
	void play();
	void loop();
	void stop();
}
