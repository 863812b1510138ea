// Stand-in for Bukkit's static server access; it hands every call to the stand-in server in standin/.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private static StandInServer server;

    private Bukkit() {}

    /**
     * Replaces any earlier server, so a test may start another; Bukkit's setServer throws once one
     * is set.
     */
    public static void setServer(StandInServer server) { Bukkit.server = server; }
    public static PluginManager getPluginManager() { return server; }
    public static BukkitScheduler getScheduler() { return server; }
    public static ServicesManager getServicesManager() { return server; }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsole(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatch(sender, commandLine); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
}
