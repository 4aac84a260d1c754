// Stand-in: a stack of items, with its components kept in its meta.
package org.bukkit.inventory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.enginehub.linbus.stream.LinBinaryIO;
import org.enginehub.linbus.tree.LinCompoundTag;
import org.enginehub.linbus.tree.LinIntTag;
import org.enginehub.linbus.tree.LinRootEntry;
import org.enginehub.linbus.tree.LinStringTag;

public class ItemStack implements Cloneable, net.kyori.adventure.translation.Translatable {

    private final Material type;
    private int amount;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** The item's name key, as a client shows it. */
    @Override
    public String translationKey() {
        return "item.minecraft." + type.getKey().getKey();
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public ItemStack asQuantity(int amount) {
        ItemStack copy = clone();
        copy.amount = amount;
        return copy;
    }

    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? new ItemMeta() : meta.clone();
        return true;
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta.getEnchantLevel(enchantment);
    }

    /** Same type and components, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && other.meta.equals(meta);
    }

    /** The item as gzipped binary NBT: id, count and components. */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            LinCompoundTag.Builder root = LinCompoundTag.builder()
                    .put("id", LinStringTag.of(type.getKey().asString()))
                    .put("count", LinIntTag.of(amount));
            if (!meta.getComponents().isEmpty()) root.put("components", meta.toTag());
            LinBinaryIO.write(out, new LinRootEntry("", root.build()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** The map a configuration file keeps: type, amount when not 1, components when any. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (!meta.getComponents().isEmpty()) map.put("components", meta.getAsComponentString());
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        Object name = map.containsKey("type") ? map.get("type") : map.get("id");
        Material type = name == null ? null : Material.matchMaterial(name.toString());
        if (type == null) throw new IllegalArgumentException("Unknown item " + name);
        ItemStack stack = new ItemStack(type, map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("components") instanceof String components && components.length() > 1) {
            stack.meta.setComponents(components.substring(1, components.length() - 1));
        }
        return stack;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return amount + " x " + type.getKey().asMinimalString() + meta.getAsComponentString();
    }
}
