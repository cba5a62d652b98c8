/*
 * Launches the host script as a child process for one loader and mode, types the test's lines into
 * its standard input followed by stop, and returns everything it printed once it exits.
 */
package host;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the host launcher on the built jars as a user would, typing the given lines, and returns what it printed. */
final class HostRun {
    private HostRun() {
    }

    static String run(Path game, String loader, String mode, String... lines) throws IOException, InterruptedException {
        // The build.dir system property picks the jars' folder, "target" when unset.
        Path target = Path.of(System.getProperty("build.dir", "target"));
        List<String> command = new ArrayList<>(List.of("bash", "stubs/host.sh", loader, mode, "--game", game.toString(), "--view", "2"));
        Path log = Files.createTempFile("host", ".log");
        // Output and errors go to one file instead of a pipe, so the child cannot block on a full
        // pipe while input is still being written.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
        builder.environment().put("FARFIELD_TARGET", target.toString());
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process process = builder.start();
        try (Writer in = process.outputWriter(StandardCharsets.UTF_8)) {
            for (String line : lines) {
                in.write(line + "\n");
            }
            // stop always ends the input, and closing the writer closes the child's input.
            in.write("stop\n");
        }
        // Waits up to 120 seconds, then kills the process and fails with what it printed so far.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("host did not stop:\n" + Files.readString(log));
        }
        String output = Files.readString(log);
        Files.delete(log);
        return output;
    }
}
