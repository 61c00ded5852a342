package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's framing against the stand-in server, a broken frame from a raw socket, and replies
 * that come after the session has ended. Every connection goes to 127.0.0.1.
 */
public class NetworkTest {

    private static String standIn;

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

    @BeforeClass
    public static void startStandIn() throws Exception {
        ServerSocket server = (ServerSocket) Class.forName("StandInServer")
                .getMethod("start", int.class).invoke(null, 0);
        standIn = "127.0.0.1:" + server.getLocalPort();
    }

    @After
    public void end() {
        SocketClient.disconnect();
    }

    /** Connects through the override; the coded address (a closed local port) must not be used. */
    private static void connect(String address) {
        assertTrue(address.startsWith("127.0.0.1:"));
        System.setProperty("server.address", address);
        SocketClient.connectByMode("127.0.0.1", "1", false);
        assertFalse(SocketClient.isConnecting());
        assertTrue(SocketClient.isConnected());
        new ReceiveThread().start();
    }

    private static byte[] next() throws InterruptedException {
        for (int i = 0; i < 200 && !SocketClient.hasPendingPackets(); i++) {
            Thread.sleep(10);
        }
        return SocketClient.dequeuePacket();
    }

    @Test
    public void framesMakeTheRoundTrip() throws Exception {
        connect(standIn);
        SocketClient.sendPacket(SocketClient.singleBytePacket((byte) 17));
        byte[] balance = next();
        assertEquals(5, balance.length);
        assertEquals(17, balance[0]);
        int before = NumberDraw.readInt(balance, 1);

        byte[] amount = new byte[4];
        NumberDraw.writeInt(250, amount, 0);
        SocketClient.sendPacket(SocketClient.prefixedPacket((byte) 20, amount));
        byte[] sent = next();
        assertEquals(20, sent[0]);
        assertEquals(0, sent[1]);
        assertEquals(before + 250, NumberDraw.readInt(sent, 2));

        SocketClient.sendPacket(SocketClient.bytePlusIntPacket((byte) 20, 0));
        byte[] refused = next();
        assertEquals(1, refused[1]);
        assertEquals(before + 250, NumberDraw.readInt(refused, 2));

        SocketClient.sendPacket(SocketClient.bytePlusIntPacket((byte) 11, 0x7A7A7A7A));
        byte[] take = next();
        assertEquals(11, take[0]);
        assertEquals(1, take[1]);

        SocketClient.sendPacket(SocketClient.twoBytePacket((byte) 10, (byte) 0));
        assertEquals(10, next()[0]);
        assertTrue(SocketClient.isConnected());
    }

    @Test
    public void brokenFrameEndsTheSession() throws Exception {
        final ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    Socket s = raw.accept();
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeInt(1);
                    out.write(1);
                    out.writeInt(10);
                    out.write(new byte[] {17, 0, 0});
                    out.flush();
                    Thread.sleep(200);
                    s.close();
                    raw.close();
                } catch (Exception e) {
                }
            }
        }.start();
        connect("127.0.0.1:" + raw.getLocalPort());
        for (int i = 0; i < 200 && SocketClient.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertFalse(SocketClient.isConnected());
        assertFalse(SocketClient.hasPendingPackets());
        assertNull(SocketClient.dequeuePacket());

        // The next session starts clean.
        connect(standIn);
        SocketClient.sendPacket(SocketClient.singleBytePacket((byte) 1));
        assertArrayEquals(new byte[] {1}, next());
    }

    @Test
    public void repliesAfterTheEndAreIgnored() throws Exception {
        Probe probe = new Probe();
        connect(standIn);
        SocketClient.sendPacket(SocketClient.singleBytePacket((byte) 17));
        for (int i = 0; i < 200 && !SocketClient.hasPendingPackets(); i++) {
            Thread.sleep(10);
        }
        // In state 10 paint takes no reply, and a reply handed in changes nothing.
        ServerConnection.state = 10;
        ServerConnection.remoteValue = -5;
        probe.paint(0, 0);
        assertTrue(SocketClient.hasPendingPackets());
        assertFalse(probe.handleMessage(SocketClient.dequeuePacket()));
        assertEquals(-5, ServerConnection.remoteValue);

        // Replies still on the way when the session ends are dropped.
        SocketClient.sendPacket(SocketClient.singleBytePacket((byte) 17));
        SocketClient.sendPacket(SocketClient.singleBytePacket((byte) 1));
        SocketClient.disconnect();
        Thread.sleep(300);
        assertFalse(SocketClient.hasPendingPackets());
        assertNull(SocketClient.dequeuePacket());
    }
}
