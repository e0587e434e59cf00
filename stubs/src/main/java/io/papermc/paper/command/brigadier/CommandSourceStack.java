// Stand-in for Paper's CommandSourceStack: the source a Brigadier command runs for.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
