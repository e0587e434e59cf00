package me.fennoto.justpolls.util;

import java.util.Map;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The boot banner: a small bordered box printed to the console at enable, with the version,
 * the server version, a few detail rows, the startup time and the project link.
 */
public final class Banner {

    public static final String REPO = "https://code.example/justpolls";

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Banner() {
    }

    /**
     * @param details {@code label -> value} rows shown inside the box.
     * @param startupMs startup time in milliseconds, shown in the footer.
     */
    public static void print(ComponentLogger log, String version, String minecraft,
                             Map<String, String> details, long startupMs) {
        // Unparsed placeholders insert the values as plain text, so tag-like characters in a
        // version or detail value cannot restyle the line. The builder keeps growing through the
        // row loop.
        var r = TagResolver.builder()
                .resolver(Placeholder.unparsed("version", version))
                .resolver(Placeholder.unparsed("mc", minecraft))
                .resolver(Placeholder.unparsed("ms", Long.toString(startupMs)))
                .resolver(Placeholder.unparsed("repo", REPO));

        log.info(MM.deserialize(""));
        // MiniMessage markup; only the named placeholders are substituted.
        log.info(MM.deserialize(
                "<dark_gray>  ┌─ <gold><bold>JustPolls</bold> <gray>v<version> <dark_gray>· <gray>Paper <mc>", r.build()));
        log.info(MM.deserialize("<dark_gray>  │"));

        int i = 0;
        for (var row : details.entrySet()) {
            // Pads keys to 9 characters so values line up in one column. Longer keys are not cut,
            // they only push their value right.
            r.resolver(Placeholder.unparsed("k" + i, String.format("%-9s", row.getKey())));
            r.resolver(Placeholder.unparsed("v" + i, row.getValue()));
            // Each row gets its own indexed tag names, so a row never picks up an earlier row's
            // key or value from the shared builder.
            log.info(MM.deserialize("<dark_gray>  │  <gray><k" + i + "> <white><v" + i + ">", r.build()));
            i++;
        }

        log.info(MM.deserialize("<dark_gray>  │"));
        log.info(MM.deserialize(
                "<dark_gray>  └─ <green>Ready in <ms> ms <dark_gray>· <blue><underlined><repo></underlined>", r.build()));
        log.info(MM.deserialize(""));
    }
}
