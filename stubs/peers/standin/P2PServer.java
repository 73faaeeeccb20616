// Stand-in for the vendor's P2P server (it commands devices and other machines, so it is not
// rebuilt). It knows its devices by their 16-character ID and answers, from their state and the
// request: the locate endpoint (HTTP GET /api/locate?deviceid=), and on UDP 24680 the "VCP" text
// datagrams of util/fuho_p2p_fleetSrv (relay, type, summary, list, ptz; realm guest/guest) and the
// live view's p2p0/p2p1 and playback's p2p3, which introduce the client to the device's media
// (RecorderMedia.serve), and the keep-alive p2p2, which the device hears.
// See README and ../shared/notes/peers.md.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class P2PServer {
    /** The UDP port of the code (Util.fuho_P2P_Port_DK). */
    static final int PORT = 24680;
    /** The relay server's port that relay answers name (the code's default, 8900). */
    static final int RELAY_PORT = 8900;
    /** The record lines one list reply holds at most, in bytes (a reply stays within 1 KB). */
    static final int LIST_BYTES = 900;
    /** The realm account of the server's clients. */
    public volatile String realm = "guest:guest";

    public final String address;
    private final Recorder[] devices;
    private final DatagramSocket udp;
    private final ServerSocket http;

    public P2PServer(String address, Recorder... devices) throws IOException {
        this.address = address;
        this.devices = devices;
        udp = new DatagramSocket(new InetSocketAddress(address, PORT));
        http = new ServerSocket(0, 50, InetAddress.getByName(address));
        daemon(this::serveUdp, "p2p-udp");
        Recorder.accept(http, this::locate, "p2p-locate");
    }

    /** The port of the locate endpoint. */
    public int httpPort() {
        return http.getLocalPort();
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private Recorder device(String uid) {
        for (Recorder d : devices) {
            if (d.uid.equals(uid)) {
                return d;
            }
        }
        return null;
    }

    /** The locate endpoint: a device it knows is reached through this server. */
    private void locate(Socket s) throws IOException {
        Recorder.Request r = Recorder.Request.read(s.getInputStream());
        if (r == null) {
            return;
        }
        Recorder.Response resp = r.path.equals("/api/locate") && device(r.query.getOrDefault("deviceid", "")) != null
                ? new Recorder.Response(200, "{\"data\":{\"server\":\"" + address + "\"}}")
                : new Recorder.Response(404, "{\"data\":{}}");
        resp.write(s.getOutputStream());
    }

    private void serveUdp() {
        byte[] buf = new byte[10240];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("VCP\n")) {
                    continue;
                }
                Map<String, String> req = new LinkedHashMap<>();
                for (String line : text.split("\n")) {
                    if (line.length() > 1 && line.charAt(1) == ':') {
                        req.putIfAbsent(line.substring(0, 1), line.substring(2));
                    }
                }
                answer(req, p.getSocketAddress());
            } catch (IOException | RuntimeException e) {
                // a reply could not be sent, or the request was not understood
            }
        }
    }

    private void send(String body, SocketAddress to) throws IOException {
        byte[] b = ("VCP\nL:" + body.length() + "\n" + body).getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(b, b.length, to));
    }

    /** Answers a datagram from a client. */
    private void answer(Map<String, String> req, SocketAddress from) throws IOException {
        String method = req.getOrDefault("M", "");
        String token = req.getOrDefault("K", "");
        String head = "M:" + method + "\nK:" + token;
        Recorder d = device(req.getOrDefault("I", ""));
        if (d == null) {
            send(head + "\nE:404", from);
        } else if (method.equals("p2p0") || method.equals("p2p1") || method.equals("p2p3")) {
            // the client is introduced to the device (p2p0 also learns its address, C:): the device
            // answers it and sends it the media, as for a p2p1 (or a playback's p2p3) of its own
            if (method.equals("p2p0")) {
                send(head + "\nC:" + d.address + ":" + d.httpPort(), from);
            }
            d.media.serve(from, token, method.equals("p2p3") ? "p2p3" : "p2p2");
        } else if (method.equals("p2p2")) {
            // a client's keep-alive (a playback's, after the device answered its p2p3)
            d.media.heard(from);
        } else if (!realm.equals(req.get("R")) || !(d.account + ":" + d.password).equals(req.get("A"))) {
            send(head + "\nE:401", from);
        } else {
            String reply = fleet(method, req, d);
            if (reply != null) {
                send(head + "\nE:0" + reply, from);
            }
        }
    }

    /** The answer's lines to a request of fuho_p2p_fleetSrv, or null for none. */
    private String fleet(String method, Map<String, String> req, Recorder d) {
        switch (method) {
            case "relay":
                // the device's node is this server; a relay request names the relay server, whose
                // talk session (the timestamp) is for the channel asked
                String stamp = String.valueOf(System.currentTimeMillis() / 1000);
                if ("1".equals(req.get("G"))) {
                    d.media.relaySessions.put(stamp, Integer.parseInt(req.get("C")));
                }
                return "\nH:" + address + ":" + ("1".equals(req.get("G")) ? RELAY_PORT : PORT) + "\nS:" + stamp;
            case "type":
                return "\nD:" + d.model.toLowerCase();
            case "summary":
                return "\nD:" + summary(d, Integer.parseInt(req.get("C")), time(req.get("S")), Integer.parseInt(req.get("N")));
            case "list":
                return list(d, Integer.parseInt(req.get("C")), time(req.get("S")), time(req.get("T")), time(req.get("P")));
            case "ptz":
                daemon(() -> ptz(d, req.get("C"), req.get("X"), req.get("A")), "p2p-ptz");
                return "";
            default:
                return null;
        }
    }

    private static final String TIME = "yyyy-MM-dd+HH:mm:ss";

    private static long time(String text) {
        try {
            return new SimpleDateFormat(TIME).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(text);
        }
    }

    /** For each of the days from start: "Y" when the channel recorded during the day, else "N". */
    private static String summary(Recorder d, int ch, long start, int days) {
        StringBuilder out = new StringBuilder();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(start);
        for (int i = 0; i < days; i++) {
            long from = day.getTimeInMillis();
            day.add(Calendar.DAY_OF_MONTH, 1);
            boolean recorded = !d.records.of(ch, from, day.getTimeInMillis()).isEmpty();
            out.append(recorded ? 'Y' : 'N');
        }
        return out.toString();
    }

    /**
     * The channel's recordings between start and end that end after the cursor, by their end, as
     * many as a reply of LIST_BYTES holds; G:1 when more follow.
     */
    private static String list(Recorder d, int ch, long start, long end, long cursor) {
        List<RecorderRecords.Recording> found = new ArrayList<>();
        for (RecorderRecords.Recording r : d.records.of(ch, start, end + 1)) {
            if (r.end > cursor) {
                found.add(r);
            }
        }
        found.sort(Comparator.comparingLong(r -> r.end));
        SimpleDateFormat f = new SimpleDateFormat(TIME);
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (; n < found.size(); n++) {
            String line = "\nR:" + f.format(new Date(found.get(n).start)) + "," + f.format(new Date(found.get(n).end)) + ",0";
            if (out.length() + line.length() > LIST_BYTES) {
                break;
            }
            out.append(line);
        }
        return "\nG:" + (n < found.size() ? 1 : 0) + out;
    }

    /** Forwards a PTZ action to the device, as the app does by IP (GET /vb.cgi). */
    private static void ptz(Recorder d, String ch, String action, String account) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + d.address + ":" + d.httpPort()
                    + "/vb.cgi?channel=" + ch + "&ipncptz=" + action).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)));
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            // the device did not answer
        }
    }
}
