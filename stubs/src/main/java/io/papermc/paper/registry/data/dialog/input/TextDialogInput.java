// Stand-in for Paper's TextDialogInput: a text field, optionally several lines high.
package io.papermc.paper.registry.data.dialog.input;

public interface TextDialogInput extends DialogInput {

    record MultilineOptions(Integer maxLines, Integer height) {
        public static MultilineOptions create(Integer maxLines, Integer height) {
            return new MultilineOptions(maxLines, height);
        }
    }
}
