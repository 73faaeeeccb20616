// Stand-in for a recorder's UDP "VCP" media side (../shared/notes/peers.md, "Vendor P2P VCP over
// UDP"), on the UDP port with its HTTP port's number: it answers p2p0, p2p1 and p2p3 with K:,
// V:<ch>,R=WxH,F=fps and M: lines, then sends the answered client every channel's video in
// fuho_p2p1's segments (serials rising by one) plus G.711 u-law audio of the channel an A: line
// chose, while the client keeps talking to it; it takes in talk audio and two-way video (and keeps
// what came through the relay server, WinNVR's talk login). A client whose token is a playback
// request ("PB,<ch>,<start>,<end>", yyyy-MM-dd+HH:mm:ss) gets instead that channel's recordings
// (Recorder.records) from start through the end second, each frame stamped with its recording
// time, paced in real time.
// The video is clip.h264 (320x240, 5 fps, 2 s, baseline, Annex-B, SPS/PPS with each I-frame), made
// once with Debian's ffmpeg:
//   ffmpeg -f lavfi -i testsrc=size=320x240:rate=5 -t 2 -c:v libx264 -profile:v baseline
//     -pix_fmt yuv420p -g 5 -x264-params repeat-headers=1 -bsf:v filter_units=remove_types=6
//     -f h264 clip.h264
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecorderMedia {
    static final int FPS = 5;
    /** Payload of a first segment, as fuho_p2p1 cuts its own (1358 - 12). */
    static final int SEGMENT = 1346;
    static final byte[] START_CODE = { 0, 0, 0, 1 };
    /** The clip's frames: [0] = 1 (H.264 I, with SPS/PPS) or 2 (P), [1..] = Annex-B bytes. */
    static final List<byte[]> FRAMES = frames("stubs/peers/standin/clip.h264");
    /** 40 ms of a 400 Hz tone in G.711 u-law, the audio sent. */
    static final byte[] TONE = new byte[320];

    static {
        for (int s = 0; s < TONE.length; s++) {
            TONE[s] = ulaw((int) (8000 * Math.sin(2 * Math.PI * 400 * s / 8000.0)));
        }
    }

    /** The channels the device has; each sends the clip. */
    public volatile int channels = 4;
    /** The channel whose audio is sent (the last A: line), -1 none. */
    public volatile int audioChannel = -1;
    /** Talk audio (G.711 u-law) the app sent, and the last talk announce (p2p2 with Z:). */
    public final ByteArrayOutputStream talk = new ByteArrayOutputStream();
    public volatile String talkAnnounce = "";
    /** Two-way video frames the app sent, each as its segments' payload joined. */
    public final List<ByteArrayOutputStream> twoWayVideo = new CopyOnWriteArrayList<>();
    /**
     * Talk through the relay server (WinNVR's 8900): the channel of each talk session a P2P server
     * gave out (by its timestamp); the channel of the last relay login, and the G.726 audio and
     * video frames sent after it.
     */
    final Map<String, Integer> relaySessions = new ConcurrentHashMap<>();
    public volatile int relayChannel = -1;
    public final ByteArrayOutputStream relayTalk = new ByteArrayOutputStream();
    public final List<byte[]> relayVideo = new CopyOnWriteArrayList<>();

    private final DatagramSocket socket;
    private final RecorderRecords records;
    private final Map<SocketAddress, Client> clients = new ConcurrentHashMap<>();

    RecorderMedia(String address, int port, RecorderRecords records) throws IOException {
        this.records = records;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread t = new Thread(this::receive, "recorder-vcp");
        t.setDaemon(true);
        t.start();
    }

    void reset() {
        clients.clear();
        channels = 4;
        audioChannel = -1;
        talk.reset();
        talkAnnounce = "";
        twoWayVideo.clear();
        relaySessions.clear();
        relayChannel = -1;
        relayTalk.reset();
        relayVideo.clear();
    }

    /** The clients being sent to now. */
    public int clients() {
        return clients.size();
    }

    /**
     * Answers a client (K: its token, V: each channel, M: the given message) and sends it the
     * media until it stops talking to this device; the entry point for a P2P server that hands a
     * client over by device ID.
     */
    public void serve(SocketAddress client, String token, String m) {
        StringBuilder b = new StringBuilder("K:" + token);
        for (int ch = 0; ch < channels; ch++) {
            b.append("\nV:").append(ch).append(",R=320x240,F=").append(FPS);
        }
        text(client, b.append("\nM:").append(m).toString());
        Client c = clients.get(client);
        if (c != null) {
            c.heard = System.currentTimeMillis();
            return;
        }
        Client n = new Client();
        clients.put(client, n);
        Thread t = new Thread(() -> {
            if (token.startsWith("PB,")) {
                playback(client, n, token.split(","));
            } else {
                stream(client, n);
            }
        }, "recorder-media");
        t.setDaemon(true);
        t.start();
    }

    /** A client being sent to was heard from (its own datagram, or a p2p2 that a P2P server hands on). */
    void heard(SocketAddress client) {
        Client c = clients.get(client);
        if (c != null) {
            c.heard = System.currentTimeMillis();
        }
    }

    private void receive() {
        byte[] buf = new byte[10240];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            int len = p.getLength();
            try {
                if (len >= 3 && new String(buf, 0, 3, StandardCharsets.US_ASCII).equals("VCP")) {
                    vcp(p.getSocketAddress(), new String(buf, 0, len, StandardCharsets.US_ASCII));
                } else if (len > 12) {
                    media(buf, len);
                }
            } catch (RuntimeException e) {
                // a datagram it does not understand
            }
        }
    }

    private void vcp(SocketAddress from, String text) {
        Map<String, String> v = new HashMap<>();
        for (String line : text.split("\n")) {
            if (line.length() > 1 && line.charAt(1) == ':') {
                v.put(line.substring(0, 1), line.substring(2).trim());
            }
        }
        String m = v.getOrDefault("M", "");
        heard(from);
        if (m.equals("p2p0")) {
            InetSocketAddress own = (InetSocketAddress) socket.getLocalSocketAddress();
            text(from, "M:p2p0\nK:" + v.get("K") + "\nC:" + own.getAddress().getHostAddress() + ":" + own.getPort());
        } else if (v.containsKey("Z")) {
            talkAnnounce = text;
        } else if (v.containsKey("A")) {
            audioChannel = Integer.parseInt(v.get("A"));
        } else if ((m.equals("p2p1") || m.equals("p2p3")) && (!v.containsKey("F") || v.containsKey("V"))) {
            serve(from, v.get("K"), m.equals("p2p1") ? "p2p2" : "p2p3");
        }
    }

    /** Talk audio (0xA0) and two-way video segments from the app. */
    private void media(byte[] buf, int len) {
        int type = buf[2] & 0x7f;
        boolean first = (buf[2] & 0x80) != 0;
        synchronized (talk) {
            if (type == 0x20) {
                talk.write(buf, 12, len - 12);
            } else if (first) {
                ByteArrayOutputStream f = new ByteArrayOutputStream();
                f.write(buf, 12, len - 12);
                twoWayVideo.add(f);
            } else if (!twoWayVideo.isEmpty()) {
                twoWayVideo.get(twoWayVideo.size() - 1).write(buf, 3, len - 3);
            }
        }
    }

    private void stream(SocketAddress to, Client c) {
        long next = System.currentTimeMillis();
        for (int i = 0; clients.get(to) == c && System.currentTimeMillis() - c.heard < 3000; i++) {
            byte[] f = FRAMES.get(i % FRAMES.size());
            for (int ch = 0; ch < channels; ch++) {
                send(to, c, f[0], ch, f, 1);
            }
            for (int k = 0; k < 8000 / FPS / 320 && audioChannel >= 0; k++) {
                send(to, c, 0x20, audioChannel, TONE, 0);
            }
            next += 1000 / FPS;
            try {
                Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
        }
        clients.remove(to, c);
    }

    /** The recordings of the playback request {"PB", ch, start, end}; then waits for the client to go. */
    private void playback(SocketAddress to, Client c, String[] pb) {
        int ch = Integer.parseInt(pb[1]);
        long t, end;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            t = f.parse(pb[2]).getTime();
            end = f.parse(pb[3]).getTime() + 1000;
        } catch (ParseException e) {
            return;
        }
        long next = System.currentTimeMillis();
        for (int i = 0; clients.get(to) == c && System.currentTimeMillis() - c.heard < 3000; t += 1000 / FPS) {
            if (t < end && !records.of(ch, t, t + 1).isEmpty()) {
                byte[] f = FRAMES.get(i++ % FRAMES.size());
                c.time = t;
                send(to, c, f[0], ch, f, 1);
            }
            next += 1000 / FPS;
            try {
                Thread.sleep(t < end ? Math.max(1, next - System.currentTimeMillis()) : 1000 / FPS);
            } catch (InterruptedException e) {
                return;
            }
        }
        clients.remove(to, c);
    }

    /** One frame: a first segment (12-byte header) then continuations (3-byte header). */
    private void send(SocketAddress to, Client c, int type, int ch, byte[] data, int from) {
        long now = c.time > 0 ? c.time : System.currentTimeMillis();
        for (int off = from; off < data.length; ) {
            boolean first = off == from;
            int hdr = first ? 12 : 3;
            int n = Math.min(data.length - off, SEGMENT + 12 - hdr);
            byte[] p = new byte[hdr + n];
            c.serial = (c.serial + 1) & 0xffff;
            p[0] = (byte) c.serial;
            p[1] = (byte) (c.serial >> 8);
            p[2] = (byte) ((first ? 0x80 : 0) | type);
            if (first) {
                p[3] = (byte) ch;
                le(p, 4, now / 1000);
                le(p, 8, now % 1000 * 1000);
            }
            System.arraycopy(data, off, p, hdr, n);
            off += n;
            try {
                socket.send(new DatagramPacket(p, p.length, to));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A client being sent to: its serials, and when it last sent anything; time: a playback frame's. */
    static class Client {
        int serial;
        long time;
        volatile long heard = System.currentTimeMillis();
    }

    private void text(SocketAddress to, String body) {
        byte[] b = ("VCP\nL:" + body.length() + "\n" + body).getBytes(StandardCharsets.US_ASCII);
        try {
            socket.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void le(byte[] p, int at, long v) {
        for (int i = 0; i < 4; i++) {
            p[at + i] = (byte) (v >> (8 * i));
        }
    }

    /** G.711 u-law of a 16-bit sample. */
    static byte ulaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        pcm = Math.min(Math.abs(pcm), 32635) + 0x84;
        int exp = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exp > 0; mask >>= 1) {
            exp--;
        }
        return (byte) ~(sign | exp << 4 | (pcm >> (exp + 3)) & 0x0f);
    }

    /** The NAL units of an Annex-B file, without their start codes and trailing zeros. */
    static List<byte[]> nals(String path) {
        byte[] d;
        try {
            d = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<Integer> nal = new ArrayList<>();
        for (int i = 2; i < d.length; i++) {
            if (d[i] == 1 && d[i - 1] == 0 && d[i - 2] == 0) {
                nal.add(i + 1);
            }
        }
        List<byte[]> out = new ArrayList<>();
        for (int k = 0; k < nal.size(); k++) {
            int s = nal.get(k);
            int e = k + 1 < nal.size() ? nal.get(k + 1) - 3 : d.length;
            while (e > s && d[e - 1] == 0) {
                e--;
            }
            out.add(Arrays.copyOfRange(d, s, e));
        }
        return out;
    }

    /** Cuts the clip into frames: SPS and PPS go with the slice that follows them. */
    static List<byte[]> frames(String path) {
        List<byte[]> out = new ArrayList<>();
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (byte[] nal : nals(path)) {
            if (f.size() == 0) {
                f.write(0);
            }
            f.write(START_CODE, 0, 4);
            f.write(nal, 0, nal.length);
            int type = nal[0] & 0x1f;
            if (type == 1 || type == 5) {
                byte[] b = f.toByteArray();
                b[0] = (byte) (type == 5 ? 1 : 2);
                out.add(b);
                f.reset();
            }
        }
        return out;
    }
}
