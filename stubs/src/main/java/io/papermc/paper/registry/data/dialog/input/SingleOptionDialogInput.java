// Stand-in for Paper's SingleOptionDialogInput: a choice of one entry; the chosen entry's id is submitted.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface SingleOptionDialogInput extends DialogInput {

    record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) {
            return new OptionEntry(id, display, initial);
        }
    }
}
