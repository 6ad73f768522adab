// Stands in for Sponge 7's Subject: something that holds permissions.
package org.spongepowered.api.service.permission;

public interface Subject {
    boolean hasPermission(String permission);
}
