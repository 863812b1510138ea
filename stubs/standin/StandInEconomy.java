// Stand-in for Vault with an economy plugin behind it: balances per player UUID, in memory; each payment is printed.
package standin;

import java.io.PrintStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {
    /**
     * Balances live only in memory and start at 0 for every UUID, so they vanish with the server.
     */
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private final PrintStream out;

    public StandInEconomy(PrintStream out) { this.out = out; }

    @Override public String getName() { return "StandInEconomy"; }
    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (balance < amount) return new EconomyResponse(false);
        balances.put(player.getUniqueId(), balance - amount);
        out.println("[economy] " + player.getName() + " paid " + amount);
        return new EconomyResponse(true);
    }

    public void setBalance(OfflinePlayer player, double amount) { balances.put(player.getUniqueId(), amount); }
}
