package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the radio stations' stream servers (see StubServer): a plain socket server on
 * 127.0.0.1 that answers GET /path with an open-ended PCM WAV stream, a sine tone per station.
 * When the request sends "Icy-MetaData: 1" it adds ICY metadata (a lower-case icy-metaint header,
 * as Icecast sends it and ExoPlayer looks it up, and StreamTitle blocks). A path it does not know
 * gets 404. Each stream is paced near real time and ends after MAX_SECONDS of audio or when the
 * client closes.
 */
final class StreamServer {
    record Stream(String name, String genre, int hz, List<String> titles) {
    }

    static final int SAMPLE_RATE = 22050;        // 16-bit mono PCM
    static final int BYTE_RATE = SAMPLE_RATE * 2;
    static final int META_INTERVAL = 16000;
    static final int TITLE_SECONDS = 20;         // each title lasts this much audio
    static final int MAX_SECONDS = 300;
    static final int HEAD_START_SECONDS = 5;     // sent at once, so that the player can start
    static final int PORT = 18766;               // a station's address stays from run to run, as a radio's does

    private final Map<String, Stream> streams;
    private final ServerSocket socket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    StreamServer(Map<String, Stream> streams) throws IOException {
        this.streams = streams;
        socket = listen();
        Thread acceptor = new Thread(this::acceptLoop, "stub-stream-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Listens at PORT, so that the app's saved stations still play at the next launch; at a free port while another program holds it. */
    private static ServerSocket listen() throws IOException {
        try {
            ServerSocket at = new ServerSocket();
            at.setReuseAddress(true);
            at.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
            return at;
        } catch (BindException e) {
            return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
    }

    /** e.g. http://127.0.0.1:18766 (no trailing slash; station paths start with /). */
    String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.add(client);
                Thread t = new Thread(() -> serve(client), "stub-stream");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            OutputStream out = client.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            Stream stream = parts.length >= 2 && parts[0].equals("GET") ? streams.get(parts[1]) : null;
            if (stream == null) {
                out.write("HTTP/1.0 404 Not Found\r\ncontent-type: text/plain\r\ncontent-length: 10\r\n\r\nno stream\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String head = "HTTP/1.0 200 OK\r\ncontent-type: audio/wav\r\nicy-name: " + stream.name() + "\r\nicy-genre: " + stream.genre()
                    + "\r\n" + (icy ? "icy-metaint: " + META_INTERVAL + "\r\n" : "") + "\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            sendAudio(stream, icy, out);
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(client);
        }
    }

    private static void sendAudio(Stream stream, boolean icy, OutputStream out) throws IOException {
        byte[] body = new byte[4410];
        System.arraycopy(wavHeader(), 0, body, 0, 44);
        int filled = 44;              // the header counts as body bytes for icy-metaint
        long sample = 0;
        long untilMeta = META_INTERVAL;
        String lastTitle = null;
        long started = System.currentTimeMillis();
        while (sample < (long) MAX_SECONDS * SAMPLE_RATE) {
            for (; filled < body.length; filled += 2, sample++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * stream.hz() * sample / SAMPLE_RATE));
                body[filled] = (byte) v;
                body[filled + 1] = (byte) (v >> 8);
            }
            for (int off = 0; off < filled; ) {
                int n = (int) Math.min(filled - off, icy ? untilMeta : filled);
                out.write(body, off, n);
                off += n;
                untilMeta -= n;
                if (icy && untilMeta == 0) {
                    String title = stream.titles().get((int) (sample / SAMPLE_RATE / TITLE_SECONDS % stream.titles().size()));
                    out.write(metadataBlock(title.equals(lastTitle) ? null : title));
                    lastTitle = title;
                    untilMeta = META_INTERVAL;
                }
            }
            filled = 0;
            long ahead = sample * 1000 / SAMPLE_RATE - HEAD_START_SECONDS * 1000L - (System.currentTimeMillis() - started);
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** A length byte (in 16-byte units) and the NUL-padded text; a lone 0 when the title is unchanged. */
    static byte[] metadataBlock(String title) {
        if (title == null)
            return new byte[1];
        byte[] text = ("StreamTitle='" + title.replace("'", "") + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
        int units = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
        return block;
    }

    /** RIFF and data sizes 0xFFFFFFFF: a stream with no known end. */
    private static byte[] wavHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(BYTE_RATE).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }
}
