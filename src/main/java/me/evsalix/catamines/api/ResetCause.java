/*
 * Names the four triggers a mine reset can be attributed to.
 */
package me.evsalix.catamines.api;

/** Why a mine reset happened. */
public enum ResetCause {
    TIMER,
    REMAINING,
    COMMAND,
    PLUGIN,
}
