// Stand-in for Skript's function Signature.
package ch.njol.skript.lang.function;

import org.skriptlang.skript.common.function.Parameters;

public record Signature<T>(String name, Parameters parameters) {}
