// Stands in for Sponge 7's Text: a line of chat, here plain text.
package org.spongepowered.api.text;

public final class Text {
    private final String plain;

    private Text(String plain) {
        this.plain = plain;
    }

    public static Text of(String plain) {
        return new Text(plain);
    }

    public String toPlain() {
        return plain;
    }

    @Override
    public String toString() {
        return plain;
    }
}
