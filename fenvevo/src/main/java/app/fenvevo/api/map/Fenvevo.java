package app.fenvevo.api.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plugin-safe entry point. Reference this class -- never the runtime's
 * concrete internals.
 *
 * <pre>
 * Fenvevo.ready(map -> {
 *     Layer l = map.layer("core:poi");
 *     Point p = l.point("crypt");
 * });
 * </pre>
 *
 * <p>{@link #ready} holds the callback: if the runtime is up it runs now, and
 * every time a runtime attaches it runs again.
 */
public final class Fenvevo {

    private static final Model MODEL = new Model();

    /** A waiting callback and the owner that registered it. */
    private final static class Registration {
        final MapReady callback;
        final Owner owner;

        Registration(MapReady callback, Owner owner) {
            this.callback = callback;
            this.owner = owner;
        }
    }

    /** Registered callbacks, run whenever a runtime attaches. */
    private static final List<Registration> CALLBACKS = new ArrayList<>();

    /**
     * Guards CALLBACKS and runtimeVersion together, so "attached" and the callback list are read
     * consistently.
     */
    private static final Object LOCK = new Object();

    /** The attached runtime's version; empty when none is attached. */
    private static String runtimeVersion = "";

    private Fenvevo() {}

    /**
     * Registers a callback. If a runtime is attached it runs immediately,
     * otherwise when one attaches. Callbacks whose owner has vanished are
     * dropped on the next registration or attach.
     */
    public static void ready(MapReady callback) {
        if (callback == null) return;
        // Records which owner registered the callback, so forget() and sweep() can drop it later.
        Registration registration = new Registration(callback, Owner.of(callback));
        boolean fireNow;
        synchronized (LOCK) {
            sweep();
            CALLBACKS.add(registration);
            // Decided under the lock, but the callback runs after release, so arbitrary plugin
            // code never holds LOCK.
            fireNow = !runtimeVersion.isEmpty();
        }
        if (fireNow) fire(registration);
    }

    /**
     * Removes a registered callback. True if it was present.
     */
    public static boolean unregister(MapReady callback) {
        if (callback == null) return false;
        synchronized (LOCK) {
            Iterator<Registration> it = CALLBACKS.iterator();
            while (it.hasNext()) {
                Registration registration = it.next();
                // Matches by identity, not equals(), and removes only the first match; a callback
                // registered twice stays once.
                if (registration.callback == callback) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    public static FenvevoMap map() {
        return MODEL;
    }

    /** Whether a runtime is attached. */
    public static boolean running() {
        synchronized (LOCK) {
            return !runtimeVersion.isEmpty();
        }
    }

    /**
     * Drops every callback a given classloader registered, and everything the
     * model holds for that owner.
     */
    public static void forget(ClassLoader owner) {
        if (owner == null) return;
        synchronized (LOCK) {
            Iterator<Registration> it = CALLBACKS.iterator();
            while (it.hasNext()) if (it.next().owner.is(owner)) it.remove();
        }
        // Runs outside LOCK; the model's own state is cleared separately from the callback list.
        MODEL.forget(Owner.of(owner));
    }

    /** Caller holds the LOCK. */
    private static void sweep() {
        Iterator<Registration> it = CALLBACKS.iterator();
        while (it.hasNext()) {
            if (it.next().owner.vanished()) it.remove();
        }
    }

    /**
     * Attaches a runtime to the model, then runs every registered callback.
     */
    @Deprecated
    public static void attachRuntime(String version, MapWatcher watcher) {
        List<Registration> pending;
        synchronized (LOCK) {
            // A null or empty version becomes "unknown", since an empty string is reserved for "no
            // runtime attached".
            runtimeVersion = version == null || version.isEmpty() ? "unknown" : version;
            MODEL.watch(watcher);
            sweep();
            // Callbacks run on a copy, so a callback that calls ready() or unregister() does not
            // change the list mid-loop.
            pending = new ArrayList<>(CALLBACKS);
        }
        for (Registration registration : pending) fire(registration);
    }

    /** Detaches the runtime from the model. */
    @Deprecated
    public static void detachRuntime() {
        synchronized (LOCK) {
            // Callbacks are kept, so they run again when the next runtime attaches.
            runtimeVersion = "";
            MODEL.watch(null);
        }
    }

    /**
     * @return The attached runtime's version, or empty when none is attached.
     */
    static String runtimeVersion() {
        synchronized (LOCK) {
            return runtimeVersion;
        }
    }

    /** Runs a callback as its owner; anything it throws is reported through the model. */
    private static void fire(Registration registration) {
        // Restores the previous owner afterwards, so a callback that registers and fires another
        // one gets its own owner back.
        Owner previous = MODEL.enter(registration.owner);
        try {
            registration.callback.onReady(MODEL);
        } catch (Throwable thrown) {
            MODEL.report("a plugin's Fenvevo.ready callback threw", thrown);
        } finally {
            MODEL.leave(previous);
        }
    }
}
