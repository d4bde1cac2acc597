// Stand-ins, for tries and tests on this machine, of the two servers the program talks to:
// the chat server (packets framed as SocketClient reads them and MsgBuilder writes them)
// and the web server (the address lookup, the captcha, registration and plain pages).
// Run: java stubs/Servers.java [chatPort] [httpPort]   (20999 and 8080 unless given)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Runs a loopback TCP listener and an HTTP server side by side: an accept thread starts one thread
 * per chat connection, and each of those threads parses framed packets, queues them on packets for
 * next() to poll, and echoes back an "ok" packet carrying one value. Every HTTP request path is
 * queued on requests. /captcha draws a new five-digit code into the shared volatile code,
 * /captcha.png renders that code, and /register answers "registered" only when the query is
 * exactly "code=" followed by it. The /lookup answer points at this listener's own chat port, and
 * close() stops both servers.
 */
public final class Servers {
    public final ServerSocket chat;
    public final HttpServer web;
    public final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    public volatile String code = "";
    private final Random random = new Random();

    public static final class Packet {
        public final int code;
        public final int category;
        public final List<String> values = new ArrayList<>();

        Packet(int code, int category) {
            this.code = code;
            this.category = category;
        }

        @Override
        public String toString() {
            return "code " + code + ", category " + category + ", values " + values;
        }
    }

    public static void main(String[] args) throws IOException {
        new Servers(args.length > 0 ? Integer.parseInt(args[0]) : 20999,
                    args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    }

    public Servers(int chatPort, int httpPort) throws IOException {
        chat = new ServerSocket(chatPort, 50, java.net.InetAddress.getLoopbackAddress());
        web = HttpServer.create(new InetSocketAddress(chat.getInetAddress(), httpPort), 0);
        web.createContext("/", this::answer);
        web.start();
        System.out.println("chat on " + chat.getLocalPort() + ", web on " + web.getAddress().getPort());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = chat.accept();
                    new Thread(() -> serve(socket)).start();
                }
            }
            catch (IOException closed) {
                return;
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int chatPort() {
        return chat.getLocalPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    // The next packet received, or null after 10 s
    public Packet next() throws InterruptedException {
        return packets.poll(10, TimeUnit.SECONDS);
    }

    public void close() throws IOException {
        chat.close();
        web.stop(0);
    }

    // Reads packets: 4 header bytes (0x99, code, 0, category), the whole size as a short,
    // then per value 0, 0, index, 0, its length as a short and its text
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[4];
                in.readFully(header);
                byte[] content = new byte[in.readUnsignedShort() - 6];
                in.readFully(content);
                Packet packet = new Packet(header[1] & 0xFF, header[3] & 0xFF);
                DataInputStream values = new DataInputStream(new java.io.ByteArrayInputStream(content));
                while (values.available() > 0) {
                    values.readInt();
                    byte[] text = new byte[values.readUnsignedShort()];
                    values.readFully(text);
                    packet.values.add(new String(text, StandardCharsets.ISO_8859_1));
                }
                System.out.println("chat: " + packet);
                packets.add(packet);
                out.write(encode(packet.code, packet.category, "ok " + packet.code + ": " + String.join(" ", packet.values)));
                out.flush();
            }
        }
        catch (IOException closed) {
            System.out.println("chat: closed");
        }
    }

    private static byte[] encode(int code, int category, String value) {
        byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
        int size = 6 + 6 + text.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x99);
        out.write(code);
        out.write(0);
        out.write(category);
        out.write(size >> 8);
        out.write(size & 0xFF);
        out.write(new byte[] { 0, 0, 1, 0, (byte) (text.length >> 8), (byte) text.length }, 0, 6);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        System.out.println("web: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        requests.add(path);
        byte[] body;
        if (path.equals("/lookup")) {
            body = text("<ip>127.0.0.1</ip><port>" + chatPort() + "</port>");
        }
        else if (path.equals("/captcha")) {
            code = Integer.toString(10000 + random.nextInt(90000));
            body = text("valid*" + url("/captcha.png") + "*" + Long.toHexString(random.nextLong())
                        + "*" + Integer.toHexString(random.nextInt()));
        }
        else if (path.equals("/captcha.png")) {
            BufferedImage image = new BufferedImage(80, 24, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.fillRect(0, 0, 80, 24);
            g.setColor(java.awt.Color.BLUE);
            g.drawString(code, 8, 17);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
        }
        else if (path.equals("/register")) {
            body = text(("code=" + code).equals(query) ? "registered" : "wrong code, try again");
        }
        else {
            body = text("<html><body>\n<p>Page " + path + "</p>\n</body></html>");
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
