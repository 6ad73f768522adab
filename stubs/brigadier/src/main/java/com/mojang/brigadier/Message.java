// Stands in for Brigadier's com.mojang.brigadier.Message: text a command hands back.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
