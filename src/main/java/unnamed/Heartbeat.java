/*
 * Keeps one connection alive by pinging it every 30 s from its own thread. lastAnswer is static
 * and volatile because the screen thread writes it through acknowledge() while run reads it. Each
 * heartbeat is tied to the SocketClient.generation it was created in, so a heartbeat left over
 * from an older connection quits instead of pinging a newer one.
 */
package unnamed;

/**
 * Pings the server (type 1) while its connection lives, and ends the connection when no answer
 * has come for three intervals. The screen calls acknowledge() for every answer it takes.
 */
public final class Heartbeat extends Thread {

    private static final long INTERVAL = 30000L;
    private static volatile long lastAnswer;
    private final int generation;

    public Heartbeat() {
        generation = SocketClient.generation;
        // Resetting here gives each new connection the full grace period.
        lastAnswer = System.currentTimeMillis();
    }

    public static void acknowledge() {
        lastAnswer = System.currentTimeMillis();
    }

    public void run() {
        while (true) {
            try {
                // An interrupt only ends the wait early; the checks below still run.
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
            }
            if (generation != SocketClient.generation || !SocketClient.isConnected()) {
                return;
            }
            // With a last answer at 0 ms, the checks at 30000, 60000 and 90000 pass (90000 is not
            // > 90000), and the check at 120000 disconnects.
            if (System.currentTimeMillis() - lastAnswer > 3 * INTERVAL) {
                SocketClient.disconnect(generation);
                return;
            }
            SocketClient.sendPacket(SocketClient.singleBytePacket((byte) 1));
        }
    }
}
