// Stand-in for one Wi-Fi doorbell button (a device is not rebuilt here): it speaks the button's side
// of the protocol that WifiScanSetupNewActivity and ServerSocketService talk, and prints each line.
// java stubs/Device.java MAC VOLT setup [PORT] | ring HOST | voice HOST FILE | update HOST [OUT]
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

public class Device {
    static String mac, volt;

    public static void main(String[] a) throws Exception {
        mac = a[0];
        volt = a[1];
        switch (a[2]) {
            case "setup": setup(a.length > 3 ? Integer.parseInt(a[3]) : 8080); break;
            case "ring": ring(a[3]); break;
            case "voice": voice(a[3], Files.readAllBytes(Paths.get(a[4]))); break;
            case "update": update(a[3], a.length > 4 ? a[4] : "firmware.out"); break;
            default: System.out.println("unknown mode " + a[2]);
        }
    }

    // Access-point mode: answer each setup command with its name and "=OK" until AT+RST.
    static void setup(int port) throws IOException {
        try (ServerSocket ss = new ServerSocket(port)) {
            System.out.println("setup: listening on " + port);
            try (Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                String line;
                while ((line = readLine(in)) != null) {
                    System.out.println("< " + line);
                    String cmd = line.split("[=:]")[0].trim();
                    if (cmd.equals("AT+WIFISET")) System.out.println("Wi-Fi: " + line.substring(cmd.length() + 1));
                    if (cmd.equals("AT+LINK2")) System.out.println("phone: " + line.substring(cmd.length() + 1));
                    if (cmd.equals("AT+RST")) break;
                    send(out, cmd + "=OK\r\n");
                }
            }
        }
    }

    static Socket logon(String host) throws IOException {
        Socket s = new Socket(host, 5002);
        send(s.getOutputStream(), "Logon:x-" + mac + "-?-" + volt);
        return s;
    }

    static void ring(String host) throws IOException {
        try (Socket s = logon(host)) {
            InputStream in = s.getInputStream();
            System.out.println("< " + readLine(in));
            send(s.getOutputStream(), "AT+WiFi_" + mac.substring(6));
            System.out.println("< " + readLine(in));
        }
    }

    // Audio packets: two sequence bytes, ':', payload; the header first, then 512-byte pieces.
    static void voice(String host, byte[] file) throws IOException {
        try (Socket s = logon(host)) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            System.out.println("< " + readLine(in));
            int seq = 0;
            for (int pos = 0; pos < file.length; seq++) {
                int len = seq == 0 ? Math.min(48, file.length) : Math.min(512, file.length - pos);
                byte[] p = new byte[len + 3];
                p[0] = (byte) (seq >> 8);
                p[1] = (byte) seq;
                p[2] = ':';
                System.arraycopy(file, pos, p, 3, len);
                pos += len;
                out.write(p);
                out.flush();
                byte[] ack = in.readNBytes(4);
                if (ack.length < 4 || ack[0] != p[0] || ack[1] != p[1]) throw new IOException("no ack for packet " + seq);
            }
            System.out.println("sent " + file.length + " bytes in " + seq + " packets");
            Thread.sleep(300);
            send(out, "AT+RecodeEnd");
            System.out.println("< " + readLine(in));
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    static void update(String host, String outFile) throws IOException {
        try (Socket s = logon(host)) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream firmware = new ByteArrayOutputStream();
            String head = "AT+0002+FIRMWAREDATA:";
            while (true) {
                String line = readLine(in);
                if (line == null) { System.out.println("closed before the firmware ended"); return; }
                if (line.startsWith(head)) {
                    int len = Integer.parseInt(line.substring(head.length() + 5, head.length() + 8), 16);
                    firmware.write(in.readNBytes(len));
                    in.readNBytes(2);
                    send(out, "AT+0002+FIRMWARESTARTOK\r\n");
                    continue;
                }
                System.out.println("< " + line);
                if (line.startsWith("AT+0001-EnterBootloader1")) send(out, "AT+0002+FIRMWARESTART\r\n");
                else if (line.startsWith("AT+0002+FIRMWARESTART")) send(out, "AT+0002+FIRMWARESTARTOK\r\n");
                else if (line.startsWith("AT+0001+FIRMWAREEND-")) {
                    byte[] b = firmware.toByteArray();
                    int sum = 0;
                    for (byte x : b) sum += x & 0xff;
                    boolean ok = Integer.toHexString(sum & 0xFFFF).equalsIgnoreCase(line.substring(20).trim());
                    Files.write(Paths.get(outFile), b);
                    System.out.println("firmware " + b.length + " bytes, checksum " + (ok ? "matches" : "DIFFERS"));
                    return;
                }
            }
        }
    }

    // One line without its ending; a firmware block's 29-byte head counts as a line of its own.
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
            if (b.size() == 29 && b.toString(StandardCharsets.ISO_8859_1).startsWith("AT+0002+FIRMWAREDATA:")) break;
        }
        return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    static void send(OutputStream out, String s) throws IOException {
        System.out.println("> " + s.trim());
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
