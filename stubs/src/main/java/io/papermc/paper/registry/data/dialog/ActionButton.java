// Stand-in for Paper's ActionButton: a labelled button; a null action just closes the dialog.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;
import org.jspecify.annotations.Nullable;

public record ActionButton(Component label, @Nullable Component tooltip, int width, @Nullable DialogAction action) {

    public static ActionButton create(Component label, @Nullable Component tooltip, int width, @Nullable DialogAction action) {
        return new ActionButton(label, tooltip, width, action);
    }
}
