/*
 * Plays an MMF clip through the com.skt.m audio API on a background thread that the constructor
 * starts. Callers load data with openClip, choose looping with setLooping, and then call
 * requestPlay, which wakes the thread. stop cancels a pending request and halts the clip. Every
 * audio call swallows its exceptions, so a failure leaves playback silent instead of propagating.
 */
package unnamed;

import com.skt.m.AudioClip;
import com.skt.m.AudioSystem;

public class SoundPlayer2
implements Runnable
{
    private Thread thread;
    private boolean running;
    private Object lock;
    /**
     * Set by requestPlay and cleared by the player thread, by stop, or by openClip through stop.
     */
    private boolean pending;
    private AudioClip clip;
    private int volume;
    /**
     * -1 until getMaxVolume reads it; a failed read leaves -1, so the next call tries again.
     */
    private static int maxVolume;
    private boolean looping;

    public static final int getMaxVolume() {
        try {
            if (SoundPlayer2.maxVolume == -1) {
                SoundPlayer2.maxVolume = AudioSystem.getMaxVolume("mmf");
            }
        }
        catch (Exception ex) {}
        return SoundPlayer2.maxVolume;
    }

    public SoundPlayer2() {
        try {
            this.clip = AudioSystem.getAudioClip("mmf");
        }
        catch (Exception ex) {}
        this.lock = new Object();
        this.thread = new Thread(this);
        this.running = true;
        this.pending = false;
        this.volume = -1;
        this.thread.start();
    }

    public void openClip(final byte[] data) {
        try {
            // Stopping first also drops any pending request before the new data is opened.
            this.stop();
            this.clip.open(data, 0, data.length);
        }
        catch (Exception ex) {}
    }

    public void setLooping(final boolean looping) {
        this.looping = looping;
    }

    public void run() {
        while (this.running) {
            try {
                // Block until requestPlay() signals that the clip should start
                synchronized (this.lock) {
                    while (!this.pending) {
                        // The wait is capped at 100 seconds and the loop rechecks pending, so a
                        // timeout or spurious wakeup just waits again. A request made before the
                        // thread reached wait is still seen through the flag.
                        this.lock.wait(100000L);
                    }
                    // Taken before playback, so a request made meanwhile is kept for the next
                    // pass and a clip that fails is not retried without end.
                    this.pending = false;
                }
                if (this.looping) {
                    this.clip.loop();
                }
                else {
                    this.clip.play();
                }
            }
            catch (Exception ex) {}
        }
    }

    public void requestPlay() {
        this.pending = true;
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    public void stop() {
        try {
            this.pending = false;
            this.clip.stop();
        }
        catch (Exception ex) {}
    }

    static {
        SoundPlayer2.maxVolume = -1;
    }
}
