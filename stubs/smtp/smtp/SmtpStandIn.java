/*
 * Stand-in for the SMTP server that No_Connection mails its error report through (smtp.mail.ru:587,
 * which can't be reached here). A small SMTP receiver on 127.0.0.1 for the tests: it answers EHLO
 * (offering AUTH PLAIN/LOGIN, no STARTTLS, so the client stays in plain text), accepts any login,
 * and keeps every message it is given. Point the app at it with the system properties smtp.host and
 * smtp.port.
 */
package smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Binds a free loopback port and accepts on a daemon thread, giving each connection its own daemon
 * session thread; each finished DATA adds a Mail to one list shared under its lock, which mails()
 * copies.
 */
public class SmtpStandIn implements AutoCloseable {

    /** One message as received: the login, the envelope and the raw DATA text. */
    public static class Mail {
        public String user;
        public String from;
        public final List<String> to = new ArrayList<>();
        public String data;
    }

    private final ServerSocket server;
    private final List<Mail> mails = new ArrayList<>();

    public SmtpStandIn() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "smtp-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public List<Mail> mails() {
        synchronized (mails) {
            return new ArrayList<>(mails);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> session(s), "smtp-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            Mail mail = new Mail();
            String user = null;
            reply(out, "220 127.0.0.1 SMTP stand-in");
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.toUpperCase();
                if (cmd.startsWith("EHLO")) {
                    reply(out, "250-127.0.0.1\r\n250-AUTH PLAIN LOGIN\r\n250 OK");
                } else if (cmd.startsWith("HELO")) {
                    reply(out, "250 127.0.0.1");
                } else if (cmd.startsWith("AUTH PLAIN")) {
                    String arg = line.length() > 10 ? line.substring(10).trim() : "";
                    if (arg.isEmpty()) {
                        reply(out, "334 ");
                        arg = in.readLine();
                    }
                    String[] parts = new String(Base64.getDecoder().decode(arg), StandardCharsets.UTF_8).split("\0");
                    user = parts.length > 1 ? parts[1] : "";
                    reply(out, "235 OK");
                } else if (cmd.startsWith("AUTH LOGIN")) {
                    String arg = line.length() > 10 ? line.substring(10).trim() : "";
                    if (arg.isEmpty()) {
                        reply(out, "334 VXNlcm5hbWU6");
                        arg = in.readLine();
                    }
                    user = new String(Base64.getDecoder().decode(arg), StandardCharsets.UTF_8);
                    reply(out, "334 UGFzc3dvcmQ6");
                    // The password is read but never checked, and 235 follows for any login, where
                    // a real SMTP server answers 535 to bad credentials.
                    in.readLine();
                    reply(out, "235 OK");
                } else if (cmd.startsWith("MAIL FROM:")) {
                    mail = new Mail();
                    mail.user = user;
                    mail.from = address(line.substring(10));
                    reply(out, "250 OK");
                } else if (cmd.startsWith("RCPT TO:")) {
                    mail.to.add(address(line.substring(8)));
                    reply(out, "250 OK");
                } else if (cmd.equals("DATA")) {
                    reply(out, "354 End with <CRLF>.<CRLF>");
                    StringBuilder data = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                    }
                    mail.data = data.toString();
                    synchronized (mails) {
                        mails.add(mail);
                    }
                    reply(out, "250 OK");
                } else if (cmd.equals("QUIT")) {
                    reply(out, "221 Bye");
                    return;
                } else {
                    // A real server answers unknown commands with 500 or 502, not 250.
                    reply(out, "250 OK"); // RSET, NOOP and the rest
                }
            }
        } catch (IOException e) {
        }
    }

    private static String address(String s) {
        s = s.trim();
        int a = s.indexOf('<'), b = s.indexOf('>');
        return a >= 0 && b > a ? s.substring(a + 1, b) : s;
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
