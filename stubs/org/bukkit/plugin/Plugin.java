// Stand-in for Bukkit's Plugin interface; JavaPlugin implements it.
package org.bukkit.plugin;

public interface Plugin {
}
