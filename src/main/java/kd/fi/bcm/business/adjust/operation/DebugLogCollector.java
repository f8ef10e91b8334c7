package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Collects what a generation run has to tell: error lines, and debug entries (key: text) that
 * {@link #end} closes into a titled section. {@link #log()} gives the errors, then the sections.
 */
public class DebugLogCollector {

    private final List<String> errors = new ArrayList<>(8);
    private final Map<String, String> current = new LinkedHashMap<>(16);
    private final StringBuilder sections = new StringBuilder();

    /** Adds a debug entry to the open section; a second text for a key is appended to the first. */
    public synchronized void addDebugLog(String key, String info) {
        current.merge(key, info, (a, b) -> a + ";" + b);
    }

    /** Lets the caller put entries into the open section. */
    public synchronized void addDebugLog(Consumer<Map<String, String>> filler) {
        filler.accept(current);
    }

    public synchronized void addErrorLog(String title, String msg) {
        errors.add(title + msg);
    }

    /** Closes the open section under the title; nothing when it is empty. */
    public synchronized void end(String title) {
        end(title, "");
    }

    /** Closes the open section under the title, followed by the separator; nothing when it is empty. */
    public synchronized void end(String title, String separator) {
        if (current.isEmpty()) {
            return;
        }
        sections.append(title)
                .append(current.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",")))
                .append('}').append(separator);
        current.clear();
    }

    /** The errors, then the closed sections, one a line. */
    public synchronized String log() {
        List<String> out = new ArrayList<>(errors);
        if (sections.length() > 0) {
            out.add(sections.toString());
        }
        return String.join("\n", out);
    }
}
