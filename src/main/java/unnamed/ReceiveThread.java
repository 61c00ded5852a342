/*
 * Each thread captures the stream and generation when it is constructed, so it must be created
 * after connectByMode has set them. When the loop ends for any reason, it closes only its own
 * generation and leaves a newer connection untouched.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Reads the frames of the current connection (a 4-byte big-endian length, then type byte and
 * body) and queues them in SocketClient. A short or broken frame, or the end of the stream, ends
 * the connection and this thread.
 */
public final class ReceiveThread extends Thread {

    private static final int MAX_FRAME = 65536;
    private final DataInputStream input;
    private final int generation;

    public ReceiveThread() {
        input = SocketClient.input;
        generation = SocketClient.generation;
    }

    public void run() {
        try {
            while (true) {
                int length = input.readInt();
                // A length outside 1..65536 ends the loop before any allocation.
                if (length < 1 || length > MAX_FRAME) {
                    break;
                }
                byte[] frame = new byte[length];
                input.readFully(frame);
                if (!SocketClient.enqueue(frame, generation)) {
                    break;
                }
            }
        } catch (Exception e) {
        }
        SocketClient.disconnect(generation);
    }
}
