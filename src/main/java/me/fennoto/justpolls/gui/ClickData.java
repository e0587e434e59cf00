package me.fennoto.justpolls.gui;

import java.io.IOException;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

/**
 * The payload of a dialog click: the SNBT compound that {@link Clicks} wrote, or a dialog's
 * submitted inputs. Readers get a fallback instead of an exception, because a hand-typed
 * {@code debug-click} payload may be anything.
 */
public final class ClickData {

    private static final ClickData EMPTY = new ClickData(CompoundBinaryTag.empty());

    private final CompoundBinaryTag tag;

    private ClickData(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    public static ClickData empty() {
        return EMPTY;
    }

    /** A payload that does not parse, or is not a compound, gives the empty data. */
    public static ClickData parse(String snbt) {
        try {
            return new ClickData(TagStringIO.get().asCompound(snbt));
        } catch (IOException | RuntimeException e) {
            return EMPTY;
        }
    }

    /** A string value; {@code ""} when missing or not a string. */
    public String text(String key) {
        return tag.get(key) instanceof StringBinaryTag s ? s.value() : "";
    }

    /** Dialog booleans arrive as bytes; any number other than 0 is true. */
    public boolean bool(String key) {
        return tag.get(key) instanceof NumberBinaryTag n && n.doubleValue() != 0;
    }

    /** Any numeric tag as a long; {@code fallback} when missing or not a number. */
    public long number(String key, long fallback) {
        return tag.get(key) instanceof NumberBinaryTag n ? n.longValue() : fallback;
    }
}
