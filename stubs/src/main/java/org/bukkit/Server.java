// Stand-in for Bukkit's Server: the members JustPolls reaches through getServer() and Bukkit.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jspecify.annotations.Nullable;

/**
 * Unlike Paper's Server, this stub extends no other interface, so it is not an Adventure audience.
 */
public interface Server {
    PluginManager getPluginManager();

    String getMinecraftVersion();

    String getName();

    String getVersion();

    boolean getOnlineMode();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    @Nullable Player getPlayerExact(String name);

    @Nullable Player getPlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    CommandSender getConsoleSender();
}
