// Stand-in: Brigadier's plain text message.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
}
