/*
 * Stand-in for the cloud platform and its monitor: java stubs/CloudPlatform.java PORT NODEFILE
 * GET /node: the node file, with its last-modified time as Running-Id (so editing it is a web change).
 * POST /report?runningId=R: printed; 200 while R is current, else 410.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CloudPlatform {
    public static void main(String[] args) throws Exception {
        File node = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/node", exchange -> {
            System.out.println("node asked: " + exchange.getRequestURI().getQuery());
            if (node.isFile()) {
                byte[] body = Files.readAllBytes(node.toPath());
                exchange.getResponseHeaders().set("Running-Id", String.valueOf(node.lastModified()));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.createContext("/report", exchange -> {
            String runningId = exchange.getRequestURI().getQuery().replace("runningId=", "");
            boolean current = runningId.equals(String.valueOf(node.lastModified()));
            System.out.println("report " + runningId + " " + new String(exchange.getRequestBody().readAllBytes())
                    + (current ? "" : " (not current)"));
            exchange.sendResponseHeaders(current ? 200 : 410, -1);
            exchange.close();
        });
        server.start();
    }
}
