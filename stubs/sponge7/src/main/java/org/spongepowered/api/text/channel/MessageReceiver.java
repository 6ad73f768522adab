// Stands in for Sponge 7's MessageReceiver: something that can be sent text.
package org.spongepowered.api.text.channel;

import org.spongepowered.api.text.Text;

public interface MessageReceiver {
    void sendMessage(Text message);
}
