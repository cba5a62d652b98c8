/*
 * Builds the /farfield command tree and carries out each of its branches. The import start, stop
 * and status commands work through the job that LodServer holds. The render, detail, textures,
 * fog, preview and debug commands change RenderSettings, and all of them save except the debug
 * prepass and plants switches. Every handler answers the command source with one text line and
 * returns 1 when it acted, or 0 when it refused, for example a second import or a missing
 * LodServer. Progress lines from imports and spikes are passed to the server's execute before they
 * are sent, so they go out from the server's task queue.
 */
package io.garremex.farfield.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.config.RenderConfig;
import io.garremex.farfield.core.importer.ImportStats;
import io.garremex.farfield.lod.RenderSettings;

import java.util.Locale;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /farfield} commands, available to permission level two and to the
 * single player host. The rendering switches act on the local game's own
 * client, so they only take effect in single player.
 */
public final class FarfieldCommands {
    /**
     * Only static handlers live here, so the class is never instantiated.
     */
    private FarfieldCommands() {}

    /**
     * The allowed check sits on the root literal, so a source that fails it can neither run nor
     * see any subcommand. Argument bounds come from RenderSettings and RenderConfig, so Brigadier
     * rejects out-of-range numbers before any handler runs; with threads outside 1..64, for
     * example, no import starts.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The bare import uses half the processors, rounded down and at least 1: 8 cores give 4, 1
        // core gives 0 and then 1. A bare preview, debug levels, prepass or plants passes the
        // negation of the current value, so it toggles. A bare fog or fog thick only shows the
        // values. The vanilla sentinel can only be reached through the thick branch.
        dispatcher.register(class_2170.method_9247("farfield")
                .requires(FarfieldCommands::allowed)
                .then(class_2170.method_9247("import")
                        .executes(c -> start(c, Math.max(1, Runtime.getRuntime().availableProcessors() / 2)))
                        .then(class_2170.method_9244("threads", IntegerArgumentType.integer(1, 64))
                                .executes(c -> start(c, IntegerArgumentType.getInteger(c, "threads"))))
                        .then(class_2170.method_9247("stop")
                                .executes(FarfieldCommands::stop))
                        .then(class_2170.method_9247("status")
                                .executes(FarfieldCommands::status)))
                .then(class_2170.method_9247("render")
                        .then(class_2170.method_9247("on")
                                .executes(c -> render(c, true)))
                        .then(class_2170.method_9247("off")
                                .executes(c -> render(c, false))))
                .then(class_2170.method_9247("detail")
                        .executes(FarfieldCommands::showDetail)
                        .then(class_2170.method_9244("pixels", FloatArgumentType.floatArg(RenderSettings.MIN_VOXEL_PIXELS, RenderSettings.MAX_VOXEL_PIXELS))
                                .executes(c -> detail(c, FloatArgumentType.getFloat(c, "pixels")))))
                .then(class_2170.method_9247("textures")
                        .executes(FarfieldCommands::showTextures)
                        .then(class_2170.method_9247("all")
                                .executes(c -> textures(c, RenderSettings.ALL_DISTANCES)))
                        .then(class_2170.method_9244("blocks", IntegerArgumentType.integer(0, RenderSettings.MAX_TEXTURE_DISTANCE))
                                .executes(c -> textures(c, IntegerArgumentType.getInteger(c, "blocks")))))
                .then(class_2170.method_9247("fog")
                        .executes(FarfieldCommands::showFog)
                        .then(class_2170.method_9247("off")
                                .executes(c -> fog(c, false, RenderConfig.FOG_OFF)))
                        .then(class_2170.method_9244("blocks", IntegerArgumentType.integer(RenderConfig.MIN_FOG_DISTANCE, RenderConfig.MAX_FOG_DISTANCE))
                                .executes(c -> fog(c, false, IntegerArgumentType.getInteger(c, "blocks"))))
                        .then(class_2170.method_9247("thick")
                                .executes(FarfieldCommands::showFog)
                                .then(class_2170.method_9247("vanilla")
                                        .executes(c -> fog(c, true, RenderConfig.FOG_VANILLA)))
                                .then(class_2170.method_9247("off")
                                        .executes(c -> fog(c, true, RenderConfig.FOG_OFF)))
                                .then(class_2170.method_9244("blocks", IntegerArgumentType.integer(RenderConfig.MIN_FOG_DISTANCE, RenderConfig.MAX_FOG_DISTANCE))
                                        .executes(c -> fog(c, true, IntegerArgumentType.getInteger(c, "blocks"))))))
                .then(class_2170.method_9247("preview")
                        .executes(c -> preview(c, !RenderSettings.noisePreview()))
                        .then(class_2170.method_9247("on")
                                .executes(c -> preview(c, true)))
                        .then(class_2170.method_9247("off")
                                .executes(c -> preview(c, false))))
                .then(class_2170.method_9247("spike")
                        .then(class_2170.method_9247("generation")
                                .executes(c -> generationSpike(c, 16))
                                .then(class_2170.method_9244("side", IntegerArgumentType.integer(1, 64))
                                        .executes(c -> generationSpike(
                                                c, IntegerArgumentType.getInteger(c, "side"))))))
                .then(class_2170.method_9247("debug")
                        .then(class_2170.method_9247("levels")
                                .executes(c -> debugLevels(c, !RenderSettings.debugLevels()))
                                .then(class_2170.method_9247("on")
                                        .executes(c -> debugLevels(c, true)))
                                .then(class_2170.method_9247("off")
                                        .executes(c -> debugLevels(c, false))))
                        .then(class_2170.method_9247("prepass")
                                .executes(c -> debugPrepass(c, !RenderSettings.depthPrepass()))
                                .then(class_2170.method_9247("on")
                                        .executes(c -> debugPrepass(c, true)))
                                .then(class_2170.method_9247("off")
                                        .executes(c -> debugPrepass(c, false))))
                        .then(class_2170.method_9247("plants")
                                .executes(c -> debugPlants(c, !RenderSettings.drawPlants()))
                                .then(class_2170.method_9247("on")
                                        .executes(c -> debugPlants(c, true)))
                                .then(class_2170.method_9247("off")
                                        .executes(c -> debugPlants(c, false))))));
    }

    /** Switches the LOD plant layer; not saved. */
    private static int debugPlants(CommandContext<class_2168> c, boolean on) {
        // No save follows, unlike render or detail, which is what the reply's "not saved" refers
        // to.
        RenderSettings.setDrawPlants(on);
        Farfield.LOG.info("LOD plants switched {} by command", on ? "on" : "off");
        c.getSource().method_9226(
                () -> class_2561.method_43470("LOD plants " + (on ? "on" : "off")
                        + " (default on, not saved; GPU times on the next stat lines;"
                        + " single player only)."),
                false);
        // A return of 1 tells Brigadier the command succeeded once.
        return 1;
    }

