// Stands in for Minecraft's net.minecraft.network.chat.Component: a chat message, here plain text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public class Component implements Message {
    private final String text;

    public Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    @Override
    public String getString() {
        return text;
    }
}
