/*
 * Builds the /farfield Brigadier command tree and its handlers. The import subcommands reach the
 * running LodServer through LodServer.get() and report a failure when there is none. The render,
 * detail, textures and debug subcommands only write to the static RenderSettings and echo the
 * resulting state. Each handler returns 1 on success and 0 after sendFailure, and Brigadier takes
 * that as the command's result.
 */
package io.garremex.farfield.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.importer.ImportStats;
import io.garremex.farfield.lod.RenderSettings;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server commands of Farfield: {@code /farfield import [threads]} starts a
 * background import of the dimension's region files into its LodWorld, with
 * {@code stop} and {@code status} below it; the other subcommands adjust the
 * LOD render settings.
 */
public final class FarfieldCommands {

    private FarfieldCommands() {
    }

    /**
     * Registers the whole tree once; the requires() check on the root gates every subcommand
     * beneath it.
     */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // A bare import uses half the available processors, with a minimum of one: 8 processors
        // give 4 threads, and 1 processor gives 0, which is raised to 1. An explicit count must be
        // 1 to 64. Brigadier rejects out-of-range pixels or blocks while parsing, so the handlers
        // never see them. A bare debug levels flips the current setting, while on and off set it
        // directly.
        dispatcher.register(Commands.literal("farfield")
                // op level 2, or the single-player host - see allowed().
                .requires(FarfieldCommands::allowed)
                .then(Commands.literal("import")
                        .executes(c -> start(c, Math.max(1, Runtime.getRuntime().availableProcessors() / 2)))
                        .then(Commands.argument("threads", IntegerArgumentType.integer(1, 64))
                                .executes(c -> start(c, IntegerArgumentType.getInteger(c, "threads"))))
                        .then(Commands.literal("stop").executes(FarfieldCommands::stop))
                        .then(Commands.literal("status").executes(FarfieldCommands::status)))
                .then(Commands.literal("render")
                        .then(Commands.literal("on").executes(c -> render(c, true)))
                        .then(Commands.literal("off").executes(c -> render(c, false))))
                .then(Commands.literal("detail")
                        .executes(FarfieldCommands::showDetail)
                        .then(Commands.argument("pixels", FloatArgumentType.floatArg(RenderSettings.MIN_VOXEL_PIXELS, RenderSettings.MAX_VOXEL_PIXELS))
                                .executes(c -> detail(c, FloatArgumentType.getFloat(c, "pixels")))))
                .then(Commands.literal("textures")
                        .executes(FarfieldCommands::showTextures)
                        .then(Commands.literal("all").executes(c -> textures(c, RenderSettings.ALL_DISTANCES)))
                        .then(Commands.argument("blocks", IntegerArgumentType.integer(0, RenderSettings.MAX_TEXTURE_DISTANCE))
                                .executes(c -> textures(c, IntegerArgumentType.getInteger(c, "blocks")))))
                // Paints every LOD a solid color by its level (red 1 block ... blue 16 blocks).
                .then(Commands.literal("debug")
                        .then(Commands.literal("levels")
                                .executes(c -> debugLevels(c, !RenderSettings.debugLevels()))
                                .then(Commands.literal("on").executes(c -> debugLevels(c, true)))
                                .then(Commands.literal("off").executes(c -> debugLevels(c, false))))));
    }

    /**
     * Stores the new distance and logs the value read back from RenderSettings rather than the
     * argument. It then replies through showTextures, so both commands print the same summary.
     */
    private static int textures(final CommandContext<CommandSourceStack> c, final int blocks) {
        RenderSettings.setTextureDistance(blocks);
        Farfield.LOG.info("LOD texture distance set to {} by command",
                RenderSettings.textureDistance() == RenderSettings.ALL_DISTANCES ? "all LODs"
                        : RenderSettings.textureDistance() + " blocks");
        return showTextures(c);
    }

    private static int showTextures(final CommandContext<CommandSourceStack> c) {
        final int blocks = RenderSettings.textureDistance();
        // Zero means textures are off, ALL_DISTANCES means every LOD, and any other value is a
        // block distance, checked in that order.
        final String what = blocks == 0 ? "LOD textures off"
                : blocks == RenderSettings.ALL_DISTANCES ? "LOD textures on every LOD"
                : "LOD textures up to " + blocks + " blocks, fading over the last quarter";
        c.getSource().sendSuccess(() -> Component.literal(what
                        + " (default all; /farfield textures all|<blocks>, 0 turns them off; single player only)."),
                false);
        return 1;
    }

    /**
     * Sets the flag explicitly; the toggle form in register passes the negation of the current
     * value.
     */
    private static int debugLevels(final CommandContext<CommandSourceStack> c, final boolean on) {
        RenderSettings.setDebugLevels(on);
        Farfield.LOG.info("LOD level colors switched {} by command", on ? "on" : "off");
        c.getSource().sendSuccess(() -> Component.literal(on
                        ? "LOD level colors on: red 1 block, orange 2, yellow 4, green 8, "
                        + "blue 16 (single player only)."
                        : "LOD level colors off."),
                false);
        return 1;
    }

    /**
     * Flips the shared RenderSettings switch; the feedback flag is false, so the reply is not
     * relayed to other operators.
     */
    private static int render(final CommandContext<CommandSourceStack> c, final boolean on) {
        RenderSettings.setEnabled(on);
        Farfield.LOG.info("LOD rendering switched {} by command", on ? "on" : "off");
        c.getSource().sendSuccess(() -> Component.literal(
                "LOD rendering " + (on ? "on" : "off") + " (single player only: it acts on this game's own client)."), false);
        return 1;
    }

    /**
     * Logs and replies with voxelPixels() read back after the set, so the message shows the stored
     * value.
     */
    private static int detail(final CommandContext<CommandSourceStack> c, final float pixels) {
        RenderSettings.setVoxelPixels(pixels);
        Farfield.LOG.info("LOD detail set to {} px per voxel by command", RenderSettings.voxelPixels());
        c.getSource().sendSuccess(() -> Component.literal(
                "LOD detail: " + RenderSettings.voxelPixels() + " px per voxel (lower is finer; default 6.0; single player only)."), false);
        return 1;
    }

    private static int showDetail(final CommandContext<CommandSourceStack> c) {
        c.getSource().sendSuccess(() -> Component.literal(
                "LOD detail: " + RenderSettings.voxelPixels() + " px per voxel (lower is finer; default 6.0)."), false);
        return 1;
    }

    /**
     * Sources with permission level 2 pass. Otherwise the source must be a ServerPlayer whose
     * profile owns the single-player world, and any other source is refused.
     */
    private static boolean allowed(final CommandSourceStack source) {
        if (source.hasPermission(2)) {
            return true;
        }
        final MinecraftServer server = source.getServer();
        return source.getEntity() instanceof final ServerPlayer player
                && server.isSingleplayerOwner(player.getGameProfile());
    }

    /**
     * Every startup failure ends in sendFailure and a return of 0: no LodServer, an import already
     * running, or no LOD level or region folder.
     */
    private static int start(final CommandContext<CommandSourceStack> c, final int threads) {
        final CommandSourceStack source = c.getSource();
        final LodServer server = LodServer.get();
        if (server == null) {
            source.sendFailure(Component.literal("Farfield is not running on this server."));
            return 0;
        }
        // Progress and final lines arrive from the import thread, so each one is posted to the
        // server thread with execute before it is sent. The true flag also relays them to
        // operators.
        final boolean started = server.startImport(source.getLevel(), threads,
                line -> source.getServer().execute(
                        () -> source.sendSuccess(() -> Component.literal(line), true)));
        if (!started) {
            source.sendFailure(Component.literal(
                    "An LOD import is already running, or this dimension has no region files."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("LOD import of "
                + source.getLevel().dimension().location() + " started with "
                + threads + " threads."), true);
        return 1;
    }

    private static int stop(final CommandContext<CommandSourceStack> c) {
        final LodServer server = LodServer.get();
        // A null server and an idle server are treated alike: both mean there is no import to
        // stop.
        final LodServer.ImportJob job = server == null ? null : server.importJob();
        if (job == null) {
            c.getSource().sendFailure(Component.literal("No LOD import is running."));
            return 0;
        }
        // cancel only asks the importer to stop. LodServer.runImport then finishes, clears the job
        // and reports the import as stopped.
        job.importer().cancel();
        c.getSource().sendSuccess(() -> Component.literal(
                "Stopping the LOD import; it resumes from its checkpoint next time."), true);
        return 1;
    }

    /**
     * Reports live numbers from the importer's stats while the job runs; with no job it still
     * succeeds and sends a notice.
     */
    private static int status(final CommandContext<CommandSourceStack> c) {
        final LodServer server = LodServer.get();
        final LodServer.ImportJob job = server == null ? null : server.importJob();
        if (job == null) {
            c.getSource().sendSuccess(
                    () -> Component.literal("No LOD import is running."), false);
            return 1;
        }
        final ImportStats stats = job.importer().stats();
        // Elapsed time is measured from the job's startNanos, and the rate divides by at least
        // 0.001 s, so a status right after start cannot divide by zero. Example: 12,000 chunks
        // after 60 s shows 200 chunks/s.
        final double seconds = (System.nanoTime() - job.startNanos()) / 1e9;
        final String line = String.format(Locale.ROOT,
                "LOD import of %s: %,d chunks, %,d regions done in %.0f s (%,.0f chunks/s)",
                job.level().name(), stats.chunksImported(), stats.regionsDone(),
                seconds, stats.chunksImported() / Math.max(seconds, 0.001));
        c.getSource().sendSuccess(() -> Component.literal(line), false);
        return 1;
    }
}
