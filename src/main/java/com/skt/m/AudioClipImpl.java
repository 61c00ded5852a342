/*
 * Plays one sound per clip through an MMAPI player and applies one volume level, kept between runs
 * in a record store, to every open clip. open loads the stored volume once, guesses content types
 * from the data's leading bytes and keeps the first player that realizes and prefetches. play,
 * loop and stop act on that player and do nothing until open succeeds. Open clips sit in
 * activePlayers so a volume change reaches each one; a clip leaves the list when it closes, on the
 * next open or when playback ends.
 */
package com.skt.m;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class AudioClipImpl implements AudioClip
{
    /**
     * Used when the data matches no other signature, so SMAF is the default guess.
     */
    private static final String[] SMAF_TYPES = new String[]
    {
        "audio/x-smaf", "audio/mmf", "application/x-smaf", "audio/smaf"
    };
    private static final String[] WAV_TYPES = new String[]
    {
        "audio/x-wav", "audio/wav"
    };
    private static final String[] MP3_TYPES = new String[]
    {
        "audio/mpeg", "audio/mp3", "audio/x-mp3"
    };
    private static final String[] MIDI_TYPES = new String[]
    {
        "audio/midi", "audio/mid", "audio/x-midi", "audio/sp-midi"
    };

    /**
     * Clips holding an open player: added in open, removed in close, walked by
     * setGlobalVolumePercent.
     */
    private static final Vector activePlayers = new Vector();

    private static final String RS_NAME = "sktAudioVolume";
    /**
     * Stays in effect when no stored level exists or the stored byte is above 100.
     */
    private static int currentVolumePercent = 75;
    private static boolean volumeLoaded = false;

    private Player player;
    /**
     * Compared by reference in open to spot a reopen of the very same array.
     */
    private byte[] openData;
    private long lastOpenTime;

    /**
     * Closes the player when playback ends, which also drops the clip from activePlayers. After
     * that, play does nothing until open is called again. A looping player posts end of media at
     * each pass while it goes on playing, so it is left open.
     */
    private final PlayerListener endListener = new PlayerListener()
    {
        public void playerUpdate(Player p, String event, Object data)
        {
            if ("endOfMedia".equals(event) && p.getState() != Player.STARTED)
                close();
        }
    };

    /**
     * volumeLoaded is set before reading, so a failed load is not retried and the default stays.
     */
    private static void ensureVolumeLoaded()
    {
        if (volumeLoaded)
            return;
        volumeLoaded = true;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(RS_NAME, true);
            try
            {
                if (rs.getNumRecords() > 0)
                {
                    byte[] data = rs.getRecord(1);
                    if (data != null && data.length > 0)
                    {
                        // Masking yields 0 to 255, and only 0 to 100 is accepted.
                        int v = data[0] & 0xff;
                        if (v >= 0 && v <= 100)
                            currentVolumePercent = v;
                    }
                }
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stores the level as one byte in record 1; errors are swallowed, and the level then lasts
     * only for this run.
     */
    private static void saveVolume(int pct)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(RS_NAME, true);
            try
            {
                byte[] data = new byte[] { (byte) pct };
                if (rs.getNumRecords() > 0)
                    rs.setRecord(1, data, 0, 1);
                else
                    rs.addRecord(data, 0, 1);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    public void open(byte[] bytes, int offset, int length) throws UnsupportedFormatException
    {
        ensureVolumeLoaded();

        byte[] target = bytes;
        // A slice is copied into a fresh array, which never equals openData, so quick reuse only
        // happens when callers pass the whole array.
        if (offset != 0 || length != bytes.length)
        {
            target = new byte[length];
            System.arraycopy(bytes, offset, target, 0, length);
        }

        // Same data reopened shortly after: rewind the existing player instead of recreating it
        if (player != null && target == openData
                && (System.currentTimeMillis() - lastOpenTime) < 1500)
        {
            try
            {
                // Stopping, silencing held MIDI notes and rewinding make the player start over; if
                // any step throws, the code falls through and builds a new player.
                player.stop();
                silenceMidiNotes(player);
                player.setMediaTime(0);
                applyVolume(player, currentVolumePercent);
                lastOpenTime = System.currentTimeMillis();
                return;
            }
            catch (Exception e)
            {
            }
        }

        // Releases any previous player before trying the new data.
        close();

        String[] types = detectContentTypes(target);
        Exception lastError = null;
        for (int i = 0; i < types.length; i++)
        {
            Player p = null;
            try
            {
                // Each candidate type gets a new stream over the same bytes, so every attempt
                // reads from byte 0.
                p = Manager.createPlayer(new ByteArrayInputStream(target), types[i]);
                p.realize();
                p.prefetch();
                p.addPlayerListener(endListener);
                applyVolume(p, currentVolumePercent);
                player = p;
                openData = target;
                lastOpenTime = System.currentTimeMillis();
                activePlayers.addElement(this);
                return;
            }
            catch (Exception e)
            {
                // A player that was created but failed to realize or prefetch is released.
                if (p != null)
                    p.close();
                lastError = e;
            }
        }
        // Reached only when every candidate type failed, and carries the last failure's message.
        throw new UnsupportedFormatException(lastError != null ? lastError.getMessage() : "audio format not supported");
    }

    private static String[] detectContentTypes(byte[] b)
    {
        if (isWav(b))
            return WAV_TYPES;
        if (isMp3(b))
            return MP3_TYPES;
        if (isMidi(b))
            return MIDI_TYPES;
        return SMAF_TYPES;
    }

    private static boolean isMidi(byte[] b)
    {
        return b.length >= 4 && b[0] == 'M' && b[1] == 'T' && b[2] == 'h' && b[3] == 'd';
    }

    private static boolean isWav(byte[] b)
    {
        return b.length >= 12
                && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'A' && b[10] == 'V' && b[11] == 'E';
    }

    private static boolean isMp3(byte[] b)
    {
        if (b.length >= 3 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
            return true;
        if (b.length >= 2)
        {
            int b0 = b[0] & 0xff;
            int b1 = b[1] & 0xff;
            // A frame sync needs 0xFF followed by a byte with its top three bits set: FF FB passes
            // since FB & E0 is E0, while FF 1F fails.
            if (b0 == 0xFF && (b1 & 0xE0) == 0xE0)
                return true;
        }
        return false;
    }

    public void play()
    {
        startPlayback(1);
    }

    public void loop()
    {
        startPlayback(-1);
    }

    public void stop()
    {
        if (player == null)
            return;
        try
        {
            player.stop();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Stops and rewinds so each call restarts from the beginning, because MMAPI accepts a loop
     * count only while the player is not started; 1 plays once, -1 repeats until stopped.
     */
    private void startPlayback(int loopCount)
    {
        if (player == null)
            return;
        try
        {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loopCount);
            player.start();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Clearing player and openData makes later play, loop and stop return at once and makes open
     * build a new player.
     */
    private void close()
    {
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Exception ignored)
            {
            }
            player = null;
            openData = null;
            activePlayers.removeElement(this);
        }
    }

    /**
     * Clamps to 0 to 100 (130 becomes 100), saves the level and applies it to each open clip.
     * Setting volumeLoaded stops a later open from replacing this value with the stored one.
     */
    static void setGlobalVolumePercent(int percent)
    {
        if (percent < 0)
            percent = 0;
        if (percent > 100)
            percent = 100;
        currentVolumePercent = percent;
        volumeLoaded = true;
        saveVolume(percent);
        // Held while iterating, so a clip that closes on the media thread waits to leave the list.
        synchronized (activePlayers)
        {
            for (int i = 0; i < activePlayers.size(); i++)
            {
                AudioClipImpl clip = (AudioClipImpl) activePlayers.elementAt(i);
                if (clip.player != null)
                    applyVolume(clip.player, percent);
            }
        }
    }

    /**
     * VolumeControl takes a level from 0 to 100; a player without one keeps its own volume.
     */
    private static void applyVolume(Player p, int percent)
    {
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        if (vc != null)
            vc.setLevel(percent);
    }

    // Sends "all sound off" (controller 120) on every MIDI channel
    private static void silenceMidiNotes(Player p)
    {
        try
        {
            Control ctrl = p.getControl("MIDIControl");
            if (ctrl == null)
                return;
            MIDIControl mc = (MIDIControl) ctrl;
            for (int ch = 0; ch < 16; ch++)
            {
                mc.shortMidiEvent(0xB0 + ch, 0x78, 0);
            }
        }
        catch (Exception ignored)
        {
        }
    }
}
