// Stand-in for Paper's Dialog: a base (title, body, inputs) and a type (its buttons), shown to a player.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public record Dialog(DialogBase base, DialogType type) implements DialogLike {

    public static Dialog create(Consumer<Factory> value) {
        Factory factory = new Factory();
        value.accept(factory);
        return new Dialog(factory.base, factory.type);
    }

    /** Stands in for Paper's registry builder factory and the entry builder it returns. */
    public static final class Factory {
        private DialogBase base;
        private DialogType type;

        public Factory empty() {
            return this;
        }

        public Factory base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Factory type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
