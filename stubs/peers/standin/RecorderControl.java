// Stand-in for a recorder's camera controls (../shared/notes/peers.md): PTZ on its HTTP port, GET
// /vb.cgi?channel=<ch>&ipncptz=<cmd>[&ptzpreset=<p>] on a DK recorder and GET /vb.htm?ipncptz=<cmd>
// (or ?ptzpreset=<p>&ipncptz=17) on an IP camera. It remembers each channel's PTZ action and keeps
// every PTZ and relay command (a T06's doors are relays) in the order it came.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class RecorderControl {
    /** Every PTZ and relay command, in the order they came. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Each channel's PTZ action now ("0" stopped). */
    public final Map<String, String> ptz = new ConcurrentHashMap<>();

    RecorderControl(Recorder device) {
        Function<Recorder.Request, Recorder.Response> ptzCommand = r -> {
            commands.add(r.command());
            ptz.put(r.query.getOrDefault("channel", "0"), r.query.get("ipncptz"));
            return new Recorder.Response(200, "OK ipncptz");
        };
        device.onVb("channel=", ptzCommand);
        device.onVb("ipncptz=", ptzCommand);
        device.onVb("ptzpreset=", ptzCommand);
        device.onVb("RelayNo=", r -> {
            commands.add(r.command());
            return device.relay(r);
        });
    }

    void reset() {
        commands.clear();
        ptz.clear();
    }
}
