// Stand-in for the vendor's cloud service (the cloud API and push server, the P2P cloud binding
// server and the fleet cloud server with its recordings), which can't be had here. It answers the
// app's form POSTs from its own small state in {"STATUS":"000",...} JSON: it keeps what it is sent
// (device lists, push tokens, bindings with their cloud password), checks fleet accounts, lists the
// clips it holds by time and serves them (each channel of a clip is stubs/peers/standin/cloud-clip.mp4,
// a one-second MP4 made with Debian's ffmpeg). Status codes: 000 done, 021 unknown account/device/file,
// 023 wrong password. See README and ../shared/notes/peers.md.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cloud {
    /** The app version the server reports as current. */
    public volatile String version = "1.0";
    /** Fleet accounts: account -> password. */
    public final Map<String, String> accounts = new HashMap<>();
    /** Cloud devices the service knows: device ID -> its cloud password. */
    public final Map<String, String> devices = new HashMap<>();
    /** Bound devices: device ID -> the binding's fields (CLOUD_PWD, DEVICE_NAME, CHANNEL, CLOUD_RECODE). */
    public final Map<String, Map<String, String>> bindings = new HashMap<>();
    /** Uploaded device lists: phone device ID -> its devices. */
    public final Map<String, List<Map<String, String>>> deviceLists = new HashMap<>();
    /** Push tokens in the order they were registered: {phone device ID, token}. */
    public final List<String[]> tokens = new ArrayList<>();
    private final List<Clip> clips = new ArrayList<>();

    private static final String SEP = "__!!@@__";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private final ServerSocket http;
    private final byte[] video;

    /** A recording of a cloud device: one file per channel. */
    private static class Clip {
        String deviceId;
        LocalDateTime start;
        String eventType;
        int channels;
    }

    public Cloud(String address, int port) throws IOException {
        video = Files.readAllBytes(Paths.get("stubs", "peers", "standin", "cloud-clip.mp4"));
        http = new ServerSocket(port, 50, InetAddress.getByName(address));
        Recorder.accept(http, this::handle, "cloud-http");
    }

    /** address:port of the service. */
    public String hostPort() {
        return http.getInetAddress().getHostAddress() + ":" + http.getLocalPort();
    }

    /** Brings the service back to its first state, for a new test. */
    public synchronized void reset() {
        version = "1.0";
        accounts.clear();
        devices.clear();
        bindings.clear();
        deviceLists.clear();
        tokens.clear();
        clips.clear();
    }

    /** Stores a recording of a device that starts at the given time, with files for channels 1..channels. */
    public synchronized void addClip(String deviceId, LocalDateTime start, String eventType, int channels) {
        Clip c = new Clip();
        c.deviceId = deviceId;
        c.start = start;
        c.eventType = eventType;
        c.channels = channels;
        clips.add(c);
    }

    /** The file name of a clip's channel: the fields the app splits by SEP ([3] channel, [4] start). */
    public static String fileName(String deviceId, LocalDateTime start, String eventType, int ch) {
        return deviceId + SEP + start.format(TIME) + SEP + eventType + SEP + ch + SEP
                + start.format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HH:mm")) + SEP + start.format(DateTimeFormatter.ofPattern("ss")) + ".mp4";
    }

    private void handle(Socket socket) {
        try {
            Recorder.Request r = Recorder.Request.read(socket.getInputStream());
            if (r == null) {
                return;
            }
            Recorder.Response resp;
            if (r.method.equals("GET") && r.path.startsWith("/cloud/video/")) {
                resp = file(r.path.substring("/cloud/video/".length()));
            } else {
                Map<String, String> form = Recorder.Request.form(r.text());
                JSONObject reply;
                synchronized (this) {
                    reply = answer(r.path, form);
                }
                resp = reply == null ? new Recorder.Response(404, "Not Found")
                        : new Recorder.Response(200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            }
            resp.write(socket.getOutputStream());
        } catch (Exception e) {
            // the client went away
        }
    }

    private static JSONObject status(String code) throws Exception {
        return new JSONObject().put("STATUS", code);
    }

    private JSONObject answer(String path, Map<String, String> f) throws Exception {
        String action = path.equals("/cloudWeb/cloudAPIsAction.do") || path.equals("/cloudWeb/pushAction.do")
                || path.equals("/cloudWeb/p2pAction.do") ? f.getOrDefault("method", "") : path;
        switch (action) {
            case "versionCheck":
                return status("000").put("VERSION", version);
            case "uploadDeviceList": {
                JSONArray list = new JSONArray(f.get("DEVICE_LIST"));
                List<Map<String, String>> devs = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    Map<String, String> d = new LinkedHashMap<>();
                    JSONObject o = list.getJSONObject(i);
                    for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
                        String key = k.next();
                        d.put(key, o.getString(key));
                    }
                    devs.add(d);
                }
                deviceLists.put(f.get("DEVICE_ID"), devs);
                return status("000");
            }
            case "registerToken":
                tokens.add(new String[] { f.get("DEVICE_ID"), f.get("TOKEN_ID") });
                return status("000");
            case "bindingDevice": {
                String known = devices.get(f.get("UID"));
                if (known == null) {
                    return status("021");
                }
                if (!known.equals(f.get("CLOUD_PWD"))) {
                    return status("023");
                }
                bindings.put(f.get("UID"), new LinkedHashMap<>(f));
                return status("000");
            }
            case "getDeviceData": {
                Map<String, String> b = bindings.get(f.get("UID"));
                if (b == null) {
                    return status("021");
                }
                if (!b.get("CLOUD_PWD").equals(f.get("CLOUD_PWD"))) {
                    return status("023");
                }
                // 541 is the product with cloud recording
                JSONObject data = new JSONObject().put("UID", f.get("UID")).put("DEVICE_NAME", b.get("DEVICE_NAME"))
                        .put("CHANNEL", b.get("CHANNEL")).put("PROD_ID", "Y".equals(b.get("CLOUD_RECODE")) ? "541" : "0");
                return status("000").put("DATA", data);
            }
            case "/cloud/FleetCloudLogin.action": {
                String pwd = accounts.get(f.get("acc"));
                return status(pwd == null ? "021" : pwd.equals(f.get("pwd")) ? "000" : "023");
            }
            case "/cloud/FleetPBQuery.action":
                return status("000").put("DATA", recordings(f.get("deviceid"), f.get("stime") + "00", f.get("etime") + "59"));
            case "/cloud/SurPBQueryDay.action":
                return status("000").put("DATA", spans(f.get("deviceid"), f.get("year") + f.get("month") + f.get("day"), 10));
            case "/cloud/SurPBQueryDate.action":
                return status("000").put("DATA", spans(f.get("deviceid"), f.get("sdate"), f.get("edate"), 8));
            case "/cloud/getVTPBCloudMP4GPS.action": {
                String name = f.getOrDefault("filename", "").replace("h264", "mp4");
                if (clip(name) == null) {
                    return status("021");
                }
                return status("000").put("GPSDATA", "[]").put("URL", "http://" + hostPort() + "/cloud/video/" + name);
            }
            default:
                return null;
        }
    }

    /** The device's clips that start between two yyyyMMddHHmmss times, each with its files by channel. */
    private JSONArray recordings(String deviceId, String from, String to) throws Exception {
        List<Clip> found = new ArrayList<>();
        for (Clip c : clips) {
            String t = c.start.format(TIME);
            if (c.deviceId.equals(deviceId) && t.compareTo(from) >= 0 && t.compareTo(to) <= 0) {
                found.add(c);
            }
        }
        found.sort((a, b) -> a.start.compareTo(b.start));
        JSONArray data = new JSONArray();
        for (Clip c : found) {
            JSONArray names = new JSONArray();
            for (int ch = 1; ch <= c.channels; ch++) {
                names.put("/cloud/video/" + fileName(c.deviceId, c.start, c.eventType, ch));
            }
            boolean motion = c.eventType.equals("1");
            data.put(new JSONObject().put("TIME", c.start.format(TIME)).put("EVENT_TYPE", c.eventType)
                    .put("EVENT_TYPE_NAME_EN", motion ? "Motion" : "Record").put("EVENT_TYPE_NAME_TW", motion ? "移動偵測" : "錄影")
                    .put("NAME", names));
        }
        return data;
    }

    private JSONArray spans(String deviceId, String day, int digits) throws Exception {
        return spans(deviceId, day, day, digits);
    }

    /** The distinct days (8 digits) or hours (10 digits) with clips of the device between two yyyyMMdd dates. */
    private JSONArray spans(String deviceId, String from, String to, int digits) throws Exception {
        TreeSet<String> found = new TreeSet<>();
        for (Clip c : clips) {
            String t = c.start.format(TIME);
            if (c.deviceId.equals(deviceId) && t.substring(0, 8).compareTo(from) >= 0 && t.substring(0, 8).compareTo(to) <= 0) {
                found.add(t.substring(0, digits));
            }
        }
        JSONArray data = new JSONArray();
        for (String t : found) {
            JSONObject o = new JSONObject().put("YEAR", t.substring(0, 4)).put("MONTH", t.substring(4, 6)).put("DAY", t.substring(6, 8));
            if (digits == 10) {
                o.put("HOUR", t.substring(8, 10));
            }
            data.put(o.put("DEVICE_ID", deviceId));
        }
        return data;
    }

    private Clip clip(String name) {
        for (Clip c : clips) {
            for (int ch = 1; ch <= c.channels; ch++) {
                if (fileName(c.deviceId, c.start, c.eventType, ch).equals(name)) {
                    return c;
                }
            }
        }
        return null;
    }

    private Recorder.Response file(String name) {
        synchronized (this) {
            if (clip(name) == null) {
                return new Recorder.Response(404, "Not Found");
            }
        }
        return new Recorder.Response(200, video, "video/mp4");
    }
}
