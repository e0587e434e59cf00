// Stand-in for Paper's DialogType: how the buttons are offered (a list with an exit, a notice, or yes / no).
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public record DialogType(String kind, List<ActionButton> buttons) {

    public static MultiActionBuilder multiAction(List<ActionButton> actions) {
        return new MultiActionBuilder(actions);
    }

    public static DialogType notice(ActionButton action) {
        return new DialogType("notice", List.of(action));
    }

    public static DialogType confirmation(ActionButton yes, ActionButton no) {
        return new DialogType("confirmation", List.of(yes, no));
    }

    /**
     * Paper keeps the exit action as its own field and honours columns; this builder drops columns
     * and folds exit into buttons.
     */
    public static final class MultiActionBuilder {
        private final List<ActionButton> actions;
        private @Nullable ActionButton exit;

        private MultiActionBuilder(List<ActionButton> actions) {
            this.actions = List.copyOf(actions);
        }

        public MultiActionBuilder exitAction(@Nullable ActionButton exit) {
            this.exit = exit;
            return this;
        }

        public MultiActionBuilder columns(int columns) {
            return this;
        }

        /** The exit button comes last. */
        public DialogType build() {
            List<ActionButton> all = new ArrayList<>(actions);
            if (exit != null) all.add(exit);
            return new DialogType("multi_action", all);
        }
    }
}
