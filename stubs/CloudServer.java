// Stand-in for the cloud server (ring-server.example and ring-update.example, mapped to this machine
// by stubs/hosts): the history on TCP port 5000 and the files on HTTP port 80, kept in a folder.
// Run from the project root: java stubs/CloudServer.java [FOLDER]   (default stubs/cloud; port 80 needs root)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.regex.*;

public class CloudServer {
    static Path dir;

    public static void main(String[] a) throws Exception {
        dir = Paths.get(a.length > 0 ? a[0] : "stubs/cloud");
        Files.createDirectories(dir.resolve("Wave"));
        Files.createDirectories(dir.resolve("Wifi"));
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/", CloudServer::http);
        http.start();
        ServerSocket history = new ServerSocket(5000);
        System.out.println("cloud: " + dir + " on ports 5000 and 80");
        while (true) {
            Socket s = history.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    // The app sends JSON objects with no line ending: split the stream at each closing brace.
    static void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            StringBuilder b = new StringBuilder();
            int c, depth = 0;
            while ((c = in.read()) >= 0) {
                if (depth == 0 && c != '{') continue;
                b.append((char) c);
                if (c == '{') depth++;
                if (c == '}' && --depth == 0) {
                    System.out.println("< " + b);
                    String reply = answer(b.toString());
                    System.out.println("> " + reply);
                    s.getOutputStream().write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
                    b.setLength(0);
                }
            }
        } catch (IOException e) {
            System.out.println("history: " + e);
        }
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]*)").matcher(json);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
    }

    // getHistory: the stored files of the listed MACs (their last 6 digits) newer than "time".
    static String answer(String json) throws IOException {
        if (!field(json, "cmd").equals("getHistory")) return "{\"cmd\":\"" + field(json, "cmd") + "\"}";
        long since = Long.parseLong(field(json, "time").isEmpty() ? "0" : field(json, "time"));
        String dev = "," + field(json, "dev").toLowerCase() + ",";
        StringBuilder data = new StringBuilder();
        long max = since;
        for (String path : new String[]{"Wave", "Wifi"}) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.resolve(path))) {
                for (Path f : files) {
                    String name = f.getFileName().toString();
                    String[] p = name.split("\\.")[0].split("_", 2);
                    if (p.length < 2 || p[0].length() < 6) continue;
                    long time;
                    try {
                        time = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").parse(p[1]).getTime();
                    } catch (java.text.ParseException e) {
                        continue;
                    }
                    if (time <= since || !dev.contains("," + p[0].substring(p[0].length() - 6).toLowerCase() + ",")) continue;
                    max = Math.max(max, time);
                    data.append(data.length() > 0 ? "," : "")
                            .append("{\"path\":\"").append(path).append("\",\"name\":\"").append(name).append("\"}");
                }
            }
        }
        return "{\"cmd\":\"getHistory\",\"data\":[" + data + "],\"max_time\":" + max + "}";
    }

    static void http(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        System.out.println(x.getRequestMethod() + " " + path);
        byte[] body = null;
        if (path.equals("/files/android_upload.php")) {
            body = upload(x).getBytes(StandardCharsets.UTF_8);
        } else {
            Path f = path.equals("/files/android_get_bin.php") ? dir.resolve("firmware.bin")
                    : path.startsWith("/files/") ? dir.resolve(path.substring(7))
                    : path.startsWith("/Ring/") ? dir.resolve(path.substring(1)) : null;
            if (f != null && f.normalize().startsWith(dir.normalize()) && Files.isRegularFile(f)) body = Files.readAllBytes(f);
        }
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) x.getResponseBody().write(body);
        x.close();
    }

    // multipart/form-data with the fields mac, type, fname, time and the file: "wav" goes to Wave/, else Wifi/.
    static String upload(HttpExchange x) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        byte[] sep = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = x.getRequestBody().readAllBytes();
        String kind = "", fname = null;
        byte[] file = null;
        for (int i = indexOf(all, sep, 0); i >= 0; ) {
            int next = indexOf(all, sep, i + sep.length);
            if (next < 0) break;
            int start = i + sep.length + 2, headEnd = indexOf(all, "\r\n\r\n".getBytes(), start);
            String head = new String(all, start, headEnd - start, StandardCharsets.ISO_8859_1);
            byte[] value = java.util.Arrays.copyOfRange(all, headEnd + 4, next - 2);
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            String name = m.find() ? m.group(1) : "";
            if (name.equals("type")) kind = new String(value, StandardCharsets.UTF_8);
            else if (name.equals("fname")) fname = new String(value, StandardCharsets.UTF_8);
            else if (name.equals("file")) file = value;
            i = next;
        }
        if (file == null || fname == null || fname.contains("/") || fname.startsWith(".")) return "error";
        Files.write(dir.resolve(kind.equals("wav") ? "Wave" : "Wifi").resolve(fname), file);
        return "ok";
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
