// Stand-in for Paper's DialogResponseView: the submitted input values as one SNBT compound.
package io.papermc.paper.dialog;

import net.kyori.adventure.nbt.api.BinaryTagHolder;

public interface DialogResponseView {
    BinaryTagHolder payload();
}
