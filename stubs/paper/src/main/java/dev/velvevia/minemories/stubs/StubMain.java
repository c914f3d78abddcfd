// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Starts the server in a folder (default "run") with the plugin jars of its plugins folder and one
 * world, "world"; ticks 20 times a second and runs each console line as a command until "stop" or
 * the end of input. "join NAME [CHANNEL...]" and "quit NAME" stand in for a client connecting.
 */
public final class StubMain {
    private StubMain() {
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File(args.length > 0 ? args[0] : "run"));
        server.createWorld("world");
        server.loadPlugins();
        server.enablePlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) lines.add(line);
            } catch (IOException ignored) {
                // The end of input stops the server below.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.log(Level.INFO, "Done. Type \"stop\" to stop.");
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            server.tick();
            if (line == null || line.isBlank()) continue;
            String[] words = line.strip().split(" +");
            if (words[0].equals("stop")) break;
            if (words[0].equals("join") && words.length > 1) {
                server.join(words[1], Arrays.copyOfRange(words, 2, words.length));
            } else if (words[0].equals("quit") && words.length == 2 && server.getPlayerExact(words[1]) instanceof StubPlayer player) {
                server.quit(player);
            } else {
                server.dispatch(line);
            }
        }
        server.shutdown();
        server.log(Level.INFO, "Stopped.");
    }
}
