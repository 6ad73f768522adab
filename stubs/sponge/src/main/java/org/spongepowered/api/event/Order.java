// Stands in for Sponge 8's Order: when a listener hears an event among the others.
package org.spongepowered.api.event;

public enum Order {
    DEFAULT
}
