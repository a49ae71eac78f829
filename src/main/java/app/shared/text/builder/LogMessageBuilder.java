package app.shared.text.builder;

/**
 * Builds a log message by appending values to a starting text.
 */
public final class LogMessageBuilder {
    private final StringBuilder text;

    private LogMessageBuilder(String start) {
        text = new StringBuilder(start);
    }

    public static LogMessageBuilder start(String text) {
        return new LogMessageBuilder(text);
    }

    public static LogMessageBuilder build(String text) {
        return start(text);
    }

    public LogMessageBuilder append(Object value) {
        text.append(value);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
