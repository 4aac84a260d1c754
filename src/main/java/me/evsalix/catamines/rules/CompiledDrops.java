/*
 * Rolls a drop table for one trigger. It first keeps only the items whose conditions hold for the
 * trigger target. It then picks winners either by one weighted roll or by each item's own chance.
 * Each winner's rolled amount is split into clones of its item stack, none larger than that item's
 * maximum stack size.
 */
package me.evsalix.catamines.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

import me.evsalix.catamines.engine.DropRoller;
import me.evsalix.catamines.engine.Roller;
import me.evsalix.catamines.model.Drops;
import me.evsalix.catamines.model.RollMode;

import org.bukkit.inventory.ItemStack;

public record CompiledDrops(
        boolean replace,
        RollMode roll,
        List<Item> items) {

    public record Item(Drops.Item source, ItemStack item, List<CompiledRule.Condition> conditions, List<CompiledRule> rules) {

    }

    public record Rolled(Item item, int amount, List<ItemStack> stacks) {

    }

    public List<Rolled> roll(RuleContext ctx, int fortuneLevel, RandomGenerator random) {
        List<Item> possible = this.items.stream()
            .filter(candidate -> candidate.conditions().stream().allMatch(c -> c.test(ctx, ctx.triggerTarget())))
            .toList();

        // A weighted roll returns indices into possible, which are mapped back to items. Any other
        // mode rolls each candidate's chance on its own, so any number of items, none included,
        // can drop.
        List<Item> picked = this.roll.kind() == RollMode.Kind.WEIGHTED
                ? Roller.roll(this.roll, possible, candidate -> candidate.source().chance(), 0, random).indices().stream().map(possible::get).toList()
                : possible.stream().filter(candidate -> DropRoller.rollsChance(candidate.source(), random)).toList();

        List<Rolled> result = new ArrayList<>();
        for (Item item : picked) {
            int amount = DropRoller.amount(item.source(), fortuneLevel, random);
            // Clamping to at least 1 makes every pass of the loop reduce left, so the loop ends.
            // For example, 130 items with a maximum of 64 give stacks of 64, 64 and 2.
            int max = Math.max(1, item.item().getMaxStackSize());
            List<ItemStack> stacks = new ArrayList<>();
            int left = amount;

            while (left > 0) {
                ItemStack stack = item.item().clone();
                stack.setAmount(Math.min(left, max));
                left -= stack.getAmount();
                stacks.add(stack);
            }

            // The full rolled amount is kept next to its stacks, and a zero or negative amount
            // yields an empty stack list.
            result.add(new Rolled(item, amount, stacks));
        }

        return result;
    }

}
