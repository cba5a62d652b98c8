// Stand-in host part: routes Mixin's log lines to the run's log (SLF4J), as a loader does.
package host.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/** Mixin's logger for one name, written through SLF4J. */
final class HostMixinLogger extends LoggerAdapterAbstract {
    private final Logger logger;

    HostMixinLogger(String name) {
        super(name);
        logger = LoggerFactory.getLogger(name);
    }

    @Override
    public String getType() {
        return "SLF4J (host)";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        // Checking the level first skips building the formatted message when SLF4J would drop it
        // anyway.
        if (!enabled(level)) {
            return;
        }
        FormattedMessage formatted = new FormattedMessage(message, params);
        if (formatted.hasThrowable()) {
            log(level, formatted.getMessage(), formatted.getThrowable());
        } else {
            write(level, formatted.getMessage(), null);
        }
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        if (enabled(level)) {
            write(level, message, t);
        }
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t, t);
        return t;
    }

    private boolean enabled(Level level) {
        return switch (level) {
            // SLF4J has no FATAL level, so FATAL is both checked and written as ERROR.
            case FATAL, ERROR -> logger.isErrorEnabled();
            case WARN -> logger.isWarnEnabled();
            case INFO -> logger.isInfoEnabled();
            case DEBUG -> logger.isDebugEnabled();
            case TRACE -> logger.isTraceEnabled();
        };
    }

    private void write(Level level, String message, Throwable t) {
        switch (level) {
            case FATAL, ERROR -> logger.error(message, t);
            case WARN -> logger.warn(message, t);
            case INFO -> logger.info(message, t);
            case DEBUG -> logger.debug(message, t);
            case TRACE -> logger.trace(message, t);
        }
    }
}
