// A player of the stand-in server: what a client would be shown is printed, and a dialog's
// inputs and buttons can be worked from the console.
package standin;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

final class StandInPlayer implements Player, EntityScheduler {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final PersistentDataContainer data;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    volatile boolean op;
    volatile boolean online = true;
    private @Nullable Dialog dialog;
    private final Map<String, String> values = new LinkedHashMap<>();

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        // Offline-mode ids: the same name always gets the same id.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.data = server.playerData.computeIfAbsent(id, k -> new PersistentDataContainer());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permitted(permission, op);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public EntityScheduler getScheduler() {
        return this;
    }

    @Override
    public @Nullable ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired) {
        return online ? server.entityTask(this, task, retired) : null;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void playSound(Sound sound) {
        server.print("[sound to " + name + "] " + sound.name().asString());
    }

    /** Prints the dialog as a client would lay it out: title, body, inputs, numbered buttons. */
    @Override
    public synchronized void showDialog(DialogLike shown) {
        Dialog d = (Dialog) shown;
        dialog = d;
        values.clear();
        server.print("[dialog to " + name + "] " + StandInServer.plain(d.base().title()));
        // Only plain-message bodies can be shown. Any other body kind that Paper accepts, such as
        // an item body, fails this cast.
        for (DialogBody body : d.base().body())
            for (String line : StandInServer.plain(((DialogBody.PlainMessageDialogBody) body).contents()).split("\n"))
                server.print("  | " + line);
        for (DialogInput input : d.base().inputs()) {
            values.put(input.key(), input.initial());
            server.print("  > " + input.key() + " (" + input.kind() + ") = " + input.initial()
                    + (input.options().isEmpty() ? "" : "  " + input.options().stream()
                    .map(SingleOptionDialogInput.OptionEntry::id).toList()));
        }
        List<ActionButton> buttons = d.type().buttons();
        for (int i = 0; i < buttons.size(); i++) {
            server.print("  [" + (i + 1) + "] " + StandInServer.plain(buttons.get(i).label()) + " -> "
                    + (buttons.get(i).action() instanceof DialogAction.CustomClickAction c
                    ? c.id().asString() + (c.additions() == null ? "" : " " + c.additions().string()) : "close"));
        }
    }

    synchronized void input(String key, String value) {
        DialogInput input = dialog == null ? null
                : dialog.base().inputs().stream().filter(i -> i.key().equals(key)).findFirst().orElse(null);
        if (input == null) {
            server.print(name + "'s dialog has no input " + key);
        } else if (input.kind().equals("single_option") && input.options().stream().noneMatch(o -> o.id().equals(value))) {
            server.print(value + " is not an option of " + key);
        } else {
            values.put(key, input.kind().equals("boolean") ? Boolean.toString(value.matches("true|1|yes|on")) : value);
        }
    }

    @Override
    public synchronized void closeDialog() {
        dialog = null;
    }

    /**
     * Presses button {@code n} (from 1). The dialog closes; a custom click reaches the listeners,
     * with the inputs' values joined to the button's payload when the dialog has inputs.
     */
    void click(int n) {
        Dialog d;
        Map<String, String> submitted;
        synchronized (this) {
            d = dialog;
            submitted = new LinkedHashMap<>(values);
            dialog = null;
        }
        if (d == null || n < 1 || n > d.type().buttons().size()) {
            server.print(name + " has no button " + n);
            return;
        }
        // Any action other than a custom click only closes the dialog. In the game, actions built
        // from click events, such as running a command or opening a link, take effect.
        if (!(d.type().buttons().get(n - 1).action() instanceof DialogAction.CustomClickAction c)) return;
        DialogResponseView view = null;
        if (!d.base().inputs().isEmpty()) {
            StringBuilder snbt = new StringBuilder("{");
            for (DialogInput input : d.base().inputs()) {
                String value = submitted.get(input.key());
                if (snbt.length() > 1) snbt.append(',');
                // Every input but a boolean is sent as a quoted string, whereas a game client
                // sends a number-range input as a number.
                snbt.append(input.key()).append(':').append(input.kind().equals("boolean")
                        ? (Boolean.parseBoolean(value) ? "1b" : "0b")
                        : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
            }
            String extra = c.additions() == null ? "" : c.additions().string().strip().replaceAll("^\\{|}$", "");
            String payload = snbt.append(extra.isEmpty() ? "" : "," + extra).append('}').toString();
            view = () -> BinaryTagHolder.binaryTagHolder(payload);
        }
        server.callEvent(new PlayerCustomClickEvent(c.id(), c.additions(), view, (PlayerGameConnection) () -> this));
    }
}
