// Stand-in for Paper's DialogAction: the custom click, which sends its key and payload back to the server.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import org.jspecify.annotations.Nullable;

public interface DialogAction {

    static CustomClickAction customClick(Key id, @Nullable BinaryTagHolder additions) {
        return new CustomClickAction(id, additions);
    }

    record CustomClickAction(Key id, @Nullable BinaryTagHolder additions) implements DialogAction {
    }
}