    /** Switches the LOD depth pre-pass; not saved. */
    private static int debugPrepass(CommandContext<class_2168> c, boolean on) {
        // The change is left unsaved, the same as debugPlants, so only the in-memory setting
        // changes.
        RenderSettings.setDepthPrepass(on);
        Farfield.LOG.info("LOD depth pre-pass switched {} by command", on ? "on" : "off");
        c.getSource().method_9226(
                () -> class_2561.method_43470("LOD depth pre-pass " + (on ? "on" : "off")
                        + " (default on, not saved; GPU times on the next stat lines;"
                        + " single player only)."),
                false);
        return 1;
    }

    /**
     * Here 0 turns textures off, and RenderSettings.ALL_DISTANCES, passed by the "all" literal,
     * covers every LOD; other values are block distances.
     */
    private static int textures(CommandContext<class_2168> c, int blocks) {
        RenderSettings.setTextureDistance(blocks);
        RenderSettings.save();
        // The log reads the distance back from RenderSettings after setting it, rather than
        // printing the argument.
        Farfield.LOG.info("LOD texture distance set to {} by command",
                RenderSettings.textureDistance() == RenderSettings.ALL_DISTANCES
                        ? "all LODs" : RenderSettings.textureDistance() + " blocks");
        // The reply is delegated to showTextures, so setting and showing print the same line.
        return showTextures(c);
    }

    private static int showTextures(CommandContext<class_2168> c) {
        int blocks = RenderSettings.textureDistance();
        // Zero is tested before ALL_DISTANCES. For any other value, such as 512, the reply reads
        // "LOD textures up to 512 blocks, fading over the last quarter".
        String what = blocks == 0 ? "LOD textures off"
                : blocks == RenderSettings.ALL_DISTANCES ? "LOD textures on every LOD"
                        : "LOD textures up to " + blocks + " blocks, fading over the last quarter";
        c.getSource().method_9226(
                () -> class_2561.method_43470(what
                        + " (default all; /farfield textures all|<blocks>, 0 turns them off;"
                        + " single player only)."),
                false);
        return 1;
    }

