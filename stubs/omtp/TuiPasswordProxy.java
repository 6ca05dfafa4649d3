package omtp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the voicemail server's OMTP change-TUI-password command, put in front of a plain
 * IMAP server (GreenMail) that lacks it. Every client line is passed through unchanged, except
 * "tag XCHANGE_TUI_PWD PWD=new OLD_PWD=old", which is answered here: the old password is checked
 * against the logged-in user's, the new one is set through {@link Users}, and refusals get the
 * OMTP answers ("NO password too short", "NO old password mismatch"...). The listening socket
 * (e.g. TLS) and the user book are given by the caller.
 */
public class TuiPasswordProxy implements Runnable {
    /** The server's users, e.g. GreenMail's user manager. */
    public interface Users {
        String password(String login);

        void setPassword(String login, String password);
    }

    static final int MIN_LENGTH = 4;
    static final int MAX_LENGTH = 8;
    private static final Pattern LOGIN = Pattern.compile("(\\S+) LOGIN (\"(?:[^\"\\\\]|\\\\.)*\"|\\S+) .*", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN = Pattern.compile("(\\S+) AUTHENTICATE PLAIN ?(\\S*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHANGE = Pattern.compile("(\\S+) XCHANGE_TUI_PWD PWD=(\\S*) OLD_PWD=(\\S*)", Pattern.CASE_INSENSITIVE);

    private final ServerSocket listener;
    private final String backendHost;
    private final int backendPort;
    private final Users users;

    public TuiPasswordProxy(ServerSocket listener, String backendHost, int backendPort, Users users) {
        this.listener = listener;
        this.backendHost = backendHost;
        this.backendPort = backendPort;
        this.users = users;
    }

    /** Accepts connections on a daemon thread until the listening socket is closed. */
    public TuiPasswordProxy start() {
        Thread thread = new Thread(this, "tui-password-proxy");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket client = listener.accept();
                final Socket backend = new Socket(backendHost, backendPort);
                Thread down = new Thread(() -> pump(backend, client), "tui-password-proxy-down");
                down.setDaemon(true);
                down.start();
                Thread up = new Thread(() -> serve(client, backend), "tui-password-proxy-up");
                up.setDaemon(true);
                up.start();
            }
        } catch (IOException e) {
            // listening socket closed
        }
    }

    /** Server to client, byte for byte. */
    private void pump(Socket backend, Socket client) {
        try {
            InputStream in = backend.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                synchronized (out) {
                    out.write(buffer, 0, count);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            closeQuietly(client);
        }
    }

    /** Client to server line by line, answering the password change itself. */
    private void serve(Socket client, Socket backend) {
        String login = null;
        boolean plainFollows = false;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream toClient = client.getOutputStream();
            OutputStream toServer = backend.getOutputStream();
            byte[] line;
            while ((line = readLine(in)) != null) {
                String text = new String(line, StandardCharsets.ISO_8859_1).trim();
                Matcher change = CHANGE.matcher(text);
                if (change.matches()) {
                    String answer = change.group(1) + " " + changePassword(login, change.group(3), change.group(2)) + "\r\n";
                    synchronized (toClient) {
                        toClient.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                        toClient.flush();
                    }
                    continue;
                }
                Matcher loginCommand = LOGIN.matcher(text);
                Matcher plain = PLAIN.matcher(text);
                if (loginCommand.matches()) {
                    login = unquote(loginCommand.group(2));
                } else if (plain.matches()) {
                    plainFollows = plain.group(2).isEmpty();
                    if (!plainFollows) {
                        login = plainUser(plain.group(2));
                    }
                } else if (plainFollows) {
                    plainFollows = false;
                    login = plainUser(text);
                }
                toServer.write(line);
                toServer.flush();
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            closeQuietly(backend);
        }
    }

    /** The OMTP answer, without its tag. */
    private String changePassword(String login, String oldPassword, String newPassword) {
        if (login == null || users.password(login) == null) {
            return "NO system error";
        }
        if (!users.password(login).equals(oldPassword)) {
            return "NO old password mismatch";
        }
        if (!newPassword.matches("[0-9]*")) {
            return "NO password contains invalid characters";
        }
        if (newPassword.length() < MIN_LENGTH) {
            return "NO password too short";
        }
        if (newPassword.length() > MAX_LENGTH) {
            return "NO password too long";
        }
        if (newPassword.chars().distinct().count() == 1) {
            return "NO password too weak";
        }
        users.setPassword(login, newPassword);
        return "OK password changed successfully";
    }

    /** The authentication id of a SASL PLAIN answer (authzid NUL authcid NUL password). */
    private static String plainUser(String base64) {
        try {
            String[] fields = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8).split("\0");
            return fields.length == 3 ? fields[1] : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String unquote(String value) {
        if (value.startsWith("\"")) {
            return value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return value;
    }

    /** One line with its line end, or null at the end of the stream. */
    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            line.write(b);
            if (b == '\n') {
                break;
            }
        }
        return line.size() == 0 ? null : line.toByteArray();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
