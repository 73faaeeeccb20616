// Stand-in for a DVR/NVR/IP camera (a device is not rebuilt): it answers, from its own small state
// and the request, what the app's existing code sends to a device. See README and
// ../shared/notes/peers.md for the exchanges.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Recorder {
    /** The device's account; requests with other credentials get 401. */
    public volatile String account = "admin";
    public volatile String password = "admin";
    /**
     * The model text of DeviceInfo: "DVR" and "DK" make the add screen pick type 13, "VIN Series" an
     * IP camera (type 3), "t06" or "t06b" a T06; an "NK" model answers DeviceInfo with NG and names
     * itself in systemInfo (type 4).
     */
    public volatile String model = "DK DVR";
    /** Its disk, for StorageInfo: status and size in GB. */
    public volatile String diskStatus = "Normal";
    public volatile int diskSize = 2048;
    /** The T06 IO relays that were set: relay number -> "0" or "1". */
    final Map<String, String> relays = new ConcurrentHashMap<>();
    /** The device ID a P2P server knows it by. */
    public final String uid = "DKREC00000000001";

    public final String address;
    private final ServerSocket http;
    private final Map<String, Function<Request, Response>> handlers = new LinkedHashMap<>();
    private final Map<String, Function<Request, Response>> vbCommands = new LinkedHashMap<>();
    /** The recordings and the record queries. */
    public final RecorderRecords records;
    /** The plate and face allow lists. */
    public final RecorderAllowLists allowLists = new RecorderAllowLists(this);
    /** The event log and /event.cgi. */
    public final RecorderEvents events = new RecorderEvents(this);
    /** Live video and audio over UDP on the port with the HTTP port's number. */
    public final RecorderMedia media;
    /** PTZ, and the order of the control commands. */
    public final RecorderControl control;

    public Recorder(String address, int httpPort) throws IOException {
        this.address = address;
        http = new ServerSocket(httpPort, 50, InetAddress.getByName(address));
        on("/vb.htm", this::vb);
        onVb("DeviceInfo", r -> new Response(200, model.startsWith("NK") ? "NG DeviceInfo" : "OK DeviceInfo=" + model));
        on("/DeviceInfo", r -> new Response(200, "model=" + model + "\n"));
        on("/vb.cgi", this::vb);
        onVb("systemInfo", r -> new Response(200, "OK systemInfo=" + model));
        onVb("StorageInfo", r -> new Response(200, "OK StorageInfo=[{\"status\":\"" + diskStatus + "\",\"size\":" + diskSize + "}]"));
        onVb("RelayNo=", this::relay);
        records = new RecorderRecords(this);
        media = new RecorderMedia(address, httpPort(), records);
        control = new RecorderControl(this);
        accept(http, this::handle, "recorder-http");
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    /** Brings the device back to its first state, for a new test. */
    public synchronized void reset() {
        account = "admin";
        password = "admin";
        model = "DK DVR";
        diskStatus = "Normal";
        diskSize = 2048;
        relays.clear();
        records.reset();
        allowLists.reset();
        events.list.clear();
        media.reset();
        control.reset();
    }

    /** Answers requests for a path (without its query). */
    void on(String path, Function<Request, Response> handler) {
        handlers.put(path, handler);
    }

    /** Answers a /vb.htm command: the POST body, or the GET query, that starts with the prefix. */
    void onVb(String prefix, Function<Request, Response> handler) {
        vbCommands.put(prefix, handler);
    }

    private Response vb(Request r) {
        if (!r.authorized(this)) {
            return new Response(401, "Unauthorized");
        }
        String command = r.command();
        for (Map.Entry<String, Function<Request, Response>> e : vbCommands.entrySet()) {
            if (command.startsWith(e.getKey())) {
                return e.getValue().apply(r);
            }
        }
        return new Response(200, "NG " + command);
    }

    /** RelayNo=n&RelayAct reads relay n; RelayNo=n&RelayAct=0|1 sets it. */
    Response relay(Request r) {
        String[] parts = r.command().split("&");
        String no = parts[0].substring("RelayNo=".length());
        if (parts.length > 1 && parts[1].startsWith("RelayAct=")) {
            relays.put(no, parts[1].substring("RelayAct=".length()));
            return new Response(200, "OK RelayNo\nOK RelayAct");
        }
        return new Response(200, "OK RelayNo\nOK RelayAct=" + relays.getOrDefault(no, "0"));
    }

    /** What a server does with one connection. */
    interface Connection {
        void handle(Socket socket) throws IOException;
    }

    /** Accepts connections on a thread of their own each, closing each when it is handled. */
    static void accept(ServerSocket server, Connection connection, String name) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> {
                        try (Socket socket = s) {
                            socket.setSoTimeout(10000);
                            connection.handle(socket);
                        } catch (IOException e) {
                            // the client went away
                        }
                    }, name + "-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private void handle(Socket socket) throws IOException {
        Request r = Request.read(socket.getInputStream());
        if (r == null) {
            return;
        }
        socket.getInputStream().skip(socket.getInputStream().available()); // a raw request's NUL padding
        Function<Request, Response> h = handlers.get(r.path);
        Response resp = h == null ? new Response(404, "Not Found") : h.apply(r);
        resp.write(socket.getOutputStream());
    }

    /** An HTTP request as a device reads it. */
    static class Request {
        String method;
        String path;
        String rawQuery = "";
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        static Request read(InputStream in) throws IOException {
            String line = line(in);
            while (line != null && line.replace("\0", "").isEmpty()) {
                line = line(in);
            }
            if (line == null) {
                return null;
            }
            String[] parts = line.replace("\0", "").trim().split(" ");
            Request r = new Request();
            r.method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) {
                r.rawQuery = target.substring(q + 1);
                r.query.putAll(form(r.rawQuery));
            }
            for (String h = line(in); h != null && !h.replace("\0", "").isEmpty(); h = line(in)) {
                int c = h.indexOf(':');
                if (c > 0) {
                    r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
                }
            }
            int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
            r.body = in.readNBytes(length);
            return r;
        }

        /** The fields of a query or form body, "k=v&k=v" (URL-decoded; a field without '=' is empty). */
        static Map<String, String> form(String text) {
            Map<String, String> form = new LinkedHashMap<>();
            for (String kv : text.split("&")) {
                int e = kv.indexOf('=');
                String k = e < 0 ? kv : kv.substring(0, e);
                String v = e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8);
                form.put(k, v);
            }
            return form;
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') {
                    b.write(c);
                }
            }
            return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
        }

        /** A /vb.htm or /vb.cgi command: the GET query or the POST body. */
        String command() {
            return method.equals("GET") ? rawQuery : text();
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Basic auth against the device's account. */
        boolean authorized(Recorder device) {
            return authorized(device.account, device.password);
        }

        /** Basic auth against an account. */
        boolean authorized(String account, String password) {
            String auth = headers.getOrDefault("authorization", "");
            if (!auth.startsWith("Basic ")) {
                return false;
            }
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(account + ":" + password);
        }
    }

    /** A reply with one header line, as the app's raw-socket readers expect. */
    static class Response {
        final int status;
        final byte[] body;
        final String type;

        Response(int status, String body) {
            this(status, body.getBytes(StandardCharsets.UTF_8), "text/plain");
        }

        Response(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        void write(OutputStream out) throws IOException {
            String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }
}
