/*
 * Calls a global Skript function named in rule text. It lines up the acting player, the mine name
 * and the written arguments against the function's declared parameters, converting each value to
 * that parameter's type. Each parameter receives its own array of zero or one value.
 */
package me.evsalix.catamines.skript;

import ch.njol.skript.lang.function.Function;
import ch.njol.skript.lang.function.Functions;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;
import org.skriptlang.skript.common.function.Parameter;

/**
 * Calls a Skript function whose parameter types are only known at runtime.
 */
public final class SkriptFunctions {

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private SkriptFunctions() {}

    /**
     * Runs the Skript function, filling its first two parameters with the acting player and the
     * mine name and the rest with the written arguments, converted to whatever types the function
     * declares. Returns {@code false} when the function isn't loaded.
     */
    public static boolean call(
            final String name, final @Nullable Player player, final String mine, final List<String> args) {
        final Function<?> function = Functions.getGlobalFunction(name);
        if (function == null) return false;

        final List<Object> values = new ArrayList<>();
        // The player may be null; convert keeps it null, and that parameter then receives an empty
        // array.
        values.add(player);
        values.add(mine);
        values.addAll(args);

        final Parameter<?>[] parameters = function.signature().parameters().all();
        // There is one array per declared parameter. Written values beyond the parameter count are
        // dropped, and parameters with no value get empty arrays.
        final Object[][] arguments = new Object[parameters.length][];
        for (int i = 0; i < parameters.length; i++) {
            final Class<?> type = elementType(parameters[i].type());
            final @Nullable Object value = i < values.size() ? convert(values.get(i), type) : null;
            arguments[i] = value == null ? new Object[0] : new Object[] {value};
        }
        execute(function, arguments);
        return true;
    }

    private static void execute(final Function<?> function, final Object[][] arguments) {
        function.execute(arguments);
    }

    /** The element type of a parameter; an array parameter passes one value per argument. */
    private static Class<?> elementType(final Class<?> type) {
        // For example, a Number[] parameter is converted as Number, and its single value fills the
        // array.
        return type.isArray() ? type.getComponentType() : type;
    }

    /**
     * Converts to the declared type where the text allows it. Everything is a string in the rule
     * text, so the interesting step is turning one into a number; anything else that isn't an
     * instance becomes {@code null}.
     */
    private static @Nullable Object convert(final @Nullable Object value, final Class<?> type) {
        if (value == null || type.isInstance(value)) return value;
        // A Player going to a non-Player parameter is passed as its name.
        final String text = value instanceof Player p ? p.getName() : String.valueOf(value);
        // Covers String and its supertypes such as CharSequence; Object was already handled by
        // isInstance.
        if (type.isAssignableFrom(String.class)) return text;
        if (Number.class.isAssignableFrom(type) || type == Number.class) {
            try {
                final double number = Double.parseDouble(text.trim());
                // Long and Integer parameters receive Math.round's value as a long or an int, so
                // "3.6" becomes 4. Other number types receive the double 3.6.
                return type == Long.class ? (Object) Math.round(number)
                        : type == Integer.class ? (Object) (int) Math.round(number) : (Object) number;
            } catch (final NumberFormatException ignored) {
                // Text that isn't a number gives no value, so that parameter receives an empty
                // array.
                return null;
            }
        }
        // Other types, such as a location, receive no value.
        return null;
    }
}
