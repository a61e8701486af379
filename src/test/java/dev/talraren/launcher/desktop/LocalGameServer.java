package dev.talraren.launcher.desktop;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/** The local game server in the tests: notes the player it was handed and closes after one connection. */
public final class LocalGameServer {
    private LocalGameServer() {
    }

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(25567, 4, InetAddress.getLoopbackAddress())) {
            Files.writeString(Path.of(args[0]), System.getenv("TALRAREN_USERNAME"));
            server.accept().close();
        }
    }
}
