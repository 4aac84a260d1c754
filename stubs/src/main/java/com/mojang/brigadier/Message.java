// Stand-in: Brigadier's message of a command error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
