// Stand-in for the chatbot server (not served here): TaiwaSocket's line protocol over TCP.
// Each connection sends three opening lines (user id, version, "<noLearning>"); every later line
// is answered with "R:" and the line itself.
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ChatbotServer {
    public static final int DEFAULT_PORT = 2088;

    public static void main(String[] args) throws IOException {
        ServerSocket serverSocket = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("ChatbotServer listening on 127.0.0.1:" + serverSocket.getLocalPort());
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) until the returned socket is closed. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    Thread thread = new Thread(() -> serve(client));
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    // Closed: the loop ends.
                }
            }
        }).start();
        return serverSocket;
    }

    private static void serve(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            for (int i = 0; i < 3; i++)
                if (in.readLine() == null)
                    return;
            String line;
            while ((line = in.readLine()) != null) {
                out.write("R:" + line + "\n");
                out.flush();
            }
        } catch (IOException e) {
            // The client went away.
        }
    }
}
