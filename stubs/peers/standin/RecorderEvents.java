// Stand-in for a recorder's event log, part of the device stand-in (Recorder): the events it holds
// (plate, face, motion, people count) and GET /event.cgi?begin=<epoch s>&end=<epoch s>, answered
// with the events between begin and end, oldest first, one a line in the device's local time:
// "<yyyy/MM/dd> <HH:mm:ss> <number> <type>[ <info>]_ch<n>". See ../shared/notes/peers.md.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecorderEvents {
    /** An event: its number in the log, time (epoch ms), type, info ("" for none) and channel (1-based). */
    public static class Event {
        final int number;
        final long time;
        final String type, info;
        final int channel;

        Event(int number, long time, String type, String info, int channel) {
            this.number = number;
            this.time = time;
            this.type = type;
            this.info = info;
            this.channel = channel;
        }
    }

    /** The events the device holds. */
    public final List<Event> list = new CopyOnWriteArrayList<>();
    private final Recorder recorder;

    RecorderEvents(Recorder recorder) {
        this.recorder = recorder;
        recorder.on("/event.cgi", r -> answer(r, recorder.account, recorder.password));
    }

    /** Logs an event: type LPID, FRID, MotionDetect or HCNT. */
    public void add(long time, String type, String info, int channel) {
        list.add(new Event(list.size() + 1, time, type, info, channel));
    }

    /** The events between begin and end, for a request with this account (Basic auth). */
    Recorder.Response answer(Recorder.Request r, String account, String password) {
        if (!r.authorized(account, password)) {
            return new Recorder.Response(401, "Unauthorized");
        }
        long begin, end;
        try {
            begin = Long.parseLong(r.query.get("begin")) * 1000;
            end = Long.parseLong(r.query.get("end")) * 1000;
        } catch (NumberFormatException e) {
            return new Recorder.Response(400, "Bad Request");
        }
        List<Event> found = new ArrayList<>();
        for (Event e : list) {
            if (e.time >= begin && e.time <= end) {
                found.add(e);
            }
        }
        found.sort(Comparator.comparingLong(e -> e.time));
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        StringBuilder b = new StringBuilder();
        for (Event e : found) {
            b.append(f.format(new Date(e.time))).append(' ').append(e.number).append(' ').append(e.type)
                    .append(e.info.isEmpty() ? "" : " " + e.info).append("_ch").append(e.channel).append('\n');
        }
        return new Recorder.Response(200, b.toString());
    }
}
