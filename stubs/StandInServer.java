/*
 * Stand-in for the game server, which is not rebuilt. It speaks the game's protocol (frames of a
 * 4-byte big-endian length, then a type byte and the body; big-endian ints) on 127.0.0.1 only,
 * and keeps its own state: a gold balance and a market list of items, stored as opaque blobs.
 *
 *   java stubs/StandInServer.java PORT
 *
 * Answers (command in -> reply out):
 *   1 ping           -> [1]
 *   2 login          -> [2][0] (no profile is kept here); a login record that is not 41 bytes
 *                       ends the connection
 *   6 player upload  -> nothing (the notice follows command 5)
 *   5                -> [5][0][int len][text]: a notice with the balance and the market size
 *  17 balance        -> [17][int balance]
 *  20 send gold      -> [20][status][int balance]; refused (1) when the amount is not above 0 or
 *                       the balance would pass MAX_BALANCE
 *  10 list           -> [10] LIST
 *  11 take item id   -> [11][status] LIST; refused (1) when no item on the list starts with id
 *  19 put item       -> [19][status] LIST; refused with 1 when the list holds MAX_ITEMS, with 2
 *                       when the item record is malformed
 * LIST is [0][count] then count times [len][blob]. The item id is the first int of its blob.
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class StandInServer {

    static final int MAX_ITEMS = 10;
    static final int MAX_BALANCE = 99999999;

    private static int balance;
    private static final List<byte[]> market = new ArrayList<byte[]>();

    public static void main(String[] args) throws IOException {
        serve(bind(Integer.parseInt(args[0])));
    }

    /** Binds the port (0 picks a free one) and serves on a background thread; for tests. */
    public static ServerSocket start(int port) throws IOException {
        final ServerSocket server = bind(port);
        Thread thread = new Thread() {
            public void run() {
                serve(server);
            }
        };
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    static ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        System.out.println("stand-in server listening on 127.0.0.1:" + server.getLocalPort());
        return server;
    }

    static void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread client = new Thread() {
                    public void run() {
                        talk(socket);
                    }
                };
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static void talk(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length = in.readInt();
                if (length < 1 || length > 65536) {
                    break;
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                System.out.println("command " + frame[0] + ", " + (length - 1) + " bytes");
                byte[] reply = answer(frame);
                if (reply == null) {
                    continue;
                }
                if (reply.length == 0) {
                    break;
                }
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // the client has gone
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** The reply to one frame: null for none, an empty array to end the connection. */
    static synchronized byte[] answer(byte[] frame) {
        switch (frame[0]) {
        case 1:
            return new byte[] {1};
        case 2:
            return frame.length == 42 ? new byte[] {2, 0} : new byte[0];
        case 5:
            byte[] text = ("Stand-in server;Balance: " + balance + " gold;Market: " + market.size()
                    + " of " + MAX_ITEMS + " items").getBytes();
            byte[] notice = new byte[6 + text.length];
            notice[0] = 5;
            putInt(notice, 2, text.length);
            System.arraycopy(text, 0, notice, 6, text.length);
            return notice;
        case 17:
            byte[] value = new byte[5];
            value[0] = 17;
            putInt(value, 1, balance);
            return value;
        case 20:
            int amount = frame.length == 5 ? getInt(frame, 1) : 0;
            boolean refused = amount <= 0 || amount > MAX_BALANCE - balance;
            if (!refused) {
                balance += amount;
            }
            byte[] result = new byte[6];
            result[0] = 20;
            result[1] = (byte) (refused ? 1 : 0);
            putInt(result, 2, balance);
            return result;
        case 10:
            return list(10, -1);
        case 11:
            int found = -1;
            for (int i = 0; frame.length == 5 && i < market.size(); i++) {
                byte[] blob = market.get(i);
                if (blob.length >= 4 && getInt(blob, 0) == getInt(frame, 1)) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                market.remove(found);
            }
            return list(11, found >= 0 ? 0 : 1);
        case 19:
            int size = frame.length > 1 ? frame[1] : 0;
            int status = size < 1 || size != frame.length - 2 ? 2 : market.size() >= MAX_ITEMS ? 1 : 0;
            if (status == 0) {
                byte[] blob = new byte[size];
                System.arraycopy(frame, 2, blob, 0, size);
                market.add(blob);
            }
            return list(19, status);
        default:
            return null;
        }
    }

    /** [type], then [status] unless it is below 0, then LIST. */
    static byte[] list(int type, int status) {
        int length = status < 0 ? 3 : 4;
        for (byte[] blob : market) {
            length += 1 + blob.length;
        }
        byte[] reply = new byte[length];
        int at = 0;
        reply[at++] = (byte) type;
        if (status >= 0) {
            reply[at++] = (byte) status;
        }
        reply[at++] = 0;
        reply[at++] = (byte) market.size();
        for (byte[] blob : market) {
            reply[at++] = (byte) blob.length;
            System.arraycopy(blob, 0, reply, at, blob.length);
            at += blob.length;
        }
        return reply;
    }

    static int getInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }

    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}
