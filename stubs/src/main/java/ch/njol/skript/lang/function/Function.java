// Stand-in for a global Skript function; its body prints the call with the values it was given.
package ch.njol.skript.lang.function;

import java.util.Arrays;
import java.util.stream.Collectors;

import standin.Console;

public final class Function<T> {
    private final Signature<T> signature;

    public Function(Signature<T> signature) { this.signature = signature; }

    public Signature<T> signature() { return signature; }

    public T[] execute(Object[][] arguments) {
        Console.print(signature.name() + "(" + Arrays.stream(arguments)
                .map(values -> Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(" and ")))
                .collect(Collectors.joining(", ")) + ")");
        return null;
    }
}
