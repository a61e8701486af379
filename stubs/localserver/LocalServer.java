/*
 * Stand-in for the local game server that LocalTestLauncher starts: it listens on
 * 127.0.0.1:25567, where the local button's game connects, logs the player name the launcher
 * handed it in TALRAREN_USERNAME, and logs each connection until it is stopped.
 */

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class LocalServer {
    private LocalServer() {
    }

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(25567, 16, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("stand-in local server: listening on 127.0.0.1:25567 for "
                    + System.getenv("TALRAREN_USERNAME"));
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("stand-in local server: connection from " + client.getRemoteSocketAddress());
                }
            }
        }
    }
}
