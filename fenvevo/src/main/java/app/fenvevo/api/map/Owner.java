package app.fenvevo.api.map;

import java.lang.ref.WeakReference;

/**
 * The plugin responsible for a batch of markers, identified by its class loader.
 *
 * <p>The loader is held weakly, so an owner never keeps an unloaded plugin's classes alive. Once
 * the loader has been collected the owner counts as vanished and its layers go.
 */
final class Owner {

  /** Owner of everything not added by a plugin; it never disappears on its own. */
  static final Owner PERSISTED = new Owner(null, "fenvevo:persisted");

  private final WeakReference<ClassLoader> loader;
  private final String name;

  private Owner(ClassLoader loader, String name) {
    // PERSISTED alone has no loader, so it never vanishes, never matches is(), and under sameAs
    // equals only itself.
    this.loader = loader == null ? null : new WeakReference<>(loader);
    this.name = name;
  }

  /** The owner of {@code caller}: its class loader, or the loader it is. */
  static Owner of(Object caller) {
    if (caller == null) return PERSISTED;
    final ClassLoader loader =
        caller instanceof ClassLoader ? (ClassLoader) caller : caller.getClass().getClassLoader();
    if (loader == null) return PERSISTED; // core classes / bootstrap
    // Each call builds a fresh Owner, so compare owners with sameAs, not ==.
    return new Owner(loader, describe(loader));
  }

  /** Whether this owner is {@code loader}. {@link #PERSISTED} matches nothing. */
  boolean is(ClassLoader loader) {
    return this.loader != null && this.loader.get() == loader;
  }

  /** Whether both owners are the same still-reachable plugin. */
  boolean sameAs(Owner other) {
    if (this == other) return true;
    if (loader == null || other.loader == null) return false;
    final ClassLoader mine = loader.get();
    // A collected loader matches nothing, so two distinct owners of a vanished plugin are not the
    // same.
    return mine != null && mine == other.loader.get();
  }

  /** Whether this owner's class loader has since been collected. Only an owner that had one can vanish. */
  boolean vanished() { return loader != null && loader.get() == null; }

  /** A human-readable label for this owner. */
  String name() { return name; }

  /** Best-effort: {@code toString()} may fail, and a name is never worth throwing for. */
  private static String describe(ClassLoader loader) {
    try {
      final String text = String.valueOf(loader);
      // Names are cut to 96 characters.
      return text.length() > 96 ? text.substring(0, 96) : text;
    } catch (Throwable t) {
      return "a plugin";
    }
  }
}
