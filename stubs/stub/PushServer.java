/*
 * Stand-in for the push server, which can't be had here: a UDP server speaking what PushService
 * speaks. A client's heartbeat (int 42, int sequence, its 32-character token) is answered with a
 * head whose low 16 bits are 0x802a; an alarm goes to each client heard from as a head of 58, a
 * sequence, the client's token, a short length and that many bytes of JSON, which the client
 * acknowledges with 0x803a | head. Tests start it in-process; a person starts it with
 *   mvn -q test-compile && java -cp target/test-classes stub.PushServer [port]
 * and types alarms as lines: serial channel text.
 */
package stub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class PushServer implements AutoCloseable {
    private final DatagramSocket socket;
    private final Map<String, SocketAddress> clients = new LinkedHashMap<>();
    /** Heartbeats heard and sequences acknowledged, in the order they came. */
    public final List<Integer> heartbeats = new ArrayList<>();
    public final List<Integer> acks = new ArrayList<>();
    private int seq;

    public PushServer(String address, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread t = new Thread(this::serve, "push server");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            if (p.getLength() < 40) continue;
            ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength());
            int head = in.getInt(), n = in.getInt();
            String token = new String(buf, 8, 32, StandardCharsets.UTF_8);
            synchronized (this) {
                if ((head & 0xFFFF) == 42) {
                    clients.put(token, p.getSocketAddress());
                    heartbeats.add(n);
                    sendTo(p.getSocketAddress(), head(0x802a, n, token).array());
                } else if ((head & 0xFFFF) == 0x803a) {
                    acks.add(n);
                }
                notifyAll();
            }
        }
    }

    private static ByteBuffer head(int cmd, int n, String token) {
        ByteBuffer b = ByteBuffer.allocate(40);
        b.putInt(cmd).putInt(n).put(token.getBytes(StandardCharsets.UTF_8));
        return b;
    }

    /** An alarm packet as it goes to one client; length is what the packet says the JSON takes. */
    public static byte[] packet(int seq, String token, byte[] json, int length) {
        ByteBuffer b = ByteBuffer.allocate(42 + json.length);
        b.put(head(58, seq, token).array()).putShort((short) length).put(json);
        return b.array();
    }

    public static byte[] json(String sn, String channel, String text) {
        String q = "\"";
        return ("{\"aps\":{\"alert\":" + q + text.replace(q, "'") + q + "},\"sn\":" + q + sn + q
                + ",\"channel\":" + q + channel + q + "}").getBytes(StandardCharsets.UTF_8);
    }

    public synchronized List<String> clients() {
        return new ArrayList<>(clients.keySet());
    }

    /** Waits up to the time given until a client has been heard. */
    public synchronized boolean awaitClient(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (clients.isEmpty() && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return !clients.isEmpty();
    }

    /** Sends an alarm under the next sequence to every client heard from; returns how many. */
    public synchronized int alarm(String sn, String channel, String text) {
        seq++;
        byte[] json = json(sn, channel, text);
        for (Map.Entry<String, SocketAddress> c : clients.entrySet()) {
            sendTo(c.getValue(), packet(seq, c.getKey(), json, json.length));
        }
        return clients.size();
    }

    /** Sends a packet as it is to every client heard from. */
    public synchronized void send(byte[] packet) {
        for (SocketAddress a : clients.values()) sendTo(a, packet);
    }

    private void sendTo(SocketAddress to, byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        Properties ini = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/push_server.ini")) {
            ini.load(in);
        }
        String address = ini.getProperty("push_server_addr");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(ini.getProperty("push_server_port"));
        try (PushServer server = new PushServer(address, port)) {
            System.out.println("push server on " + address + ":" + port + "; type alarms as: serial channel text");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+", 3);
                if (f.length < 3) {
                    System.out.println("clients: " + server.clients() + "; usage: serial channel text");
                    continue;
                }
                System.out.println("sent to " + server.alarm(f[0], f[1], f[2]) + " client(s)");
            }
        }
    }
}
