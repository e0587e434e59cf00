// Stand-in for Paper's DialogInput: a text, single-option or boolean field whose value the dialog submits under its key.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String kind();

    String key();

    Component label();

    /** The starting value as text: the text, the chosen option's id, or true / false. */
    String initial();

    List<SingleOptionDialogInput.OptionEntry> options();

    static Builder text(String key, Component label) {
        return new Builder("text", key, label, "", List.of());
    }

    static Builder singleOption(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
        String chosen = entries.stream().filter(SingleOptionDialogInput.OptionEntry::initial).findFirst()
                .orElse(entries.getFirst()).id();
        return new Builder("single_option", key, label, chosen, List.copyOf(entries));
    }

    static Builder bool(String key, Component label) {
        return new Builder("boolean", key, label, "false", List.of());
    }

    /**
     * Every kind builds this one record, which is both a TextDialogInput and a
     * SingleOptionDialogInput, unlike Paper, where a boolean or text input is not a single-option
     * input; tell kinds apart by kind(), not instanceof.
     */
    record Built(String kind, String key, Component label, String initial,
                 List<SingleOptionDialogInput.OptionEntry> options) implements TextDialogInput, SingleOptionDialogInput {
    }

    /** One builder for every kind; the layout settings do not change what is submitted. */
    final class Builder {
        private final String kind;
        private final String key;
        private final Component label;
        private String initial;
        private final List<SingleOptionDialogInput.OptionEntry> options;

        Builder(String kind, String key, Component label, String initial, List<SingleOptionDialogInput.OptionEntry> options) {
            this.kind = kind;
            this.key = key;
            this.label = label;
            this.initial = initial;
            this.options = options;
        }

        public Builder width(int width) {
            return this;
        }

        public Builder maxLength(int maxLength) {
            return this;
        }

        public Builder multiline(TextDialogInput.MultilineOptions multiline) {
            return this;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder initial(boolean initial) {
            this.initial = Boolean.toString(initial);
            return this;
        }

        public DialogInput build() {
            return new Built(kind, key, label, initial, options);
        }
    }
}
