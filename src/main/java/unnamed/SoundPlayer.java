/*
 * Manages sound with one shared SoundPlayer2. playData opens a byte array on it and records that
 * array in current. The other methods compare arrays by identity against current and primarySound
 * to tell what is sounding. Music enters through playCached, which sets primarySound, and
 * playPending restarts that music after an effect has taken the player. Effects are all read when
 * the class loads, while music is read on demand and dropped with unloadSound.
 */
package unnamed;

import com.skt.m.AudioSystem;

/**
 * Music and effects over one SoundPlayer2, so one clip sounds at a time. Music is /snd/id, kept in
 * soundCache while loaded; effects are /snd/e<id>, all read once into effectCache. primarySound is
 * the music playPending (re)starts.
 */
public final class SoundPlayer {

    /**
     * Indexed by music id. A null slot means not loaded, and an id outside 0..17 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final Object[] soundCache = new Object[18];

    public static final Object[] effectCache = new Object[52];

    public static byte[] primarySound;

    /**
     * playPending waits until this time (ms), so an effect played in its place can finish.
     */
    public static long nextPlayTime;

    /**
     * Volume steps: AppHost.volumeLevel runs from 0 (silent) to maxVolume - 1.
     */
    public static final int maxVolume = SoundPlayer2.getMaxVolume();

    private static final SoundPlayer2 player = new SoundPlayer2();

    /**
     * The data the clip was last opened with while it plays; null once stopped.
     */
    private static byte[] current;

    static {
        // Runs once at class load, so every effect id 0..51 is read before the first playEffect.
        // If readBytes yields null for an id, playData later returns for it without sound.
        for (int i = 0; i < effectCache.length; i++) {
            effectCache[i] = Resources.readBytes("/snd/e" + i);
        }
    }

    public static void loadSound(byte id) {
        // Keeping the first array matters: current and primarySound are compared by identity, so
        // re-reading would make a sounding clip look different.
        if (soundCache[id] == null) {
            soundCache[id] = Resources.readBytes("/snd/" + id);
        }
    }

    /**
     * Drops the music; if it is the one sounding or waiting in primarySound, it stops for good.
     */
    public static void unloadSound(byte id) {
        byte[] data = (byte[]) soundCache[id];
        // Only the exact array sounding is stopped; another clip playing is left alone.
        if (data != null && data == current) {
            stopPlayer();
        }
        if (data != null && data == primarySound) {
            primarySound = null;
        }
        // Cleared after the checks; an id never loaded changes nothing.
        soundCache[id] = null;
    }

    /**
     * Starts primarySound looping unless it already sounds, music is off, the volume is 0, or an
     * effect still has time (nextPlayTime).
     */
    public static void playPending() {
        // The current != primarySound test keeps repeated calls from restarting the same music
        // from its start. An effect leaves current pointing at the effect, so the music restarts
        // once nextPlayTime has passed.
        if (primarySound != null && AppHost.musicOn && AppHost.volumeLevel > 0
                && System.currentTimeMillis() >= nextPlayTime && current != primarySound) {
            playData(primarySound, true);
        }
    }

    /**
     * Synchronized with stopPlayer so the player's state and current change together. The clip is
     * opened, its loop flag set, and play requested before current records it.
     */
    public static synchronized void playData(byte[] data, boolean loop) {
        if (data == null) {
            return;
        }
        player.openClip(data);
        player.setLooping(loop);
        player.requestPlay();
        current = data;
    }

    /**
     * Effect id once, when sound effects are on.
     */
    public static void playEffect(byte id) {
        if (AppHost.sound) {
            // The effect takes the single player, so any music stops until playPending restarts
            // it.
            playData((byte[]) effectCache[id], false);
        }
    }

    /**
     * Makes music id the primary sound (loading it if needed) and plays it when music is on.
     */
    public static void playCached(byte id, boolean loop) {
        loadSound(id);
        // Set even when music is off, so playPending can start it later once musicOn and the
        // volume allow.
        primarySound = (byte[]) soundCache[id];
        if (AppHost.musicOn && AppHost.volumeLevel > 0) {
            playData(primarySound, loop);
        }
    }

    /**
     * Whether the next clip started repeats; it applies to a clip already requested but not yet
     * started too.
     */
    public static void setLoop(boolean loop) {
        player.setLooping(loop);
    }

    public static synchronized void stopPlayer() {
        player.stop();
        // Null here lets playPending and stopIfPlaying treat the player as silent.
        current = null;
    }

    public static void stopIfPlaying() {
        if (current != null) {
            stopPlayer();
        }
    }

    /**
     * Sets the device volume to step level (0..maxVolume-1); clips already open follow at once.
     */
    public static void setVolume(int level) {
        // The level is passed on unchanged, with no clamping to 0..maxVolume-1 here.
        AudioSystem.setVolume("mmf", level);
    }

    /**
     * Stops the music and forgets the primary sound and the wait; the caches stay.
     */
    public static void reset() {
        stopPlayer();
        primarySound = null;
        // 0 lets the next playPending start at once, since the clock is always at or past it.
        nextPlayTime = 0;
    }
}
