// Stand-in for Bukkit's Player: a command sender and entity with an id and stored data.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends CommandSender, Entity {
    UUID getUniqueId();

    boolean isOnline();

    PersistentDataContainer getPersistentDataContainer();
}
