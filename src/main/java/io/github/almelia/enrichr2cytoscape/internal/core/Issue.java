/*
 * Immutable record of one validation message raised while reading a file. It holds a severity, a
 * short code, a human message and an optional list of affected items. The package-private
 * factories fix the level, and toString shows only the level and the message.
 */
package io.github.almelia.enrichr2cytoscape.internal.core;

import java.util.Collections;
import java.util.List;

/** Validation messages produced while reading. */
public final class Issue {
    public enum Level { ERROR, WARN, INFO }

    public final Level level;
    public final String code;
    public final String message;
    public final List<String> items;

    public Issue(Level level, String code, String message, List<String> items) {
        this.level = level;
        this.code = code;
        this.message = message;
        // A null list becomes an empty list and any other list is copied, so later changes to the
        // caller's list never reach the issue. List.copyOf throws NullPointerException on null
        // elements.
        this.items = items == null ? Collections.emptyList() : List.copyOf(items);
    }

    static Issue error(String code, String msg) {
        return new Issue(Level.ERROR, code, msg, null);
    }

    static Issue warn(String code, String msg, List<String> items) {
        return new Issue(Level.WARN, code, msg, items);
    }

    static Issue warn(String code, String msg) {
        return warn(code, msg, null);
    }

    static Issue info(String code, String msg, List<String> items) {
        return new Issue(Level.INFO, code, msg, items);
    }

    static Issue info(String code, String msg) {
        return info(code, msg, null);
    }

    @Override
    public String toString() {
        return "[" + level.name().toLowerCase() + "] " + message;
    }
}
