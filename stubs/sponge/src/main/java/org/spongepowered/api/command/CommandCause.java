// Stands in for Sponge 8's CommandCause: who runs a command, with their permissions, and the
// audience its replies go to.
package org.spongepowered.api.command;

import net.kyori.adventure.audience.Audience;
import org.spongepowered.api.service.permission.Subject;

public final class CommandCause implements Subject {
    private final Subject subject;
    private final Audience audience;

    public CommandCause(Subject subject, Audience audience) {
        this.subject = subject;
        this.audience = audience;
    }

    @Override
    public boolean hasPermission(String permission) {
        return subject.hasPermission(permission);
    }

    public Audience audience() {
        return audience;
    }
}
