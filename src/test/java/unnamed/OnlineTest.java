/*
 * Runs the online menu in the emulator against a server started through reflection on
 * StandInServer, with peer() acting as the other players on separate connections. The tests share
 * the running game and server and run in name order, a_ to f_. Each begins at the slot panel of
 * the online row and ends there through leave(). The client finds the server through the
 * server.address property, which start(), relay() and b_ repoint. Screens are found by walking
 * MainMenu.instance's chain of children, and every wait goes through Emu.await with a condition.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online menu's jobs, from the title menu's online row, against the stand-in server on
 * 127.0.0.1. A second client of the server (peer) plays the other players.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    /**
     * The port of the server started before all tests; peer() always uses it, and f_ points the
     * client back at it.
     */
    private static int port;

    @BeforeClass
    public static void toTheOnlineRow() throws Exception {
        // start(0) lets the server take any free port.
        port = start(0);
        Emu.newGame(0);
        // The online row needs a save: back from the world to the title, then the online row.
        Emu.key(Emu.BACK);
        Emu.awaitScreen(5);
        Emu.keys(Emu.UP, Emu.FIRE, Emu.DOWN, Emu.FIRE, Emu.FIRE);
        Emu.awaitScreen(2);
        // From the title, these keys reach the online row's slot panel, which the assert checks by
        // ActionPanel being the main menu's child.
        Emu.keys(Emu.UP, Emu.FIRE);
        assertTrue(MainMenu.instance.child instanceof ActionPanel);
    }

    @Test
    public void a_logInShowsTheServerText() {
        // The first FIRE opens the connect question and the second answers yes; the server's text
        // page follows.
        Emu.keys(Emu.FIRE, Emu.FIRE);
        awaitScreen(PagedTextView2.class);
        assertTrue(new String(((PagedTextView2) screen()).text).startsWith("Stand-in server;Balance: "));
        Emu.key(Emu.FIRE);
        // null here means the text closed, no screen is open, and ServerConnection.state is 3.
        awaitScreen(null);
        assertTrue(SocketClient.isConnected());
        leave();
    }

    @Test
    public void b_noServerOffersRetryWhichConnectsOnceItIsUp() throws Exception {
        // A port is reserved and closed at once, so nothing listens there when the client tries
        // it.
        ServerSocket free = new ServerSocket(0);
        int closed = free.getLocalPort();
        free.close();
        System.setProperty("server.address", "127.0.0.1:" + closed);
        Emu.keys(Emu.FIRE, Emu.FIRE);
        // The failed connect shows the retry or quit menu with state 10.
        awaitScreen(OptionMenu.class);
        assertEquals(10, ServerConnection.state);
        // start(closed) opens a second server on that same port and points the address property at
        // it; FIRE then picks retry.
        start(closed);
        Emu.key(Emu.FIRE);
        awaitScreen(PagedTextView2.class);
        assertTrue(SocketClient.isConnected());
        leave();
    }

    @Test
    public void c_sendGoldAndARefusalRefunds() throws Exception {
        enter();
        Emu.key(Emu.FIRE);
        awaitScreen(RewardScreen.class);
        int gold = Game.gold;
        // remoteValue is the bank balance as the client last heard it.
        int bank = ServerConnection.remoteValue;
        // Two steps of 100.
        Emu.keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        // Message 9 answers a send that went through; message 17 below answers a refused one.
        assertArrayEquals(ServerConnection.strings.get(9), result());
        assertEquals(gold - 200, Game.gold);
        assertEquals(bank + 200, ServerConnection.remoteValue);
        // Other players fill the bank to its top, so the next 100 is refused and comes back.
        peer(SocketClient.bytePlusIntPacket((byte) 20, 99999999 - bank - 200));
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
        assertArrayEquals(ServerConnection.strings.get(17), result());
        // The refused 100 is back in gold, so gold stays 200 lower.
        assertEquals(gold - 200, Game.gold);
        assertEquals(99999999, ServerConnection.remoteValue);
        leave();
        // Reloading the slot from its save shows that the committed gold matches.
        Game.session.loadSlot(false);
        assertEquals(gold - 200, Game.gold);
    }

    @Test
    public void d_takeAnItemAndARefusalSaysSo() throws Exception {
        // The encoded item is sent twice by put() in type 19 packets, so the server lists two of
        // it.
        byte[] hide = Item2.create((byte) 21, (byte) 1, true, false).toBytes();
        peer(put(hide));
        peer(put(hide));
        enter();
        Emu.keys(Emu.DOWN, Emu.FIRE);
        awaitScreen(ErrorScreen.class);
        // held is read on the item list before anything is taken.
        int held = Game.itemCatalog.countOf((byte) 21, (byte) 1);
        Emu.keys(Emu.FIRE, Emu.FIRE);
        assertArrayEquals(ServerConnection.strings.get(9), result());
        assertEquals(held + 1, Game.itemCatalog.countOf((byte) 21, (byte) 1));
        // One of the two listed copies is left.
        assertEquals(1, ServerConnection.items.size());
        // Another player takes the last one first.
        peer(SocketClient.bytePlusIntPacket((byte) 11, NumberDraw.readInt(hide, 0)));
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
        // The client still shows the item and asks for it; the server refuses with message 17 and
        // the count does not change.
        assertArrayEquals(ServerConnection.strings.get(17), result());
        assertEquals(held + 1, Game.itemCatalog.countOf((byte) 21, (byte) 1));
        leave();
        Game.session.loadSlot(false);
        assertEquals(held + 1, Game.itemCatalog.countOf((byte) 21, (byte) 1));
    }

    @Test
    public void e_sendFromTheStockAndARefusalPutsItBack() throws Exception {
        enter();
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        awaitScreen(InventoryGrid.class);
        Item2 first = Game.itemCatalog.get(0);
        // first is the inventory's first entry, and held is its count before sending.
        int held = first.count;
        // One unit of the first entry.
        Emu.keys(Emu.FIRE, Emu.FIRE);
        assertArrayEquals(ServerConnection.strings.get(9), result());
        assertEquals(held - 1, Game.itemCatalog.get(0).count);
        // The server's list gains one entry of the same kind with count 1.
        Item2 listed = (Item2) ServerConnection.items.lastElement();
        assertEquals(first.kind, listed.kind);
        assertEquals(1, listed.count);
        // Other players fill the server's list.
        for (int i = 0; i < 20 && peer(put(first.toBytes()))[1] == 0; i++) {
        }
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
        // Message 20 answers the attempt, and the unit that would have been sent stays in the
        // inventory.
        assertArrayEquals(ServerConnection.strings.get(20), result());
        assertEquals(held - 1, Game.itemCatalog.get(0).count);
        leave();
        Game.session.loadSlot(false);
        assertEquals(held - 1, Game.itemCatalog.get(0).count);
    }

    @Test
    public void f_droppedServerOrIdleEndsTheSession() throws Exception {
        // relay() must come before enter(), so that the session runs through the relay and its two
        // sockets can be closed.
        relay();
        enter();
        // The server goes away: the session ends with the retry or quit choice.
        relayed[0].close();
        relayed[1].close();
        awaitScreen(OptionMenu.class);
        assertEquals(10, ServerConnection.state);
        // The retry goes straight to the server, not to the relay, which is already used up.
        System.setProperty("server.address", "127.0.0.1:" + port);
        Emu.key(Emu.FIRE);
        awaitScreen(PagedTextView2.class);
        Emu.key(Emu.FIRE);
        awaitScreen(null);
        // Five minutes without a key.
        ServerConnection.lastActivityTime -= 300001L;
        awaitScreen(OptionMenu.class);
        assertFalse(SocketClient.isConnected());
        // The connection thread reports the end too, with a new menu.
        final Widget shown = screen();
        Emu.await("the connection thread's menu", new Emu.Cond() {
            public boolean ok() {
                return screen() != shown && screen() instanceof OptionMenu;
            }
        });
        // DOWN and FIRE pick the second row, quit, which leaves the slot panel with no screen over
        // it.
        Emu.keys(Emu.DOWN, Emu.FIRE);
        Emu.await("the slot panel", new Emu.Cond() {
            public boolean ok() {
                return MainMenu.instance.child.child == null;
            }
        });
    }

    /** The two ends of the one connection that relay() passes on. */
    private static volatile Socket[] relayed;

    /** Takes the next connection on a free local port and relays it to the stand-in. */
    private static void relay() throws Exception {
        // Listens on a free local port with a backlog of 1 and points the client there.
        final ServerSocket listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("server.address", "127.0.0.1:" + listen.getLocalPort());
        new Thread() {
            public void run() {
                try {
                    Socket client = listen.accept();
                    // The listener closes after its one connection, so later connects to this port
                    // fail.
                    listen.close();
                    Socket server = new Socket("127.0.0.1", port);
                    relayed = new Socket[] {client, server};
                    // One pump per direction; closing either socket ends the matching read, which
                    // ends that pump.
                    pump(server, client);
                    pump(client, server);
                } catch (IOException e) {
                }
            }
        }.start();
    }

    private static void pump(final Socket from, final Socket to) {
        new Thread() {
            public void run() {
                try {
                    byte[] b = new byte[512];
                    // With a 512-byte buffer, read blocks until at least one byte is there and
                    // gives -1 at end of stream, so the loop runs until the source closes.
                    for (int n; (n = from.getInputStream().read(b)) > 0;) to.getOutputStream().write(b, 0, n);
                } catch (IOException e) {
                }
            }
        }.start();
    }

    private static int start(int at) throws Exception {
        // StandInServer is in the default package, which a named package cannot import, so its
        // static start(int) is found by reflection; at 0 gives any free port.
        ServerSocket server = (ServerSocket) Class.forName("StandInServer").getMethod("start", int.class)
                .invoke(null, at);
        // Every start points the client at the new server.
        System.setProperty("server.address", "127.0.0.1:" + server.getLocalPort());
        return server.getLocalPort();
    }

    /** The online menu's open screen (ActionPanel, StartMenu, then this). */
    private static Widget screen() {
        // MainMenu.instance.child is the ActionPanel and its child is the StartMenu; null there
        // means the slot panel is back on top.
        Widget menu = MainMenu.instance.child.child;
        return menu == null ? null : menu.child;
    }

    private static void awaitScreen(final Class<?> type) {
        Emu.await(type + " online", new Emu.Cond() {
            public boolean ok() {
                Widget s = screen();
                // The online menu must be open; a null type means no screen over it and
                // ServerConnection.state 3, otherwise the open screen must be of the given type.
                return MainMenu.instance.child.child instanceof StartMenu
                        && (type == null ? s == null && ServerConnection.state == 3 : type.isInstance(s));
            }
        });
    }

    /** Yes to connecting from the slot panel, then the server's text closed. */
    private static void enter() {
        Emu.keys(Emu.FIRE, Emu.FIRE);
        awaitScreen(PagedTextView2.class);
        Emu.key(Emu.FIRE);
        awaitScreen(null);
    }

    /** Back to the slot panel; then the old connection thread ends, reporting state 10. */
    private static void leave() {
        // The connection is taken before leaving, so the wait watches this connection's own
        // running flag.
        final ServerConnection c = ServerConnection.activeConnection;
        // Up to five BACKs, stopping once the slot panel is on top.
        for (int i = 0; i < 5 && MainMenu.instance.child.child != null; i++) {
            Emu.key(Emu.BACK);
        }
        assertNull(MainMenu.instance.child.child);
        Emu.await("the connection thread's end", new Emu.Cond() {
            public boolean ok() {
                return !c.running && ServerConnection.state == 10;
            }
        });
    }

    /** The text of the message that answers the open screen's command. */
    private static byte[] result() {
        Emu.await("the reply", new Emu.Cond() {
            public boolean ok() {
                Widget s = screen();
                // The reply shows as a MessageScreen over the open screen; waiting until it stops
                // scrolling gives its full data.
                return s != null && s.child instanceof MessageScreen && !((MessageScreen) s.child).scrolling;
            }
        });
        return ((MessageScreen) screen().child).data;
    }

    private static byte[] put(byte[] item) {
        // The body is one length byte and then the item bytes; ModelTest keeps encodings within
        // 127 bytes, so the length fits.
        byte[] body = new byte[1 + item.length];
        body[0] = (byte) item.length;
        System.arraycopy(item, 0, body, 1, item.length);
        return SocketClient.prefixedPacket((byte) 19, body);
    }

    private static byte[] peer(byte[] packet) throws Exception {
        // Opens a new connection for each packet and closes it in finally, so each peer call is
        // one request and one reply.
        Socket socket = new Socket("127.0.0.1", port);
        try {
            // Uses the client's framing: a four-byte big-endian length from writeInt, then the
            // packet.
            new DataOutputStream(socket.getOutputStream()).writeInt(packet.length);
            socket.getOutputStream().write(packet);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The reply's length header sizes the array, and readFully waits for all of it.
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return reply;
        } finally {
            socket.close();
        }
    }
}
