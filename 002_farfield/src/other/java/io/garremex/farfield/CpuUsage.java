/*
 * Measures how much CPU time the mod's worker threads use, on a daemon timer, and logs totals per
 * thread kind together with their share of the process CPU. start runs once. sample then runs only
 * on the single stats thread, so the static maps are touched by one thread. lastByThread holds
 * each thread's previous cumulative time, and window adds up the deltas per kind until a log line
 * is due.
 */
package io.garremex.farfield;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Accounting of where our threads spend CPU time. The counted threads are the
 * {@code farfield-<kind>-N} threads; every 5 s their CPU time deltas are sampled, and every 60 s
 * the totals per kind are logged.
 */
final class CpuUsage {
    private static final long SAMPLE_SECONDS = 5;
    private static final int SAMPLES_PER_LINE = 12;

    private static final Map<Long, Long> lastByThread = new HashMap<>();
    private static final Map<String, Long> window = new TreeMap<>();
    private static long windowStartProcessNanos;
    private static int samples;

    private CpuUsage() {}

    static void start() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        if (!threads.isThreadCpuTimeSupported()) {
            Farfield.LOG.info("LOD CPU usage: thread CPU time not supported by this JVM");
            return;
        }
        // Must be enabled before the first reading, or getThreadCpuTime reports -1.
        threads.setThreadCpuTimeEnabled(true);
        windowStartProcessNanos = processCpuNanos();
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "farfield-stats");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(() -> sample(threads), SAMPLE_SECONDS, SAMPLE_SECONDS, TimeUnit.SECONDS);
    }

    private static void sample(ThreadMXBean threads) {
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String name = t.getName();
                // The stats thread is skipped so that sampling does not count its own work.
                if (!name.startsWith("farfield-") || name.equals("farfield-stats")) continue;
                long cpu = threads.getThreadCpuTime(t.threadId());
                // Negative when the thread has ended or its time cannot be measured.
                if (cpu < 0) continue;
                Long last = lastByThread.put(t.threadId(), cpu);
                // A thread seen for the first time has no earlier reading, so its whole cumulative
                // time counts in this window.
                long delta = cpu - (last == null ? 0 : last);
                // Strips a trailing number to get the kind: "farfield-mesh-3" becomes "mesh", and
                // "farfield-io" stays "io".
                String kind = name.substring("farfield-".length()).replaceAll("-[0-9]+$", "");
                window.merge(kind, delta, Long::sum);
            }
            // With 5 s samples, a line is due every 12th sample, so every 60 s.
            if (++samples < SAMPLES_PER_LINE) return;
            samples = 0;
            long process = processCpuNanos();
            // -1 when either reading is unavailable, which prints "process CPU unknown".
            long processDelta = windowStartProcessNanos >= 0 && process >= 0
                    ? process - windowStartProcessNanos : -1;
            windowStartProcessNanos = process;
            long total = 0;
            StringBuilder kinds = new StringBuilder();
            for (var e : window.entrySet()) {
                total += e.getValue();
                if (e.getValue() > 0)
                    kinds.append(String.format(Locale.ROOT, ", %s %.1f s", e.getKey(), e.getValue() / 1e9));
            }
            window.clear();
            // An idle window still clears the totals but logs nothing.
            if (total == 0) return;
            long seconds = SAMPLE_SECONDS * SAMPLES_PER_LINE;
            String share = processDelta > 0
                    ? String.format(Locale.ROOT, "%.1f %% of the process CPU", 100.0 * total / processDelta)
                    : "process CPU unknown";
            // Cores are CPU seconds divided by the window; for example, 90 s of CPU over 60 s
            // gives 1.50 cores.
            Farfield.LOG.info(String.format(Locale.ROOT, "LOD CPU usage over %d s: %.1f s (%.2f cores, %s)%s",
                    seconds, total / 1e9, total / 1e9 / seconds, share, kinds));
        } catch (Throwable t) {
            // Catching everything keeps the scheduled task alive, since a task that throws is not
            // run again.
            Farfield.LOG.debug("CPU usage sample failed", t);
        }
    }

    private static long processCpuNanos() {
        // Returns -1 when the platform bean is not the com.sun extension that reports process CPU
        // time.
        return ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os
                ? os.getProcessCpuTime() : -1;
    }
}
