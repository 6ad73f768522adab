// Stands in for Sponge 8's EventManager: the listeners plug-ins registered, handed each event of
// their type as the game posts it; a listener throwing is reported and the others still hear it.
package org.spongepowered.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {
    private final List<EventListenerRegistration<?>> registrations = new CopyOnWriteArrayList<>();

    public void registerListener(EventListenerRegistration<?> registration) {
        registrations.add(registration);
    }

    /** Takes every listener [listener] was registered as off the bus. */
    public void unregisterListeners(Object listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    /** The game's: hands [event] to each listener of its type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void post(Object event) {
        for (EventListenerRegistration registration : registrations) {
            if (!registration.eventType.isInstance(event)) continue;
            try {
                registration.listener.handle(event);
            } catch (Exception e) {
                System.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + registration.plugin + ": " + e);
            }
        }
    }
}
