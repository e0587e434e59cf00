// Stand-in for Paper's PlayerCustomClickEvent: a custom-click button was pressed.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import org.jspecify.annotations.Nullable;

/**
 * Paper's event extends Bukkit's Event with a handler list; this stub is a plain value holder.
 */
public final class PlayerCustomClickEvent {
    private final Key identifier;
    private final @Nullable BinaryTagHolder tag;
    private final @Nullable DialogResponseView view;
    private final PlayerCommonConnection connection;

    public PlayerCustomClickEvent(Key identifier, @Nullable BinaryTagHolder tag, @Nullable DialogResponseView view,
                                  PlayerCommonConnection connection) {
        this.identifier = identifier;
        this.tag = tag;
        this.view = view;
        this.connection = connection;
    }

    public Key getIdentifier() {
        return identifier;
    }

    public @Nullable BinaryTagHolder getTag() {
        return tag;
    }

    public @Nullable DialogResponseView getDialogResponseView() {
        return view;
    }

    public PlayerCommonConnection getCommonConnection() {
        return connection;
    }
}
