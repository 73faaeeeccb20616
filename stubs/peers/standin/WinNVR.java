// Stand-in for a WinNVR / CM128 recording server (a server that records the channels of the device
// stand-in, Recorder), answering what GetWinNVRUtilThread, QueryCM_RecList,
// GetCMPlaybackThread and QueryCMS_Remote_RecList send: the 3GAP server-info and device-list
// queries on its own port, the 3GTX record list and playback stream on 8900 (paced in real time)
// and the CMS record list and events over HTTP on 8080, all from the recordings and events the
// device stand-in holds (Recorder.records, Recorder.events) and its clip (RecorderMedia.FRAMES).
// Its 8900 is also the relay server a P2P server names for talk (talkGK): it takes in the device
// stand-in's talk, which the device keeps (RecorderMedia.relayTalk). See ../shared/notes/peers.md.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinNVR {
    static final int QUERY_SERVER_INFO = 0x70, QUERY_DEVICE_LIST = 0x53, REPLY = 0x8001;
    /** The server's version: from 1.0.9.8 on, driver names in the device list take 64 bytes. */
    static final String VERSION = "1.0.9.8";
    static final int TX_LOGIN = 2, TX_SERVER_OK = 0x80, TX_SOURCE_VIDEO = 1, TX_SOURCE_LIST = 6, TALK_LOGIN = 164;

    /** The server's account. */
    public volatile String account = "admin";
    public volatile String password = "admin";
    /** 2 CMS, 3 CM128. */
    public volatile int type = 3;
    /** The recorder's channels the server records; each is one entry of its device list. */
    public volatile int channels = 4;

    private final Recorder recorder;
    private final ServerSocket app;

    public WinNVR(String address, Recorder recorder) throws IOException {
        this.recorder = recorder;
        InetAddress a = InetAddress.getByName(address);
        app = new ServerSocket(0, 50, a);
        Recorder.accept(app, this::appQuery, "winnvr-3gap");
        Recorder.accept(new ServerSocket(8900, 50, a), this::stream, "winnvr-3gtx");
        Recorder.accept(new ServerSocket(8080, 50, a), this::cms, "winnvr-cms");
    }

    /** The port of the 3GAP queries (the port a user types for the server). */
    public int port() {
        return app.getLocalPort();
    }

    /** Brings the server back to its first state, for a new test. */
    public synchronized void reset() {
        account = "admin";
        password = "admin";
        type = 3;
        channels = 4;
    }

    private static String text(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    private static ByteBuffer put(ByteBuffer b, String s, int len) {
        return b.put(Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), len));
    }

    /**
     * A 3GAP query (510 bytes: "3GAPV106", serial @8, type @12, user @20, password @52, client id
     * @84) gets a 124-byte reply head (type 0x8001 @12, body size @16, the query's names, reply code
     * @116, count @120), then the answer: server info, or the device list.
     */
    private void appQuery(Socket socket) throws IOException {
        byte[] q = socket.getInputStream().readNBytes(510);
        if (q.length < 120 || !new String(q, 0, 4, StandardCharsets.US_ASCII).equals("3GAP")) {
            return;
        }
        ByteBuffer query = ByteBuffer.wrap(q).order(ByteOrder.LITTLE_ENDIAN);
        boolean ok = text(q, 20, 32).equals(account) && text(q, 52, 32).equals(password);
        int count = 0;
        ByteBuffer body = ByteBuffer.allocate(0);
        if (ok && query.getInt(12) == QUERY_SERVER_INFO) {
            body = ByteBuffer.allocate(4 + 32 + 44 + 1).order(ByteOrder.LITTLE_ENDIAN);
            body.position(4);
            put(body, VERSION, 32).position(80);
            body.put((byte) type);
        } else if (ok && query.getInt(12) == QUERY_DEVICE_LIST) {
            count = channels;
            body = ByteBuffer.allocate(count * 344).order(ByteOrder.LITTLE_ENDIAN);
            for (int ch = 0; ch < count; ch++) {
                put(body, "WinNVR", 64);
                put(body, "DEV01", 64);
                body.put((byte) count);
                put(body, "Recorder", 32);
                put(body, recorder.address + ":" + recorder.httpPort(), 64);
                body.put((byte) 0);
                put(body, recorder.account, 32);
                put(body, recorder.password, 32);
                body.putInt(0).putInt(recorder.httpPort()).putInt(0).putShort((short) 0);
                body.putInt(ch).put((byte) (ch + 1));
                put(body, "", 32).put(new byte[3]);
            }
        }
        ByteBuffer head = ByteBuffer.allocate(124).order(ByteOrder.LITTLE_ENDIAN);
        head.put("3GAPV106".getBytes(StandardCharsets.US_ASCII)).putInt(query.getInt(8)).putInt(REPLY).putInt(body.capacity());
        head.put(q, 20, 96).putInt(ok ? 0 : 1).putInt(count);
        OutputStream out = socket.getOutputStream();
        out.write(ok ? concat(head.array(), body.array()) : head.array());
        out.flush();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** The JSON record list of a channel, times in UTC; the CMS list also names each type. */
    JSONObject recordList(int channel, boolean withType) throws JSONException {
        SimpleDateFormat f = RecorderRecords.utc();
        JSONArray items = new JSONArray();
        List<RecorderRecords.Recording> found = recorder.records.of(channel, Long.MIN_VALUE, Long.MAX_VALUE);
        for (RecorderRecords.Recording r : found) {
            JSONObject item = new JSONObject().put("id", String.valueOf(recorder.records.list.indexOf(r)))
                    .put("start", f.format(new Date(r.start))).put("end", f.format(new Date(r.end)));
            items.put(withType ? item.put("type", "R") : item);
        }
        return new JSONObject().put("recordlist", items);
    }

    /**
     * 3GTX: a 16-byte head ("3GTX" "V100", type 2, size 304) and a session item (channel + 1 @168,
     * source @161, param @128). Source 6 asks for the channel's record list, answered as bare JSON;
     * source 1 plays the channel back from the param's time.
     */
    private void stream(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteBuffer head = ByteBuffer.wrap(in.readNBytes(16)).order(ByteOrder.LITTLE_ENDIAN);
        if (head.capacity() == 16 && head.getInt(8) == TX_LOGIN && head.getInt(12) == TALK_LOGIN) {
            talk(socket, in.readNBytes(TALK_LOGIN));
            return;
        }
        if (head.capacity() < 16 || head.getInt(8) != TX_LOGIN || head.getInt(12) != 304) {
            return;
        }
        ByteBuffer item = ByteBuffer.wrap(in.readNBytes(304)).order(ByteOrder.LITTLE_ENDIAN);
        int channel = (int) item.getLong(168) - 1;
        OutputStream out = socket.getOutputStream();
        try {
            if (item.get(161) == TX_SOURCE_LIST) {
                out.write(recordList(channel, false).toString().getBytes(StandardCharsets.UTF_8));
            } else if (item.get(161) == TX_SOURCE_VIDEO) {
                playback(out, channel, new String(item.array(), 128, 32, StandardCharsets.US_ASCII));
            }
        } catch (JSONException e) {
            // nothing to send
        }
        out.flush();
    }

    /**
     * Relay talk (talkGK): a login of 164 bytes (account @0, password @32, the P2P server's session
     * timestamp @64, device ID @96) with the device stand-in's ID and account gets the 16-byte head
     * (type 0x80); then each 36-byte 3GTS head (size @16; 'A' @24 audio, else video) and its frame
     * go to the device (RecorderMedia.relayTalk, relayVideo) for the session's channel.
     */
    private void talk(Socket socket, byte[] login) throws IOException {
        Integer channel = login.length < TALK_LOGIN ? null : recorder.media.relaySessions.get(text(login, 64, 32));
        if (channel == null || !text(login, 0, 32).equals(recorder.account) || !text(login, 32, 32).equals(recorder.password)
                || !text(login, 96, 64).equals(recorder.uid)) {
            return;
        }
        recorder.media.relayChannel = channel;
        socket.getOutputStream().write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .put("3GTXV100".getBytes(StandardCharsets.US_ASCII)).putInt(TX_SERVER_OK).putInt(0).array());
        InputStream in = socket.getInputStream();
        for (byte[] h; (h = in.readNBytes(36)).length == 36 && new String(h, 0, 4, StandardCharsets.US_ASCII).equals("3GTS"); ) {
            byte[] frame = in.readNBytes(ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt(16));
            if (h[24] == 'A') {
                recorder.media.relayTalk.write(frame);
            } else {
                recorder.media.relayVideo.add(frame);
            }
        }
    }

    /**
     * Plays the channel back from the param's time ("yyyy/MM/dd HH:mm:ss", local) while its
     * recordings go on: a TXService head (type 0x80), then per frame a 36-byte TXStream head ("3GTS"
     * "V100", serial, time, size, direction, source, channel; 'V' config: resolution 0x20 320x240,
     * fps, frame type 0x01 I or 0x03 P) and the frame.
     */
    private void playback(OutputStream out, int channel, String param) throws IOException {
        long t;
        try {
            t = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(param).getTime();
        } catch (java.text.ParseException e) {
            return;
        }
        out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put("3GTXV100".getBytes(StandardCharsets.US_ASCII))
                .putInt(TX_SERVER_OK).putInt(0).array());
        long next = System.currentTimeMillis();
        for (int i = 0; !recorder.records.of(channel, t, t + 1).isEmpty(); i++, t += 1000 / RecorderMedia.FPS) {
            byte[] f = RecorderMedia.FRAMES.get(i % RecorderMedia.FRAMES.size());
            ByteBuffer h = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).put("3GTSV100".getBytes(StandardCharsets.US_ASCII));
            h.putInt(i).putInt((int) (t / 1000)).putInt(f.length - 1).put(new byte[] { 2, TX_SOURCE_VIDEO, (byte) channel, 0 });
            h.put(new byte[] { 'V', 0x20, RecorderMedia.FPS, 0, 0, 0, 0, 0, 0, (byte) (f[0] == 1 ? 0x01 : 0x03), 0, 0 });
            out.write(h.array());
            out.write(f, 1, f.length - 1);
            out.flush();
            next += 1000 / RecorderMedia.FPS;
            try {
                Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** CMS: GET /recordlist.cgi?ip=&port=&username=&password=&channel= and /event.cgi on 8080. */
    private void cms(Socket socket) throws IOException {
        Recorder.Request r = Recorder.Request.read(socket.getInputStream());
        if (r == null) {
            return;
        }
        Recorder.Response resp;
        try {
            resp = r.path.equals("/event.cgi") ? recorder.events.answer(r, account, password)
                    : r.path.equals("/recordlist.cgi") && recorder.account.equals(r.query.get("username"))
                    && recorder.password.equals(r.query.get("password"))
                    ? new Recorder.Response(200, recordList(Integer.parseInt(r.query.get("channel")), true).toString())
                    : new Recorder.Response(404, "Not Found");
        } catch (JSONException | RuntimeException e) {
            resp = new Recorder.Response(400, "Bad Request");
        }
        resp.write(socket.getOutputStream());
    }
}
