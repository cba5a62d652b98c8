package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LOD rendering (C4): frames the client draws under Xvfb with Mesa's OpenGL 4.6. */
class RenderIT {
    @TempDir
    Path game;

    @Test
    void lodTerrainIsDrawnPastTheGameAndGoneWhenRenderingIsOff() throws Exception {
        Path on = game.resolve("on.png");
        Path off = game.resolve("off.png");
        String out = HostRun.run(game, "fabric", "client", "singleplayer", "wait 8", "frame " + on,
                "/farfield render off", "wait 1", "frame " + off, "wait 1");
        assertTrue(out.contains("LOD renderer ready on"), out);
        // The stand-in game draws only the sky, so every pixel that is not sky is LOD terrain.
        assertTrue(notSky(on) > 854 * 480 / 20, out);
        assertEquals(0, notSky(off), out);
    }

    /** Pixels of another colour than the sky's, the top-left corner. */
    private static int notSky(Path file) throws Exception {
        BufferedImage image = ImageIO.read(file.toFile());
        int sky = image.getRGB(0, 0);
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                count += image.getRGB(x, y) == sky ? 0 : 1;
            }
        }
        return count;
    }
}
