// Stand-in for Skript's function Parameters.
package org.skriptlang.skript.common.function;

public record Parameters(Parameter<?>[] all) {}
