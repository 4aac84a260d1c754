// Stand-in for Skript's Kleenean: three-valued logic (used for delays while parsing).
package ch.njol.util;

public enum Kleenean { FALSE, UNKNOWN, TRUE }
