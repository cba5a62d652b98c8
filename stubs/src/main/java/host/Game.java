package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2477;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Stand-in host: the game's side of a run. Starts the loader's side of the mod, then a server (modes
 * {@code server}, {@code singleplayer}) or the client ({@code client}), and reads typed lines from
 * standard input:
 * <pre>
 *   /command ...            run a command as the player (the client's own commands first)
 *   op | deop               make the player an operator, or not
 *   tp X Z [dimension]      move the player (dimension: overworld, the_nether)
 *   wait SECONDS            let the game run
 *   stop                    quit (also at the end of the input)
 * client mode only:
 *   singleplayer            play the single-player world
 *   join ADDRESS [SEED]     join a stand-in remote server; leave: leave it
 *   key [NAME]              press a mod's key (the first one without a name)
 *   modmenu                 open the mod's config screen from the mod list (Mod Menu; NeoForge's config button)
 *   screen                  show the open screen's options; set N VALUE: change option N; close: close the screen
 *   frame [FILE.png]        save the next frame drawn (frame.png by default)
 * </pre>
 */
public final class Game {
    private Game() {
    }

    public static void run(String[] args) throws Exception {
        String loader = args[0];
        String mode = args[1];
        Path gameDir = Path.of("run");
        long seed = 12345;
        int view = 6;
        for (int i = 2; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--game" -> gameDir = Path.of(args[i + 1]);
                case "--seed" -> seed = Long.parseLong(args[i + 1]);
                case "--view" -> view = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Files.createDirectories(gameDir);
        boolean dedicated = mode.equals("server");
        LoaderSide side = switch (loader) {
            case "fabric" -> new FabricSide(gameDir, !dedicated);
            case "neoforge" -> new NeoForgeSide(gameDir, !dedicated);
            default -> throw new IllegalArgumentException("Unknown loader " + loader);
        };
        class_2477.load(List.of("minecraft", side.modId()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (mode.equals("client")) {
            ClientHost client = new ClientHost(side, side, gameDir, seed, view, line -> System.out.println("[chat] " + line));
            client.start();
            read(in, line -> handle(client, line));
            client.stop();
        } else {
            ServerHost host = new ServerHost(side, gameDir.resolve(dedicated ? "world" : "saves/world"), seed, dedicated, view,
                    line -> System.out.println("[chat] " + line));
            host.start();
            read(in, line -> handle(host, line));
            host.stop();
        }
        System.exit(0);
    }

    /** One typed line: false to stop. */
    private interface Line {
        boolean handle(String line) throws InterruptedException;
    }

    /** Reads typed lines until {@code stop} or the end of the input; a line that cannot be read gets one error line. */
    private static void read(BufferedReader in, Line handler) throws IOException, InterruptedException {
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!handler.handle(line.trim())) {
                    return;
                }
            } catch (RuntimeException e) {
                System.out.println("[error] Cannot read \"" + line.trim() + "\": " + e);
            }
        }
    }

    /** Handles one typed line on a server; false to stop. */
    static boolean handle(ServerHost host, String line) throws InterruptedException {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "stop" -> { return false; }
            case "op" -> host.setOp(true);
            case "deop" -> host.setOp(false);
            case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            case "tp" -> host.teleport(Double.parseDouble(words[1]), Double.parseDouble(words[2]), dimension(words));
            default -> {
                if (line.startsWith("/")) {
                    host.command(line.substring(1));
                } else {
                    System.out.println("Unknown input: " + line + " (try /farfield ..., op, deop, tp X Z [dimension], wait S, stop)");
                }
            }
        }
        return true;
    }

    /** Handles one typed line on the client; false to stop. */
    static boolean handle(ClientHost client, String line) throws InterruptedException {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "stop" -> { return false; }
            case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            case "singleplayer" -> client.singleplayer();
            case "join" -> client.join(words[1], words.length > 2 ? Long.parseLong(words[2]) : 42);
            case "leave" -> client.execute(client::leave);
            case "key" -> client.press(words.length > 1 ? words[1] : null);
            case "modmenu" -> client.openConfigScreen();
            case "screen" -> client.showScreen();
            case "set" -> client.setOption(Integer.parseInt(words[1]), words[2]);
            case "close" -> client.closeScreen();
            case "frame" -> client.screenshot(Path.of(words.length > 1 ? words[1] : "frame.png"));
            case "op", "deop", "tp" -> {
                // Read here, so a line that cannot be read is answered before it reaches the client thread.
                boolean tp = words[0].equals("tp");
                double x = tp ? Double.parseDouble(words[1]) : 0;
                double z = tp ? Double.parseDouble(words[2]) : 0;
                client.execute(() -> {
                    // Taken in order with the lines before it, so a world joined just before is there.
                    ServerHost server = client.server();
                    if (server == null) {
                        System.out.println("Not in a world");
                    } else if (tp) {
                        server.teleport(x, z, dimension(words));
                    } else {
                        server.setOp(words[0].equals("op"));
                    }
                });
            }
            default -> {
                if (line.startsWith("/")) {
                    client.command(line.substring(1));
                } else {
                    System.out.println("Unknown input: " + line);
                }
            }
        }
        return true;
    }

    private static class_5321<class_1937> dimension(String[] words) {
        return class_5321.method_29179(class_7924.field_41223, class_2960.parse(words.length > 3 ? words[3] : "overworld"));
    }
}
