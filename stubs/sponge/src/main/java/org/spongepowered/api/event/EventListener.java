// Stands in for Sponge 8's EventListener: what is handed the events it was registered for.
package org.spongepowered.api.event;

public interface EventListener<T> {
    void handle(T event) throws Exception;
}