    /**
     * The thick flag picks which of the two fog distances to set. The literal branches pass the
     * sentinels FOG_OFF or FOG_VANILLA, and the numeric branch passes a distance already limited
     * to MIN_FOG_DISTANCE..MAX_FOG_DISTANCE.
     */
    private static int fog(CommandContext<class_2168> c, boolean thick, int blocks) {
        if (thick) {
            RenderSettings.setThickFogDistance(blocks);
        } else {
            RenderSettings.setFogDistance(blocks);
        }
        // One save covers both branches, so either distance persists.
        RenderSettings.save();
        // The log reads back the stored value of whichever kind was set and formats it with
        // fogText.
        Farfield.LOG.info("LOD {}fog distance set to {} by command", thick ? "thick " : "",
                fogText(thick ? RenderSettings.thickFogDistance() : RenderSettings.fogDistance()));
        return showFog(c);
    }

    /**
     * Both distances are reported on one line. This method also answers the bare fog and fog thick
     * commands.
     */
    private static int showFog(CommandContext<class_2168> c) {
        String line = "LOD fog: " + fogText(RenderSettings.fogDistance())
                + " (thick fog: " + fogText(RenderSettings.thickFogDistance()) + ");"
                + " /farfield fog [thick] off|<256..4096>, /farfield fog thick vanilla;"
                + " single player only.";
        c.getSource().method_9226(() -> class_2561.method_43470(line), false);
        return 1;
    }

    /**
     * FOG_OFF is checked before FOG_VANILLA, and any other value is printed as a distance, so 1024
     * gives "1024 blocks".
     */
    private static String fogText(int blocks) {
        return blocks == RenderConfig.FOG_OFF ? "off"
                : blocks == RenderConfig.FOG_VANILLA ? "vanilla" : blocks + " blocks";
    }

    /**
     * Unlike the debug prepass and plants switches, the preview setting is saved.
     */
    private static int preview(CommandContext<class_2168> c, boolean on) {
        RenderSettings.setNoisePreview(on);
        RenderSettings.save();
        Farfield.LOG.info("LOD noise preview switched {} by command", on ? "on" : "off");
        c.getSource().method_9226(
                () -> class_2561.method_43470(on
                        ? "Noise preview on: terrain not generated yet shows coarsely"
                                + " (single player only)."
                        : "Noise preview off."),
                false);
        return 1;
    }

    /**
     * Level colors are saved, unlike the other debug switches. The reply lists one color per LOD
     * step, from 1 to 16 blocks.
     */
    private static int debugLevels(CommandContext<class_2168> c, boolean on) {
        RenderSettings.setDebugLevels(on);
        RenderSettings.save();
        Farfield.LOG.info("LOD level colors switched {} by command", on ? "on" : "off");
        c.getSource().method_9226(
                () -> class_2561.method_43470(on
                        ? "LOD level colors on: red 1 block, orange 2, yellow 4,"
                                + " green 8, blue 16 (single player only)."
                        : "LOD level colors off."),
                false);
        return 1;
    }

    /**
     * Turns LOD rendering on or off and saves the choice straight away.
     */
    private static int render(CommandContext<class_2168> c, boolean on) {
        RenderSettings.setEnabled(on);
        RenderSettings.save();
        Farfield.LOG.info("LOD rendering switched {} by command", on ? "on" : "off");
        c.getSource().method_9226(
                () -> class_2561.method_43470("LOD rendering " + (on ? "on" : "off")
                        + " (single player only: it acts on this game's own client)."),
                false);
        return 1;
    }

    /**
     * The Brigadier float argument has already held pixels to MIN_VOXEL_PIXELS..MAX_VOXEL_PIXELS,
     * so no check is needed here.
     */
    private static int detail(CommandContext<class_2168> c, float pixels) {
        RenderSettings.setVoxelPixels(pixels);
        RenderSettings.save();
        // The log and the reply both read voxelPixels back from RenderSettings, not the argument.
        Farfield.LOG.info("LOD detail set to {} px per voxel by command", RenderSettings.voxelPixels());
        c.getSource().method_9226(
                () -> class_2561.method_43470("LOD detail: " + RenderSettings.voxelPixels()
                        + " px per voxel (lower is finer; default 6.0;"
                        + " single player only)."),
                false);
        return 1;
    }

    /**
     * Read only: reports the current value and saves nothing.
     */
    private static int showDetail(CommandContext<class_2168> c) {
        c.getSource().method_9226(
                () -> class_2561.method_43470("LOD detail: " + RenderSettings.voxelPixels()
                        + " px per voxel (lower is finer; default 6.0)."),
                false);
        return 1;
    }

