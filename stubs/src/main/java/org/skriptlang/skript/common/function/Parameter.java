// Stand-in for Skript's function Parameter: a name and a type (an array type for plural parameters).
package org.skriptlang.skript.common.function;

public record Parameter<T>(String name, Class<T> type) {}
