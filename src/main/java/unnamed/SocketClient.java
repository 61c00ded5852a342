/*
 * All state is static and guarded by lock. Each successful connectByMode raises generation, and
 * the reader thread and each send remember the generation they started with, so a late failure
 * closes only the connection it belongs to. Received frames wait in queue until dequeuePacket
 * takes them oldest first; disconnect empties it, so frames of an ended connection are never
 * handed out. connecting and connected are volatile, so other threads can poll them without taking
 * the lock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The one connection to the game server. A frame on the wire is a 4-byte big-endian length, then
 * that many bytes: the type byte and the body. The packet builders return type and body, sendPacket
 * adds the length, and ReceiveThread queues the received frames for the screen to take one by one.
 */
public final class SocketClient {

    private static final Object lock = new Object();
    private static final Vector queue = new Vector();
    private static SocketConnection connection;
    private static DataOutputStream output;
    private static volatile boolean connecting;
    private static volatile boolean connected;
    /** The stream of the current connection; ReceiveThread reads it. */
    static DataInputStream input;
    /** Counts the connections, so threads of an old one never touch a newer one. */
    static volatile int generation;

    public static void initDefaults() {
        connecting = false;
        // Resetting closes any open connection.
        disconnect();
    }

    /**
     * A byte[] of at most 16 bytes naming the phone: the platform name the device reports.
     */
    public static byte[] buildPhoneIdentity() {
        String platform = System.getProperty("microedition.platform");
        // A missing property gives an empty identity.
        byte[] text = platform == null ? new byte[0] : platform.getBytes();
        // Longer names are cut to their first 16 bytes.
        byte[] id = new byte[Math.min(text.length, 16)];
        System.arraycopy(text, 0, id, 0, id.length);
        return id;
    }

    /**
     * Opens the connection and returns when the attempt has ended. The system property
     * server.address ("host:port" or "host"), when set, takes the place of the given address.
     */
    public static void connectByMode(String host, String port, boolean secure) {
        String address = System.getProperty("server.address");
        if (address != null) {
            // Splits at the last colon: "game:9000" gives host game and port 9000; without a colon
            // only the host changes.
            int colon = address.lastIndexOf(':');
            host = colon < 0 ? address : address.substring(0, colon);
            if (colon >= 0) {
                port = address.substring(colon + 1);
            }
        }
        // Any old connection is closed first, which also ends its reader's loop.
        disconnect();
        connecting = true;
        SocketConnection opened = null;
        try {
            opened = (SocketConnection) Connector.open((secure ? "ssl://" : "socket://") + host + ":" + port);
            DataInputStream in = opened.openDataInputStream();
            DataOutputStream out = opened.openDataOutputStream();
            // The new streams and generation are published together under the lock, and any frames
            // left from before are dropped.
            synchronized (lock) {
                generation++;
                connection = opened;
                input = in;
                output = out;
                queue.removeAllElements();
                connected = true;
            }
        } catch (Exception e) {
            // On failure a half-opened connection is closed, and connected stays false as
            // disconnect left it.
            if (opened != null) {
                try {
                    opened.close();
                } catch (Exception ignored) {
                }
            }
        }
        // connecting drops on both paths, after connected is already settled.
        connecting = false;
    }

    public static boolean isConnecting() {
        return connecting;
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Closes the streams and the connection (which also ends ReceiveThread's read) and empties the
     * queue. Does nothing more when there is no connection.
     */
    public static void disconnect() {
        synchronized (lock) {
            connected = false;
            // Each close has its own try, so one failing close does not skip the others.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            // With output null, sendPacket returns without writing until the next connection.
            input = null;
            output = null;
            connection = null;
            queue.removeAllElements();
        }
    }

    /** Ends the connection numbered gen, if it is still the current one. */
    static void disconnect(int gen) {
        synchronized (lock) {
            // A stale generation is ignored, so an old reader ending after a reconnect leaves the
            // new link open.
            if (gen == generation) {
                disconnect();
            }
        }
    }

    /** Writes one whole frame; a failed write ends the connection. */
    public static void sendPacket(byte[] packet) {
        DataOutputStream out;
        int gen;
        synchronized (lock) {
            // The stream is taken under lock but written outside it, so a slow write never holds
            // up enqueue or dequeuePacket.
            out = output;
            gen = generation;
        }
        if (out == null) {
            return;
        }
        try {
            // Locking the stream keeps frames from two senders from interleaving: length and bytes
            // go out as one unit.
            synchronized (out) {
                // The length counts the type byte and the body: a 5-byte bytePlusIntPacket goes
                // out as 4 + 5 = 9 bytes.
                out.writeInt(packet.length);
                out.write(packet);
                out.flush();
            }
        } catch (Exception e) {
            // Only the generation this write used is closed.
            disconnect(gen);
        }
    }

    public static byte[] prefixedPacket(byte type, byte[] body) {
        // Type then body: type 7 with a 3-byte body makes 4 bytes.
        byte[] packet = new byte[1 + body.length];
        packet[0] = type;
        System.arraycopy(body, 0, packet, 1, body.length);
        return packet;
    }

    public static byte[] singleBytePacket(byte type) {
        return new byte[] {type};
    }

    public static byte[] twoBytePacket(byte type, byte value) {
        return new byte[] {type, value};
    }

    public static byte[] bytePlusIntPacket(byte type, int value) {
        byte[] packet = new byte[5];
        packet[0] = type;
        // The value is written from offset 1, after the type.
        NumberDraw.writeInt(value, packet, 1);
        return packet;
    }

    /** Queues a received frame, unless its connection (gen) has ended; false when it has. */
    static boolean enqueue(byte[] frame, int gen) {
        synchronized (lock) {
            // Frames of an old generation, or any arriving after disconnect, are refused, and the
            // reader then stops.
            if (gen != generation || !connected) {
                return false;
            }
            queue.addElement(frame);
            return true;
        }
    }

    public static boolean hasPendingPackets() {
        // Read without the lock, so the answer may change before dequeuePacket runs, which then
        // returns null.
        return !queue.isEmpty();
    }

    /** The oldest received frame (type byte first), or null. */
    public static byte[] dequeuePacket() {
        synchronized (lock) {
            if (queue.isEmpty()) {
                return null;
            }
            // Oldest first, in the order the reader queued them.
            byte[] frame = (byte[]) queue.elementAt(0);
            queue.removeElementAt(0);
            return frame;
        }
    }
}
