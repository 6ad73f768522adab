// Part of the Sponge 8 stand-in: how what an audience is sent reads on standard output, as plain
// text.
package org.spongepowered.common;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class Chat {
    private Chat() {
    }

    static String plain(Component message) {
        return LegacyComponentSerializer.legacySection().serialize(message).replaceAll("\u00A7.", "");
    }
}
