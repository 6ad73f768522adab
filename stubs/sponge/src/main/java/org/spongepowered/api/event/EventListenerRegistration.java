// Stands in for Sponge 8's EventListenerRegistration: a listener for one type of event, on behalf
// of a plug-in, built step by step.
package org.spongepowered.api.event;

import org.spongepowered.plugin.PluginContainer;

public final class EventListenerRegistration<T> {
    final Class<T> eventType;
    final PluginContainer plugin;
    final EventListener<? super T> listener;
    /**
     * Kept but never read by this stub's EventManager, which hands events out in registration
     * order, unlike Sponge, which sorts listeners by Order.
     */
    final Order order;

    private EventListenerRegistration(Builder<T> builder) {
        this.eventType = builder.eventType;
        this.plugin = builder.plugin;
        this.listener = builder.listener;
        this.order = builder.order;
    }

    public static <T> Builder<T> builder(Class<T> eventType) {
        return new Builder<>(eventType);
    }

    public static final class Builder<T> {
        private final Class<T> eventType;
        private PluginContainer plugin;
        private EventListener<? super T> listener;
        private Order order = Order.DEFAULT;

        private Builder(Class<T> eventType) {
            this.eventType = eventType;
        }

        public Builder<T> plugin(PluginContainer plugin) {
            this.plugin = plugin;
            return this;
        }

        public Builder<T> listener(EventListener<? super T> listener) {
            this.listener = listener;
            return this;
        }

        public Builder<T> order(Order order) {
            this.order = order;
            return this;
        }

        public EventListenerRegistration<T> build() {
            if (plugin == null || listener == null) throw new IllegalStateException("a registration needs its plug-in and its listener");
            return new EventListenerRegistration<>(this);
        }
    }
}
