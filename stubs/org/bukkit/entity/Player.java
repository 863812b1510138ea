// Stand-in for Bukkit's Player: only what the plugin calls, through OfflinePlayer and CommandSender.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
}
