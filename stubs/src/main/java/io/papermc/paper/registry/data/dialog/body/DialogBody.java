// Stand-in for Paper's DialogBody: a plain text line of a dialog.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {

    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        return new PlainMessageDialogBody(contents, width);
    }

    record PlainMessageDialogBody(Component contents, int width) implements DialogBody {
    }
}
