// Stands in for the ITextComponent of Minecraft before 1.13: a chat message.
package net.minecraft.util.text;

public interface ITextComponent {
    String getUnformattedText();
}
