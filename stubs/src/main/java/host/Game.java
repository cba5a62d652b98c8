package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Stand-in host: the game's side of a run. Starts the loader's side of the mod, then a server, and
 * reads typed lines from standard input:
 * <pre>
 *   /command ...          run a command as the player
 *   op | deop             make the player an operator, or not
 *   tp X Z [dimension]    move the player (dimension: overworld, the_nether)
 *   wait SECONDS          let the server run
 *   stop                  stop the server and quit (also at the end of the input)
 * </pre>
 */
public final class Game {
    private Game() {
    }

    public static void run(String[] args) throws Exception {
        String loader = args[0];
        boolean dedicated = args[1].equals("server");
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
        Hooks hooks = switch (loader) {
            case "fabric" -> new FabricSide(gameDir, !dedicated);
            default -> throw new IllegalArgumentException("Unknown loader " + loader);
        };
        ServerHost host = new ServerHost(hooks, gameDir.resolve(dedicated ? "world" : "saves/world"), seed, dedicated, view,
                line -> System.out.println("[chat] " + line));
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!handle(host, line.trim())) {
                break;
            }
        }
        host.stop();
        System.exit(0);
    }

    /** Handles one typed line; false to stop. */
    static boolean handle(ServerHost host, String line) throws InterruptedException {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "stop" -> { return false; }
            case "op" -> host.setOp(true);
            case "deop" -> host.setOp(false);
            case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            case "tp" -> host.teleport(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    class_5321.method_29179(class_7924.field_41223, class_2960.parse(words.length > 3 ? words[3] : "overworld")));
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
}
