package host.rock;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the Rock upload server (outside the app): a JDK HttpServer on 127.0.0.1 that keeps
 * each request body and answers 200 "OK", the HTTP status and message RockResponse reads.
 * Run alone: java -cp target/classes host.rock.RockUploadReceiver 8089 (the port of rock_server_url).
 */
public class RockUploadReceiver {

    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
    private final HttpServer server;

    /** Port 0 takes any free port. */
    public RockUploadReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rock";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        RockUploadReceiver receiver = new RockUploadReceiver(Integer.parseInt(args[0]));
        System.out.println("Rock upload receiver on " + receiver.url());
        while (true) {
            System.out.println(receiver.bodies.take());
        }
    }
}
