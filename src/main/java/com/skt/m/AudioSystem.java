/*
 * Maps a volume step to a percent through a fixed table and passes it to AudioClipImpl.
 */
package com.skt.m;

public class AudioSystem
{
	private static final int MAX_VOLUME = 7;
	private static final int[] PERCENT_TABLE = new int[] { 0, 25, 50, 70, 85, 95, 100 };

	public static AudioClip getAudioClip(String name)
	{
		return new AudioClipImpl();
	}

	public static int getMaxVolume(String type)
	{
		return MAX_VOLUME;
	}

	public static void setVolume(String type, int step)
	{
		int s = step;
		if (s < 0)
			s = 0;
		// Steps above 6, including the reported maximum 7, clamp to 100 percent; step 3 gives 70.
		if (s >= PERCENT_TABLE.length)
			s = PERCENT_TABLE.length - 1;
		AudioClipImpl.setGlobalVolumePercent(PERCENT_TABLE[s]);
	}
}
