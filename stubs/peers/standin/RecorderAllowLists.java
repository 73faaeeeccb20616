// Stand-in for a recorder's allow lists, part of the device stand-in (Recorder): the license plate
// list and the face database of each channel, answering what plate/PlateUtil, face/AISetting and
// face/FaceUtil send. See ../shared/notes/peers.md.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecorderAllowLists {
    /** Channels answered on; type 3 devices use the paths without a channel. */
    static final int CHANNELS = 64;
    private static final Pattern FACE_COMMAND = Pattern.compile("(FaceDelete|FaceModify)(\\d*)=(\\d+)(&.*)?");
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");

    /** A face of the device's face database. */
    public static class Face {
        public String idx, name, desc;
        public long start, end;
        public byte[] jpg;
    }

    /** The plate list of each channel ("" for type 3), kept as the JSON file the app stores. */
    public final Map<String, String> plates = new HashMap<>();
    /** The face database of each channel ("" for type 3). */
    public final Map<String, List<Face>> faces = new HashMap<>();
    private int nextIdx = 1;
    private final Recorder device;

    RecorderAllowLists(Recorder device) {
        this.device = device;
        for (int ch = -1; ch <= CHANNELS; ch++) {
            String c = ch < 0 ? "" : String.valueOf(ch);
            device.on(ch < 0 ? "/ivs_db.bin" : "/ivs_db" + c + ".cgi", auth(r -> new Recorder.Response(200, plateList(c))));
            device.on("/restoreIVSDB" + c + ".cgi", auth(r -> storePlates(c, parts(r).get("RestoreIVSDBFile"))));
            device.on("/AddFaceJpg" + c + ".cgi", auth(r -> addFace(c, parts(r))));
            device.on("/FaceList" + c + ".cgi", auth(r -> new Recorder.Response(200, faceList(c, false))));
            device.on("/backupIVSFaceDB" + c + ".cgi", auth(r -> new Download(faceList(c, true))));
            device.on("/restoreIVSFaceDBAsk" + c + ".cgi", auth(r -> new Recorder.Response(200, "OK restoreIVSFaceDBAsk")));
            device.on("/restoreIVSFaceDB" + c + ".cgi", auth(r -> restoreFaces(c, parts(r).get("RestoreIVSFaceDBFile"))));
            device.on("/restoreIVSFaceDBKill" + c + ".cgi", auth(r -> new Recorder.Response(200, "OK restoreIVSFaceDBKill")));
        }
        device.on("/", auth(r -> faceCommand(r.text())));
    }

    synchronized void reset() {
        plates.clear();
        faces.clear();
        nextIdx = 1;
    }

    private Function<Recorder.Request, Recorder.Response> auth(Function<Recorder.Request, Recorder.Response> handler) {
        return r -> r.authorized(device) ? handler.apply(r) : new Recorder.Response(401, "Unauthorized");
    }

    private synchronized String plateList(String ch) {
        return plates.getOrDefault(ch, "{\"AllowList\":[]}");
    }

    private synchronized Recorder.Response storePlates(String ch, byte[] file) {
        try {
            String json = new String(file, StandardCharsets.UTF_8);
            new JSONObject(json).getJSONArray("AllowList");
            plates.put(ch, json);
            return new Recorder.Response(200, "OK");
        } catch (JSONException | NullPointerException e) {
            return new Recorder.Response(400, "Bad Request");
        }
    }

    /** Adds a face to a channel's database; returns it. */
    public synchronized Face addFace(String ch, String name, String desc, byte[] jpg) {
        Face f = new Face();
        f.idx = String.valueOf(nextIdx++);
        f.name = name;
        f.desc = desc;
        f.jpg = jpg;
        faces.computeIfAbsent(ch, k -> new ArrayList<>()).add(f);
        return f;
    }

    private Recorder.Response addFace(String ch, Map<String, byte[]> parts) {
        byte[] jpg = parts.get("AddFaceJpgFile");
        String name = new String(parts.getOrDefault("NAME", new byte[0]), StandardCharsets.UTF_8);
        if (name.isEmpty() || jpg == null || jpg.length < 2 || (jpg[0] & 0xff) != 0xFF || (jpg[1] & 0xff) != 0xD8) {
            return new Recorder.Response(200, "NG AddFaceJpg");
        }
        addFace(ch, name, new String(parts.getOrDefault("DESC", new byte[0]), StandardCharsets.UTF_8), jpg);
        return new Recorder.Response(200, "OK AddFaceJpg");
    }

    /** The faces as {"AllowList":[...]}; a backup also holds each face's JPEG. */
    private synchronized String faceList(String ch, boolean withImages) {
        JSONArray list = new JSONArray();
        try {
            for (Face f : faces.getOrDefault(ch, List.of())) {
                JSONObject o = new JSONObject().put("idx", f.idx).put("name", f.name).put("describe", f.desc)
                        .put("start_time", String.valueOf(f.start)).put("end_time", String.valueOf(f.end));
                if (withImages) {
                    o.put("jpg", Base64.getEncoder().encodeToString(f.jpg));
                }
                list.put(o);
            }
            return new JSONObject().put("AllowList", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized Recorder.Response restoreFaces(String ch, byte[] file) {
        try {
            JSONArray list = new JSONObject(new String(file, StandardCharsets.UTF_8)).getJSONArray("AllowList");
            List<Face> restored = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Face f = new Face();
                f.idx = String.valueOf(nextIdx++);
                f.name = o.getString("name");
                f.desc = o.getString("describe");
                f.start = Long.parseLong(o.getString("start_time"));
                f.end = Long.parseLong(o.getString("end_time"));
                f.jpg = Base64.getDecoder().decode(o.getString("jpg"));
                restored.add(f);
            }
            faces.put(ch, restored);
            return new Recorder.Response(200, "OK");
        } catch (JSONException | RuntimeException e) {
            return new Recorder.Response(400, "Bad Request");
        }
    }

    /** FaceDelete<ch>=<idx> and FaceModify<ch>=<idx>&describe=..&start_time=..&end_time=.. */
    private synchronized Recorder.Response faceCommand(String command) {
        Matcher m = FACE_COMMAND.matcher(command);
        if (!m.matches()) {
            return new Recorder.Response(200, "NG " + command);
        }
        List<Face> list = faces.getOrDefault(m.group(2), new ArrayList<>());
        Face face = list.stream().filter(f -> f.idx.equals(m.group(3))).findFirst().orElse(null);
        if (face == null) {
            return new Recorder.Response(200, "NG " + m.group(1));
        }
        if (m.group(1).equals("FaceDelete")) {
            list.remove(face);
        } else {
            Map<String, String> values = Recorder.Request.form(m.group(4) == null ? "" : m.group(4).substring(1));
            face.desc = values.getOrDefault("describe", face.desc);
            face.start = Long.parseLong(values.getOrDefault("start_time", String.valueOf(face.start)));
            face.end = Long.parseLong(values.getOrDefault("end_time", String.valueOf(face.end)));
        }
        return new Recorder.Response(200, "OK " + m.group(1));
    }

    /** The parts of a multipart/form-data body, by name. */
    static Map<String, byte[]> parts(Recorder.Request r) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = r.headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(b + 9).trim()))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = PART_NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (m.find()) {
                String content = part.substring(h + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    /** A file download: the reply also gives its length. */
    static class Download extends Recorder.Response {
        Download(String body) {
            super(200, body.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        }

        @Override
        void write(OutputStream out) throws IOException {
            String head = "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }
}
