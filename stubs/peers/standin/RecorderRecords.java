// Stand-in for a recorder's recordings, part of the device stand-in (Recorder): the recordings it
// holds by channel and time, and the record queries the app sends about them: /recordlist.cgi and
// /recordindex.cgi on its HTTP port (DK), and the NK "STOR" record queries (commands 3, 9, 10) on
// its stream port and on 19810. See ../shared/notes/peers.md.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecorderRecords {
    /** A recording of one channel (0-based) from start to end (epoch milliseconds). */
    public static class Recording {
        public final int channel;
        public final long start, end;

        Recording(int channel, long start, long end) {
            this.channel = channel;
            this.start = start;
            this.end = end;
        }
    }

    static final long MINUTE = 60000L;
    private static final int STOR_SEGMENTS = 3, STOR_RECORD_HOURS = 9, STOR_MAIN_INDEX_BY_TIME = 10;
    private static final int REPLY_OK = 1;

    /** The recordings the device holds. */
    public final List<Recording> list = new CopyOnWriteArrayList<>();
    private final Recorder recorder;
    private final ServerSocket stream;

    RecorderRecords(Recorder recorder) throws IOException {
        this.recorder = recorder;
        recorder.on("/recordlist.cgi", this::recordList);
        recorder.on("/recordindex.cgi", this::recordIndex);
        InetAddress address = InetAddress.getByName(recorder.address);
        stream = new ServerSocket(0, 50, address);
        Recorder.accept(stream, this::stor, "recorder-stor");
        Recorder.accept(new ServerSocket(19810, 50, address), this::stor, "recorder-stor");
    }

    /** The NK stream port, where the STOR queries are answered (19810 answers them too). */
    public int streamPort() {
        return stream.getLocalPort();
    }

    /** Adds a recording of a channel. */
    public void add(int channel, long start, long end) {
        list.add(new Recording(channel, start, end));
    }

    void reset() {
        list.clear();
    }

    /** The recordings of a channel that overlap [from, to), by start time. */
    List<Recording> of(int channel, long from, long to) {
        List<Recording> out = new ArrayList<>();
        for (Recording r : list) {
            if (r.channel == channel && r.start < to && r.end > from) {
                out.add(r);
            }
        }
        out.sort(Comparator.comparingLong(r -> r.start));
        return out;
    }

    static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** The recordings of the channel between starttime and endtime (UTC) as the DK JSON list. */
    private Recorder.Response recordList(Recorder.Request r) {
        if (!r.authorized(recorder)) {
            return new Recorder.Response(401, "Unauthorized");
        }
        try {
            SimpleDateFormat f = utc();
            List<Recording> found = of(Integer.parseInt(r.query.get("channel")), f.parse(r.query.get("starttime")).getTime(),
                    f.parse(r.query.get("endtime")).getTime());
            JSONArray items = new JSONArray();
            for (Recording rec : found) {
                items.put(new JSONObject().put("id", String.valueOf(list.indexOf(rec))).put("start", f.format(new Date(rec.start)))
                        .put("end", f.format(new Date(rec.end))).put("type", "0"));
            }
            return new Recorder.Response(200, new JSONObject().put("recordlist", items).toString());
        } catch (ParseException | RuntimeException | org.json.JSONException e) {
            return new Recorder.Response(400, "Bad Request");
        }
    }

    /** One code per minute of the 24 hours from date (UTC): 1 recorded, 0 not. */
    private Recorder.Response recordIndex(Recorder.Request r) {
        if (!r.authorized(recorder)) {
            return new Recorder.Response(401, "Unauthorized");
        }
        try {
            int ch = Integer.parseInt(r.query.get("ch"));
            long from = utc().parse(r.query.get("date")).getTime();
            JSONArray bar = new JSONArray();
            for (int m = 0; m < 1440; m++) {
                long t = from + m * MINUTE;
                bar.put(of(ch, t, t + MINUTE).isEmpty() ? 0 : 1);
            }
            return new Recorder.Response(200, new JSONObject().put("ch", ch).put("timebar", bar).toString());
        } catch (ParseException | RuntimeException | org.json.JSONException e) {
            return new Recorder.Response(400, "Bad Request");
        }
    }

    /** The STOR queries of one connection: a 32-byte header (command @8, body length @12), a body. */
    private void stor(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] head;
        while ((head = in.readNBytes(32)).length == 32 && new String(head, 0, 4, StandardCharsets.US_ASCII).equals("STOR")) {
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer body = ByteBuffer.wrap(in.readNBytes(h.getInt(12))).order(ByteOrder.LITTLE_ENDIAN);
            byte[] reply;
            switch (h.getInt(8)) {
                case STOR_SEGMENTS:
                    reply = storReply(ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putInt(list.size()).array());
                    break;
                case STOR_RECORD_HOURS:
                    reply = storReply(recordHours(body.getInt(4)));
                    break;
                case STOR_MAIN_INDEX_BY_TIME:
                    reply = storReply(minutes(body.getInt(4), new String(body.array(), 8, 19, StandardCharsets.US_ASCII)));
                    break;
                default:
                    reply = new byte[32];
                    ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).putInt(12, 2);
            }
            out.write(reply);
            out.flush();
        }
    }

    /** A reply: 32-byte header (code OK @12, body length @28), then the body. */
    private static byte[] storReply(byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(32 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x524f5453).putInt(12, REPLY_OK).putInt(28, body.length);
        b.position(32);
        b.put(body);
        return b.array();
    }

    /**
     * Command 9: from the first to the last day the channel has recordings, one bit per half hour
     * (6 bytes a day, LSB first). Day count @0, the first day as "yyyy-MM-dd" @12, the days from @32.
     */
    private byte[] recordHours(int channel) {
        List<Recording> found = of(channel, Long.MIN_VALUE, Long.MAX_VALUE);
        if (found.isEmpty()) {
            return new byte[32];
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(found.get(0).start);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        String first = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        long last = found.stream().mapToLong(r -> r.end).max().getAsLong();
        List<byte[]> days = new ArrayList<>();
        while (day.getTimeInMillis() < last) {
            byte[] bits = new byte[6];
            for (int slot = 0; slot < 48; slot++) {
                long t = day.getTimeInMillis() + slot * 30 * MINUTE;
                if (!of(channel, t, t + 30 * MINUTE).isEmpty()) {
                    bits[slot / 8] |= 1 << (slot % 8);
                }
            }
            days.add(bits);
            day.add(Calendar.DATE, 1);
        }
        ByteBuffer b = ByteBuffer.allocate(32 + 6 * days.size()).order(ByteOrder.LITTLE_ENDIAN).putInt(days.size());
        b.position(12);
        b.put(first.getBytes(StandardCharsets.US_ASCII));
        b.position(32);
        days.forEach(b::put);
        return b.array();
    }

    /**
     * Command 10: the hour of the start time ("yyyy-MM-dd+HH:mm:ss", local): a 32-byte index header,
     * then 68 bytes, one per minute '0' none or '1' recorded.
     */
    private byte[] minutes(int channel, String start) {
        byte[] body = new byte[100];
        try {
            Calendar hour = Calendar.getInstance();
            hour.setTime(new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(start));
            hour.set(Calendar.MINUTE, 0);
            hour.set(Calendar.SECOND, 0);
            for (int m = 0; m < 60; m++) {
                long t = hour.getTimeInMillis() + m * MINUTE;
                body[32 + m] = (byte) (of(channel, t, t + MINUTE).isEmpty() ? '0' : '1');
            }
        } catch (ParseException e) {
            // no minutes
        }
        return body;
    }
}
