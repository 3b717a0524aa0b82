/*
 * Stand-in for the render node: java stubs/RenderNode.java PORT
 * Prints the settings line that each client sends; Enter drops the newest connection.
 */
import java.io.*;
import java.net.*;

public class RenderNode {
    static volatile Socket client;

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    client = server.accept();
                    System.out.println(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        BufferedReader keys = new BufferedReader(new InputStreamReader(System.in));
        while (keys.readLine() != null) {
            if (client != null) {
                client.close();
                System.out.println("connection dropped");
            }
        }
    }
}
