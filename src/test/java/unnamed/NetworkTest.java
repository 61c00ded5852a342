/*
 * Drives SocketClient's framing and session end against a ServerSocket that the test answers by
 * hand. open() points the server.address property at a fresh local port, connects, starts a
 * ReceiveThread and keeps the accepted socket in server. end() disconnects the client and closes
 * that socket after each test. A frame is a four-byte big-endian length followed by a type byte
 * and body; the reader queues the type and body whole, and next() polls for them. A frame that
 * breaks the length rule or is cut short by end of stream ends the session and leaves the queue
 * empty.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;

/**
 * The client's framing, broken frames and replies that come after the session has ended, each
 * against a raw server socket on 127.0.0.1 that the test plays by hand.
 */
public class NetworkTest {

    /**
     * The server-side socket of the current session, set by open() and closed by end();
     * brokenFramesEndTheSession also closes it once per session.
     */
    private static Socket server;

    /** A screen that runs ServerConnection's own paint and reply handling and draws nothing. */
    static class Probe extends ServerConnection {
        Probe() {
            super(null, (byte) 3);
        }

        public void update(int x, int y) {
        }

        public boolean handlePointer(int action, int keyCode) {
            return false;
        }
    }

    @After
    public void end() throws Exception {
        // Runs after every test, so each test starts with no session; closing a socket already
        // closed in the loop has no further effect.
        SocketClient.disconnect();
        server.close();
    }

    /**
     * Connects through the override (the coded address, a closed local port, must not be used)
     * and starts the reader; the server's end of the connection.
     */
    private static OutputStream open() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 lets the client's connect finish before
        // accept is called.
        ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            // connectByMode's own port argument "1" is left as it is; the property is what must
            // route the connection here.
            System.setProperty("server.address", "127.0.0.1:" + raw.getLocalPort());
            // connectByMode returns with the connection already made, since the asserts right
            // after it check this at once.
            SocketClient.connectByMode("127.0.0.1", "1", false);
            assertFalse(SocketClient.isConnecting());
            assertTrue(SocketClient.isConnected());
            // The reader is started before accept, and the packets it reads land in SocketClient's
            // queue.
            new ReceiveThread().start();
            server = raw.accept();
            // A five-second timeout makes a server-side read fail instead of hanging if the client
            // sends nothing.
            server.setSoTimeout(5000);
            return server.getOutputStream();
        } finally {
            // Only the listener is closed; the accepted socket stays open in server.
            raw.close();
        }
    }

    private static byte[] next() throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds; dequeuePacket then gives null if
        // nothing came.
        for (int i = 0; i < 200 && !SocketClient.hasPendingPackets(); i++) {
            Thread.sleep(10);
        }
        return SocketClient.dequeuePacket();
    }

    @Test
    public void framesAreLengthTypeAndBodyBothWays() throws Exception {
        OutputStream out = open();
        // Type 20 with the int 250: the length 5 counts the type byte and the four int bytes.
        SocketClient.sendPacket(SocketClient.bytePlusIntPacket((byte) 20, 250));
        byte[] sent = new byte[9];
        new DataInputStream(server.getInputStream()).readFully(sent);
        assertArrayEquals(new byte[] {0, 0, 0, 5, 20, 0, 0, 0, (byte) 250}, sent);
        // A frame that comes in pieces is queued whole, and the one right after it on its own.
        out.write(new byte[] {0, 0, 0, 4, 17, 1});
        out.flush();
        Thread.sleep(100);
        // After 100 ms with two of the four body bytes in, nothing may be queued yet.
        assertFalse(SocketClient.hasPendingPackets());
        // The first two bytes finish the first frame; the rest is a whole frame of length 1.
        out.write(new byte[] {2, 3, 0, 0, 0, 1, 9});
        out.flush();
        // The queued packet is the type byte and body, without the length header.
        assertArrayEquals(new byte[] {17, 1, 2, 3}, next());
        assertArrayEquals(new byte[] {9}, next());
        assertTrue(SocketClient.isConnected());
    }

    @Test
    public void brokenFramesEndTheSession() throws Exception {
        // A frame cut short by the end of the stream; a header whose length is below 1.
        byte[][] broken = {{0, 0, 0, 10, 17, 0, 0}, {0, 0, 0, 0}};
        // Each broken frame gets its own session, so the second starts after the first has ended.
        for (int i = 0; i < broken.length; i++) {
            OutputStream out = open();
            out.write(new byte[] {0, 0, 0, 1, 1});
            out.flush();
            // A frame of length 1 holding byte 1 shows that the new session reads before the
            // broken frame is sent.
            assertArrayEquals("a new session works", new byte[] {1}, next());
            out.write(broken[i]);
            out.flush();
            if (i == 0) {
                // Only the cut frame needs an end of stream; a length of 0 must end the session by
                // itself.
                server.shutdownOutput();
            }
            // Waits up to about two seconds for the reader to end the session.
            for (int k = 0; k < 200 && SocketClient.isConnected(); k++) {
                Thread.sleep(10);
            }
            assertFalse(SocketClient.isConnected());
            assertNull(SocketClient.dequeuePacket());
            server.close();
        }
    }

    @Test
    public void repliesAfterTheEndAreIgnored() throws Exception {
        Probe probe = new Probe();
        OutputStream out = open();
        out.write(new byte[] {0, 0, 0, 5, 17, 0, 0, 0, 7});
        out.flush();
        for (int i = 0; i < 200 && !SocketClient.hasPendingPackets(); i++) {
            Thread.sleep(10);
        }
        // In state 10 paint takes no reply, and a reply handed in changes nothing.
        ServerConnection.state = 10;
        // -5 is a marker, so any change made by the reply would show.
        ServerConnection.remoteValue = -5;
        probe.paint(0, 0);
        // paint left the packet queued.
        assertTrue(SocketClient.hasPendingPackets());
        assertFalse(probe.handleMessage(SocketClient.dequeuePacket()));
        assertEquals(-5, ServerConnection.remoteValue);

        // Replies still on the way when the session ends are dropped.
        out.write(new byte[] {0, 0, 0, 5, 17, 0, 0, 0, 8, 0, 0, 0, 1, 1});
        out.flush();
        SocketClient.disconnect();
        // 300 ms gives the reader time to handle anything already on the wire; none of it may be
        // queued.
        Thread.sleep(300);
        assertFalse(SocketClient.hasPendingPackets());
        assertNull(SocketClient.dequeuePacket());
    }
}
