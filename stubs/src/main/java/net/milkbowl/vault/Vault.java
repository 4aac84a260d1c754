// Stand-in for the Vault plug-in: registers an in-memory Economy with real per-player balances and a `money` verb.
package net.milkbowl.vault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Console;
import standin.Verbs;

public class Vault extends JavaPlugin {

    @Override
    public void onEnable() {
        // Vault itself holds no balances and only hooks economy plugins into the services manager,
        // whereas this stub registers its own bank.
        Economy economy = new Bank();
        Bukkit.getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        Verbs.register("money", "[player] [amount] - show a balance, after depositing the amount if given", (player, args) -> {
            OfflinePlayer who = args.length > 0 ? Bukkit.getOfflinePlayer(args[0]) : player;
            if (args.length > 1) economy.depositPlayer(who, Double.parseDouble(args[1]));
            Console.print(who.getName() + ": " + economy.getBalance(who));
        });
    }

    /** Balances by player id, starting at zero; withdrawals can't go below zero. */
    static final class Bank implements Economy {
        /**
         * Balances live only in memory and are lost when the server stops.
         */
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Negative amount");
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0 || amount > balance) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
            }
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }
    }
}
