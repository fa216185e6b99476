/*
 * Listens on loopback and serves one connection at a time, queuing each received line in received
 * and sending it back ending in CRLF.
 */
package board;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the GSM alarm board, a device that is not rebuilt here. A TCP server on 127.0.0.1
 * that takes the app's connections one at a time, prints each command line it receives, keeps it
 * in {@link #received} and sends it back, so the app's reader has a reply to store.
 * Run by itself: java stubs/board/BoardStub.java PORT
 */
public class BoardStub implements Runnable {
    public final ServerSocket server;
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public BoardStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket app = server.accept()) {
                System.out.println("board: app connected from " + app.getRemoteSocketAddress());
                BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream()));
                PrintWriter out = new PrintWriter(app.getOutputStream(), true);
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("board: received " + line);
                    received.add(line);
                    out.print(line + "\r\n");
                    out.flush();
                }
                System.out.println("board: app disconnected");
            } catch (IOException e) {
                if (!server.isClosed()) System.out.println("board: " + e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        BoardStub board = new BoardStub(Integer.parseInt(args[0]));
        System.out.println("board: listening on 127.0.0.1:" + board.server.getLocalPort());
        board.run();
    }
}
