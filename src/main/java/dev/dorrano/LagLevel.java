/*
 * Orders four lag levels by declaration and gives each a display string with colour tags; parse
 * turns configuration text into a level.
 */
package dev.dorrano;

import java.util.Locale;

/**
 * The four pressure levels the monitor steps through. Higher ordinal = more
 * aggressive lag reduction.
 */
public enum LagLevel {
    NORMAL("<green>NORMAL</green>"),
    ELEVATED("<yellow>ELEVATED</yellow>"),
    HIGH("<gold>HIGH</gold>"),
    CRITICAL("<red>CRITICAL</red>");

    public final String display;

    LagLevel(String display) {
        this.display = display;
    }

    /**
     * Compares declaration order, so reordering the constants changes every threshold check.
     */
    public boolean atLeast(LagLevel other) {
        return this.ordinal() >= other.ordinal();
    }

    /**
     * Trims and upper-cases first, so " high " gives HIGH; null or unknown names give the
     * fallback.
     */
    public static LagLevel parse(String name, LagLevel fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            return LagLevel.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