    /**
     * A bare spike uses side 16, so the started message reads "16x16 chunks".
     */
    private static int generationSpike(CommandContext<class_2168> c, int side) {
        class_2168 source = c.getSource();
        // GenerationSpike.start returns false when a spike is already running. Each progress line
        // it reports is passed to the server's execute before it is sent.
        boolean started = GenerationSpike.start(
                source.method_9225(),
                side,
                line -> source.method_9211().execute(
                        () -> source.method_9226(() -> class_2561.method_43470(line), true)));
        if (!started) {
            source.method_9213(class_2561.method_43470("A generation spike is already running."));
            // Returning 0 marks the command as failed to Brigadier.
            return 0;
        }
        // The started message names the dimension of the source and warns that far chunks will be
        // written into the world.
        source.method_9226(
                () -> class_2561.method_43470("Generation spike started in "
                        + source.method_9225().method_27983().method_29177()
                        + ": noise preview, then " + side + "x" + side
                        + " chunks up to noise, surface and full. It generates far chunks into this world."),
                true);
        return 1;
    }

    /**
     * Permission level 2 is tested first and is enough on its own.
     */
    private static boolean allowed(class_2168 source) {
        if (source.method_9259(2)) {
            return true;
        }
        // The single player host may always use these commands.
        MinecraftServer server = source.method_9211();
        // If the source's entity is not a class_3222, or there is no entity at all, the instanceof
        // fails and access is refused.
        return source.method_9228() instanceof class_3222 player
                && server.method_19466(player.method_7334());
    }

    /**
     * The thread count comes either from the bare-command default or from an argument limited to
     * 1..64.
     */
    private static int start(CommandContext<class_2168> c, int threads) {
        class_2168 source = c.getSource();
        var server = LodServer.get();
        // LodServer.get() can be null, and then the command fails with a message instead of
        // throwing.
        if (server == null) {
            source.method_9213(class_2561.method_43470("Farfield is not running on this server."));
            return 0;
        }
        // startImport returns false both when an import is already running and when the dimension
        // has no region files. One error message covers both cases, since the two cannot be told
        // apart here.
        boolean started = server.startImport(
                source.method_9225(),
                threads,
                line -> source.method_9211().execute(
                        () -> source.method_9226(() -> class_2561.method_43470(line), true)));
        if (!started) {
            source.method_9213(class_2561.method_43470(
                    "An LOD import is already running, or this dimension has no region files."));
            return 0;
        }
        // The reply echoes the actual thread count, so the default shows its computed value.
        source.method_9226(
                () -> class_2561.method_43470("LOD import of "
                        + source.method_9225().method_27983().method_29177()
                        + " started with " + threads + " threads."),
                true);
        return 1;
    }

    /**
     * Both a missing server and a missing job lead to the same error, with a return of 0.
     */
    private static int stop(CommandContext<class_2168> c) {
        var server = LodServer.get();
        var job = server == null ? null : server.importJob();
        if (job == null) {
            c.getSource().method_9213(class_2561.method_43470("No LOD import is running."));
            return 0;
        }
        // The reply is sent straight after cancel returns, which is why it says "Stopping" rather
        // than "stopped".
        job.importer().cancel();
        c.getSource().method_9226(
                () -> class_2561.method_43470("Stopping the LOD import;"
                        + " it resumes from its checkpoint next time."),
                true);
        return 1;
    }

    /**
     * With no job running, status still returns 1, unlike stop, because reporting that nothing
     * runs counts as success.
     */
    private static int status(CommandContext<class_2168> c) {
        var server = LodServer.get();
        var job = server == null ? null : server.importJob();
        if (job == null) {
            c.getSource().method_9226(() -> class_2561.method_43470("No LOD import is running."), false);
            return 1;
        }
        ImportStats stats = job.importer().stats();
        // Elapsed time is measured from the job's recorded start in nanoseconds and converted to
        // seconds.
        double seconds = (System.nanoTime() - job.startNanos()) / 1e9;
        // Locale.ROOT fixes the comma grouping and the decimal point whatever the default locale
        // is. For example, 12,000 chunks after 8 s prints "12,000 chunks ... in 8 s (1,500
        // chunks/s)".
        String line = String.format(Locale.ROOT,
                "LOD import of %s: %,d chunks, %,d regions done in %.0f s (%,.0f chunks/s)",
                job.level().name(),
                stats.chunksImported(),
                stats.regionsDone(),
                seconds,
                stats.chunksImported() / Math.max(seconds, 1e-3));
        c.getSource().method_9226(() -> class_2561.method_43470(line), false);
        return 1;
    }
}
