/*
 * Looks up Vault's economy provider through the Bukkit services manager on every call, so an
 * economy registered after startup is still found, and turns signed amounts into deposits or
 * withdrawals.
 */
package me.evsalix.catamines.rules;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Access to the economy registered through Vault.
 */
final class VaultHook {

    private VaultHook() {
    }

    /**
     * Pays {@code amount} (negative = charges) to the player's account, through
     * whatever economy Vault has registered. Returns false when no economy is
     * registered or the transaction did not succeed.
     */
    static boolean pay(OfflinePlayer player, double amount) {
        RegisteredServiceProvider<Economy> registration =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        // No provider means no transaction was attempted.
        if (registration == null) {
            return false;
        }
        Economy economy = registration.getProvider();
        // Zero counts as a deposit; a negative amount is withdrawn as its magnitude, so -5
        // withdraws 5.
        EconomyResponse response = amount >= 0
                ? economy.depositPlayer(player, amount)
                : economy.withdrawPlayer(player, -amount);
        return response.transactionSuccess();
    }

    /** Whether an economy is registered through Vault. */
    static boolean hasEconomy() {
        return Bukkit.getServicesManager().getRegistration(Economy.class) != null;
    }
}
