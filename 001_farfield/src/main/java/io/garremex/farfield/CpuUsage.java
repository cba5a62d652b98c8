/*
 * Measures the CPU time used by threads whose names start with "farfield-" and logs it, grouped by
 * thread kind, once a minute. start enables per-thread CPU timing, records a process CPU baseline
 * and schedules sample every 5 s on a daemon timer thread. Each sample adds each thread's CPU use
 * since the previous sample to a per-kind window. Every twelfth sample turns that window into one
 * log line, then empties it. The static maps and counters are touched only by sample, which runs
 * only on that one timer thread.
 */
package io.garremex.farfield;

import com.sun.management.OperatingSystemMXBean;

import io.garremex.farfield.lod.RenderSettings;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Logs how much CPU time the farfield threads take, sampled every {@value #SAMPLE_SECONDS} seconds. */
final class CpuUsage {
    private static final long SAMPLE_SECONDS = 5;
    /**
     * Twelve samples of 5 s each make one 60 s reporting window.
     */
    private static final int SAMPLES_PER_LINE = 12;

    /**
     * Holds the cumulative CPU nanoseconds last read for each thread id, so each sample can
     * subtract the previous reading.
     */
    private static final Map<Long, Long> lastByThread = new HashMap<>();
    /**
     * Being sorted by kind, this map makes the kinds appear alphabetically in the log line.
     */
    private static final Map<String, Long> window = new TreeMap<>();
    private static long windowStartProcessNanos;
    private static int samples;

    private CpuUsage() {
    }

    static void start() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();

        if (!threads.isThreadCpuTimeSupported()) {
            Farfield.LOG.info("LOD CPU usage: thread CPU time not supported by this JVM");
            return;
        }

        threads.setThreadCpuTimeEnabled(true);
        windowStartProcessNanos = processCpuNanos();
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(run -> {
            Thread thread = new Thread(run, "farfield-stats");
            thread.setDaemon(true);
            return thread;
        });

        // The first run comes one full period after the baseline, so every sample covers about 5
        // s.
        timer.scheduleAtFixedRate(() -> sample(threads), SAMPLE_SECONDS, SAMPLE_SECONDS, TimeUnit.SECONDS);
    }

    private static void sample(ThreadMXBean threads) {
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                String name = thread.getName();

                if (!name.startsWith("farfield-") || name.equals("farfield-stats")) {
                    continue; // Vanilla and library pools are not ours to count
                }

                long cpu = threads.getThreadCpuTime(thread.threadId());
                if (cpu < 0) {
                    continue; // Died between enumeration and measurement
                }

                Long last = lastByThread.put(thread.threadId(), cpu);
                // A thread seen for the first time counts all the CPU it has used since it
                // started.
                long delta = cpu - (last == null ? 0 : last);
                // Strips the prefix and any trailing number, so "farfield-mesh-3" and
                // "farfield-mesh-4" both add to "mesh".
                String kind = name.substring("farfield-".length()).replaceAll("-[0-9]+$", "");

                window.merge(kind, delta, Long::sum);
            }

            if (++samples < SAMPLES_PER_LINE) {
                return;
            }

            samples = 0;
            long process = processCpuNanos();
            // This is -1 when either process reading is missing, and the line then says "process
            // CPU unknown".
            long processDelta = windowStartProcessNanos >= 0 && process >= 0 ? process - windowStartProcessNanos : -1;

            windowStartProcessNanos = process;

            long total = 0;
            StringBuilder kinds = new StringBuilder();

            for (Map.Entry<String, Long> entry : window.entrySet()) {
                total += entry.getValue();
                if (entry.getValue() > 0) {
                    kinds.append(String.format(Locale.ROOT, ", %s %.1f s", entry.getKey(), entry.getValue() / 1e9));
                }
            }

            // The window is cleared even when nothing gets logged, so each line covers only its
            // own minute.
            window.clear();
            if (total == 0) {
                return; // No farfield thread used any CPU
            }

            long seconds = SAMPLE_SECONDS * SAMPLES_PER_LINE;
            // For example, 30 s of farfield CPU over the 60 s window is 0.50 cores, and with 120 s
            // of process CPU the share is 25.0 %.
            String share = processDelta > 0
                    ? String.format(Locale.ROOT, "%.1f %% of the process CPU", 100.0 * total / processDelta)
                    : "process CPU unknown";

            if (RenderSettings.performanceLogs()) {
                Farfield.LOG.info(String.format(Locale.ROOT, "LOD CPU usage over %d s: %.1f s (%.2f cores, %s)%s",
                        seconds, total / 1e9, total / 1e9 / seconds, share, kinds));
            }
        } catch (Throwable err) {
            // Everything is caught here because a fixed-rate task that throws gets no further
            // runs.
            Farfield.LOG.debug("CPU usage sample failed", err);
        }
    }

    private static long processCpuNanos() {
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
            return os.getProcessCpuTime();
        }

        return -1;
    }
}
