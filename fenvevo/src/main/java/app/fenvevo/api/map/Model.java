package app.fenvevo.api.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server-side map: a set of named layers, each an ordered collection of markers keyed by id.
 *
 * <p>Thread model: a single monitor guards every mutation and every read, so any thread may add,
 * change, or remove. Lists and arrays the API hands out are copies, so a caller can never corrupt
 * live state. The change counter ({@link #revision}) is volatile and readable without the lock.
 *
 * <p>Limits — {@link #MAX_LAYERS}, {@link #MAX_MARKERS}, {@link #MAX_VERTICES} — bound what all
 * layers together may hold. Rejections and shortenings are reported through the {@link MapWatcher}.
 */
final class Model implements FenvevoMap {

  /** Hard cap on markers, summed across all layers. */
  static final int MAX_MARKERS = 200_000;
  /** Hard cap on layers. */
  static final int MAX_LAYERS = 256;
  /** Longest shape (polygon/polyline) a marker keeps; longer ones are cut, not discarded. */
  static final int MAX_VERTICES = 4_096;

  /**
   * Private, so no outside code can hold it; every layer and marker handle synchronizes on this
   * same object.
   */
  private final Object lock = new Object();

  /** layer id -> layer, in insertion order; {@link #layers()} sorts a copy. */
  private final Map<String, LayerImpl> layers = new LinkedHashMap<>();

  /** Which plugin owns the calls currently being made on this thread. */
  private final ThreadLocal<Owner> scope = new ThreadLocal<>();

  private volatile MapWatcher watcher;
  private volatile long revision;

  /** Markers held across every layer, maintained on add/remove rather than recounted. */
  private int markers;
  /** Set once the marker limit has been reported; it is reported only once. */
  private boolean warnedAboutMarkers;

  @Override
  public Layer layer(String id) {
    // The id passes through Text.id before the lock is taken, and that result is the stored key.
    final String key = Text.id(id);
    final Owner owner = currentOwner();
    final LayerImpl layer;
    synchronized (lock) {
      // Sweeping first means an id held by a vanished owner's layer is created afresh for this
      // caller rather than handed back dead.
      sweep();
      final LayerImpl existing = layers.get(key);
      if (existing != null) return existing;

      if (layers.size() >= MAX_LAYERS) {
        // At the cap the handle is never stored, so it counts against nothing and sweep never sees
        // it.
        report("a plugin asked for more than " + MAX_LAYERS + " layers; '" + key
            + "' was not added", null);
        // A handle that is born dead: acceptable to hold, never able to change anything.
        return new LayerImpl(this, key, owner, true);
      }
      layer = new LayerImpl(this, key, owner, false);
      layers.put(key, layer);
    }
    // The watcher is told only after the lock is released; returning an existing layer is not a
    // change.
    changed();
    return layer;
  }

  @Override
  public List<Layer> layers() {
    final List<Layer> out;
    synchronized (lock) {
      sweep();
      out = new ArrayList<>(layers.values());
    }
    // Sorting runs outside the lock, and each comparison reads priority under the lock on its own.
    Collections.sort(out, LAYER_ORDER);
    return Collections.unmodifiableList(out);
  }

  @Override
  public PlayerVisibility playerVisibility() {
    // The owner is fixed now, from this thread's current scope, not at each later call.
    return new PlayerVisibilityImpl(currentOwner());
  }

  @Override public String version() {
    final String version = Fenvevo.runtimeVersion();
    return version.isEmpty() ? "unknown" : version;
  }

  /** A counter that moves whenever anything visible moves. */
  long revision() { return revision; }

  /** Installs the watcher that is told about changes and problems. */
  void watch(MapWatcher watcher) { this.watcher = watcher; }

  /** Forward an event to the server's diagnostics. A watcher must never be able to break us. */
  void report(String message, Throwable cause) {
    // Read once, so the null check and the call see the same watcher even if watch() runs
    // meanwhile.
    final MapWatcher watcher = this.watcher;
    if (watcher == null) return;
    try { watcher.mapProblem(message, cause); } catch (Throwable ignored) { /* diagnostics only */ }
  }

  /** Drop every layer that belongs to {@code owner}, along with its player hide requests. */
  void forget(Owner owner) {
    boolean dropped = false;
    synchronized (lock) {
      final Iterator<Map.Entry<String, LayerImpl>> it = layers.entrySet().iterator();
      while (it.hasNext()) {
        final LayerImpl layer = it.next().getValue();
        if (!layer.owner.sameAs(owner)) continue;
        // Read the size before discard, which empties the layer; the other order would leave the
        // counter too high.
        markers -= layer.size();
        layer.discard();
        it.remove();
        dropped = true;
      }
    }
    if (dropped) changed();
    // Hide requests are dropped whether or not the owner had any layers.
    Vanished.forget(owner);
  }

  // ---- plugin scoping ---------------------------------------------------------------

  /**
   * Everything added on this thread from now until {@link #leave(Owner)} belongs to
   * {@code owner}. Returns the previous owner, which the caller hands back to {@link #leave(Owner)}.
   */
  Owner enter(Owner owner) {
    final Owner previous = scope.get();
    // Nesting works because the caller keeps the previous owner and passes it back to leave().
    scope.set(owner);
    return previous;
  }

  void leave(Owner previous) {
    // Removing rather than storing null leaves no entry behind on the thread.
    if (previous == null) scope.remove();
    else scope.set(previous);
  }

  private Owner currentOwner() {
    final Owner owner = scope.get();
    // Calls made outside enter/leave belong to PERSISTED, which never vanishes, so sweep never
    // drops them.
    return owner == null ? Owner.PERSISTED : owner;
  }

  // ---- internals shared with the handles --------------------------------------------

  /** Something visible moved: bump the revision and tell the watcher. */
  void changed() {
    // revision++ is not atomic; the lock keeps two concurrent bumps from losing one, and volatile
    // lets revision() read without it.
    synchronized (lock) { revision++; }
    // Every caller but sweep calls changed() after leaving its synchronized block, so the watcher
    // runs without the model lock held; sweep's callers hold it.
    final MapWatcher watcher = this.watcher;
    if (watcher == null) return;
    try { watcher.mapChanged(); } catch (Throwable ignored) { /* a watcher must never hurt us */ }
  }

  /**
   * Drop every layer whose owning plugin's class loader can no longer be reached.
   * Callers hold the lock.
   */
  private void sweep() {
    if (layers.isEmpty()) return;
    boolean dropped = false;
    final Iterator<Map.Entry<String, LayerImpl>> it = layers.entrySet().iterator();
    while (it.hasNext()) {
      final LayerImpl layer = it.next().getValue();
      if (!layer.owner.vanished()) continue;
      // As in forget, the size is read before discard empties the layer.
      markers -= layer.size();
      layer.discard();
      it.remove();
      dropped = true;
    }
    // As in forget, dropped layers are a change.
    if (dropped) changed();
  }

  /** May a marker be added, given the global ceiling? Callers hold the lock. */
  private boolean roomForAMarker() {
    if (markers < MAX_MARKERS) {
      // The check and the claim happen together under the lock, so the slot is taken before
      // another thread can see it free; the caller must then store the marker.
      markers++;
      return true;
    }
    // The flag is never reset, so the limit is reported once per model even if markers fall below
    // it and climb back.
    if (!warnedAboutMarkers) {
      warnedAboutMarkers = true;
      report("this server has reached Fenvevo's " + MAX_MARKERS
          + " marker limit; further markers are not drawn", null);
    }
    return false;
  }

  private static final Comparator<Layer> LAYER_ORDER = new Comparator<Layer>() {
    @Override public int compare(Layer a, Layer b) {
      final int byPriority = Integer.compare(a.priority(), b.priority());
      // Lower priority sorts first; equal priorities fall back to id order, so the listing is
      // deterministic.
      return byPriority != 0 ? byPriority : a.id().compareTo(b.id());
    }
  };

  /** What kind of shape a marker is. */
  enum Kind { POINT, AREA, LINE, CIRCLE }

  // =================================================================================
  // Layers
  // =================================================================================

  static final class LayerImpl implements Layer {
    private final Model model;
    private final String id;
    /** The plugin that created this layer. */
    final Owner owner;
    /**
     * Markers in insertion order. While gone is true this map is always empty: discard clears it,
     * and upsert never stores into a gone layer.
     */
    private final Map<String, MarkerImpl> byId = new LinkedHashMap<>();

    private String label;
    private int priority;
    private boolean gone;

    LayerImpl(Model model, String id, Owner owner, boolean gone) {
      this.model = model;
      this.id = id;
      this.owner = owner;
      // The label starts as the id.
      this.label = id;
      this.gone = gone; // a handle birthed over a full registry is dead from the start
    }

    @Override public String id() { return id; }

    @Override public Layer label(String label) {
      final String next = Text.label(label);
      synchronized (model.lock) {
        // An unchanged value or a dead layer returns without moving the revision.
        if (gone || next.equals(this.label)) return this;
        this.label = next;
      }
      model.changed();
      return this;
    }

    @Override public String label() {
      synchronized (model.lock) { return label; }
    }

    @Override public Layer priority(int priority) {
      synchronized (model.lock) {
        if (gone || this.priority == priority) return this;
        this.priority = priority;
      }
      model.changed();
      return this;
    }

    @Override public int priority() {
      synchronized (model.lock) { return priority; }
    }

    @Override public Point point(String id) { return upsert(id, Kind.POINT); }

    @Override public Area area(String id) { return upsert(id, Kind.AREA); }

    @Override public Line line(String id) { return upsert(id, Kind.LINE); }

    @Override public Circle circle(String id) { return upsert(id, Kind.CIRCLE); }

    @Override public List<Point> points() { return collect(Kind.POINT); }

    @Override public List<Area> areas() { return collect(Kind.AREA); }

    @Override public List<Line> lines() { return collect(Kind.LINE); }

    @Override public List<Circle> circles() { return collect(Kind.CIRCLE); }

    /** Every marker, of every kind, as a copy. */
    List<MarkerImpl> all() {
      synchronized (model.lock) {
        return new ArrayList<>(byId.values());
      }
    }

    @Override public Layer remove(String id) {
      final String key = Text.id(id);
      synchronized (model.lock) {
        // No gone check is needed: a gone layer holds no markers, so the lookup misses.
        final MarkerImpl removed = byId.remove(key);
        if (removed == null) return this;
        // Handles a caller still holds become inert.
        removed.gone = true;
        model.markers--;
      }
      model.changed();
      return this;
    }

    @Override public Layer retain(Collection<String> keep) {
      final Set<String> kept = new HashSet<>();
      // Kept ids go through Text.id so they match stored keys; a null collection keeps nothing and
      // empties the layer.
      if (keep != null) for (String id : keep) kept.add(Text.id(id));
      int dropped = 0;
      synchronized (model.lock) {
        if (gone) return this;
        final Iterator<Map.Entry<String, MarkerImpl>> it = byId.entrySet().iterator();
        while (it.hasNext()) {
          final Map.Entry<String, MarkerImpl> entry = it.next();
          if (kept.contains(entry.getKey())) continue;
          entry.getValue().gone = true;
          it.remove();
          dropped++;
        }
        model.markers -= dropped;
      }
      // Only a real removal counts as a change.
      if (dropped > 0) model.changed();
      return this;
    }

    @Override public Layer clear() {
      synchronized (model.lock) {
        // Clearing keeps the layer registered and usable; only its markers die.
        if (byId.isEmpty()) return this;
        model.markers -= byId.size();
        discardMarkers();
      }
      model.changed();
      return this;
    }

    @Override public void remove() {
      synchronized (model.lock) {
        if (gone) return;
        // The size is read before discard empties the map.
        model.markers -= byId.size();
        model.layers.remove(id);
        discard();
      }
      model.changed();
    }

    @Override public boolean removed() {
      synchronized (model.lock) { return gone; }
    }

    /** Mark this layer and everything in it dead. Callers hold the model lock. */
    void discard() {
      gone = true;
      discardMarkers();
    }

    private void discardMarkers() {
      for (MarkerImpl marker : byId.values()) marker.gone = true;
      byId.clear();
    }

    int size() { return byId.size(); }

    @SuppressWarnings("unchecked")
    private <T> List<T> collect(Kind kind) {
      final List<T> out = new ArrayList<>();
      synchronized (model.lock) {
        for (MarkerImpl marker : byId.values()) {
          // The cast holds because MarkerImpl implements Point, Area, Line and Circle.
          if (marker.kind == kind) out.add((T) marker);
        }
      }
      return Collections.unmodifiableList(out);
    }

    private MarkerImpl upsert(String rawId, Kind kind) {
      final String key = Text.id(rawId);
      final MarkerImpl marker;
      synchronized (model.lock) {
        final MarkerImpl existing = byId.get(key);
        // Asking again for an id of the same kind returns the live handle and is no change.
        if (existing != null && existing.kind == kind) return existing;

        if (existing != null) { // same id, different shape: replace, not mutate
          // Freeing the old slot before asking for room means a kind change at the marker limit
          // still fits.
          existing.gone = true;
          byId.remove(key);
          model.markers--;
        }
        // A gone layer or a full model yields a handle that is never stored; every setter on it
        // returns without effect.
        if (gone || !model.roomForAMarker()) return new MarkerImpl(model, this, key, kind, true);
        marker = new MarkerImpl(model, this, key, kind, false);
        byId.put(key, marker);
      }
      model.changed();
      return marker;
    }
  }

  // =================================================================================
  // Markers — every kind in one place, because they differ in data, not in behaviour
  // =================================================================================

  static final class MarkerImpl implements Point, Area, Line, Circle {
    /**
     * Shared by every marker with no shape; readers always get clones, never this instance.
     */
    private static final double[] NO_COORDINATES = new double[0];

    private final Model model;
    private final LayerImpl layer;
    private final String id;
    final Kind kind;

    /** Set once the marker has been removed, or when it was never stored. */
    boolean gone;

    private String world = "";
    private String label;
    private String detail = "";
    private String icon = "";
    private String color = "";
    private String stroke = "";
    private int strokeWidth = 2;
    private String fill = "";

    /** Position (points) or centre (circles). */
    private double x, y, z;
    /** Whether this marker carries a height. */
    private boolean height;
    /** Height range, set through {@link #height(double, double)}. */
    private double minY, maxY;
    /** Circle extent. A single radius leaves these equal. */
    private double radiusX, radiusZ;
    /** Shape corners; ys stays empty when no heights were given. */
    private double[] xs = NO_COORDINATES, ys = NO_COORDINATES, zs = NO_COORDINATES;

    /**
     * The label starts as the id. A handle created with gone set is never in its layer.
     */
    MarkerImpl(Model model, LayerImpl layer, String id, Kind kind, boolean gone) {
      this.model = model;
      this.layer = layer;
      this.id = id;
      this.kind = kind;
      this.label = id;
      this.gone = gone;
    }

    @Override public String id() { return id; }
    @Override public Layer layer() { return layer; }

    @Override public String world() {
      synchronized (model.lock) { return world; }
    }

    @Override public String label() {
      synchronized (model.lock) { return label; }
    }

    @Override public String detail() {
      synchronized (model.lock) { return detail; }
    }

    @Override public String icon() {
      synchronized (model.lock) { return icon; }
    }

    @Override public String color() {
      synchronized (model.lock) { return color; }
    }

    @Override public String stroke() {
      synchronized (model.lock) { return stroke; }
    }

    @Override public int strokeWidth() {
      synchronized (model.lock) { return strokeWidth; }
    }

    @Override public String fill() {
      synchronized (model.lock) { return fill; }
    }

    @Override public double x() {
      synchronized (model.lock) { return x; }
    }

    @Override public double y() {
      synchronized (model.lock) { return y; }
    }

    @Override public double z() {
      synchronized (model.lock) { return z; }
    }

    @Override public boolean hasHeight() {
      synchronized (model.lock) { return height; }
    }

    @Override public double minY() {
      synchronized (model.lock) { return minY; }
    }

    @Override public double maxY() {
      synchronized (model.lock) { return maxY; }
    }

    @Override public double radiusX() {
      synchronized (model.lock) { return radiusX; }
    }

    @Override public double radiusZ() {
      synchronized (model.lock) { return radiusZ; }
    }

    @Override public double[] xs() {
      // A copy, so a caller cannot edit the stored shape.
      synchronized (model.lock) { return xs.clone(); }
    }

    @Override public double[] ys() {
      synchronized (model.lock) { return ys.clone(); }
    }

    @Override public double[] zs() {
      synchronized (model.lock) { return zs.clone(); }
    }

    @Override public boolean removed() {
      synchronized (model.lock) { return gone; }
    }

    @Override public void remove() {
      synchronized (model.lock) {
        if (gone) return;
        gone = true;
        // The counter drops only if an entry was actually taken out.
        if (layer.byId.remove(id) != null) model.markers--;
      }
      model.changed();
    }

    @Override public MarkerImpl world(String world) {
      final String next = Text.world(world);
      synchronized (model.lock) {
        if (gone || next.equals(this.world)) return this;
        this.world = next;
      }
      model.changed();
      return this;
    }

    @Override public MarkerImpl label(String label) {
      final String next = Text.label(label);
      synchronized (model.lock) {
        if (gone || next.equals(this.label)) return this;
        this.label = next;
      }
      model.changed();
      return this;
    }

    @Override public MarkerImpl detail(String detail) {
      final String next = Text.detail(detail);
      synchronized (model.lock) {
        if (gone || next.equals(this.detail)) return this;
        this.detail = next;
      }
      model.changed();
      return this;
    }

    @Override public MarkerImpl at(double x, double z) {
      return place(x, 0, z, false);
    }

    @Override public MarkerImpl at(double x, double y, double z) {
      return place(x, y, z, true);
    }

    @Override public MarkerImpl center(double x, double z) {
      return place(x, 0, z, false);
    }

    @Override public MarkerImpl center(double x, double y, double z) {
      return place(x, y, z, true);
    }

    @Override public MarkerImpl icon(String icon) {
      final String next = Text.icon(icon);
      synchronized (model.lock) {
        if (gone || next.equals(this.icon)) return this;
        this.icon = next;
      }
      model.changed();
      return this;
    }

    @Override public MarkerImpl color(String color) {
      final String next = Text.color(color);
      if (next == null) return this; // a colour that does not parse leaves the current one
      synchronized (model.lock) {
        if (gone || next.equals(this.color)) return this;
        this.color = next;
      }
      model.changed();
      return this;
    }

    @Override public MarkerImpl stroke(String stroke, int widthPx) {
      final String nextStroke = Text.color(stroke); // null: change the width, keep the colour
      final int nextWidth = Text.width(widthPx);
      synchronized (model.lock) {
        if (gone) return this;
        final boolean colorSame = nextStroke == null || nextStroke.equals(this.stroke);
        if (colorSame && nextWidth == this.strokeWidth) return this;
        if (nextStroke != null) this.stroke = nextStroke;
        this.strokeWidth = nextWidth;
      }
      model.changed();
      return this;
    }

    @Override public MarkerImpl fill(String fill) {
      final String next = Text.color(fill);
      // An unreadable fill leaves the current one, as with color.
      if (next == null) return this;
      synchronized (model.lock) {
        if (gone || next.equals(this.fill)) return this;
        this.fill = next;
      }
      model.changed();
      return this;
    }

    @Override public MarkerImpl height() {
      synchronized (model.lock) {
        if (gone || !height) return this;
        height = false;
        minY = 0;
        maxY = 0;
      }
      model.changed();
      return this;
    }

    @Override public MarkerImpl height(double minY, double maxY) {
      // Arguments may come in either order; the smaller becomes minY, so height(80, 10) gives minY
      // from 10 and maxY from 80.
      final double lo = Text.coordinate(Math.min(minY, maxY));
      final double hi = Text.coordinate(Math.max(minY, maxY));
      synchronized (model.lock) {
        // Setting the same range again while a height is present is not a change.
        if (gone || (height && lo == this.minY && hi == this.maxY)) return this;
        this.minY = lo;
        this.maxY = hi;
        this.height = true;
      }
      model.changed();
      return this;
    }

    @Override public MarkerImpl radius(double blocks) {
      return radius(blocks, blocks);
    }

    @Override public MarkerImpl radius(double rx, double rz) {
      // Negative radii count by magnitude: radius(-5, 3) becomes 5 by 3.
      final double nextX = Math.abs(Text.coordinate(rx));
      final double nextZ = Math.abs(Text.coordinate(rz));
      synchronized (model.lock) {
        if (gone || (nextX == radiusX && nextZ == radiusZ)) return this;
        radiusX = nextX;
        radiusZ = nextZ;
      }
      model.changed();
      return this;
    }

    @Override public MarkerImpl points(double[] xs, double[] zs) {
      return vertices(xs, null, zs, false);
    }

    @Override public MarkerImpl points(double[] xs, double[] ys, double[] zs) {
      // Heights are used only when ys is given.
      return vertices(xs, ys, zs, ys != null);
    }

    /** Moves the marker; an unchanged position is not a change. */
    private MarkerImpl place(double x, double y, double z, boolean withHeight) {
      final double nextX = Text.coordinate(x);
      final double nextY = Text.coordinate(y);
      final double nextZ = Text.coordinate(z);
      synchronized (model.lock) {
        // Without a height, y is ignored in the comparison and stored as 0; switching between the
        // two- and three-argument forms is always a change, as with at(1, 2) after at(1, 64, 2).
        if (gone || (nextX == this.x && nextZ == this.z
            && withHeight == this.height && (!withHeight || nextY == this.y))) return this;
        this.x = nextX;
        this.z = nextZ;
        this.y = withHeight ? nextY : 0;
        this.height = withHeight;
      }
      model.changed();
      return this;
    }

    /**
     * Coordinates are copied in: a plugin reusing its own arrays must not be able to rewrite a
     * marker after the fact.
     */
    private MarkerImpl vertices(double[] xs, double[] ys, double[] zs, boolean withHeight) {
      // The shortest array sets the corner count, and a null array counts as empty: xs of 10 and
      // zs of 8 give 8 corners, and ys of 5 with heights gives 5.
      final int available = Math.min(length(xs), length(zs));
      final int count = withHeight ? Math.min(available, length(ys)) : available;
      final int kept;
      if (count > MAX_VERTICES) {
        kept = MAX_VERTICES;
        // The report is made without the lock held, and even for a marker that is gone.
        model.report("a shape with more than " + MAX_VERTICES + " corners was shortened; '"
            + id + "' in layer '" + layer.id() + "'", null);
      } else {
        kept = count;
      }
      // The copies are built before the lock is taken, so converting a long shape does not hold
      // other threads out.
      final double[] nextX = new double[kept];
      final double[] nextZ = new double[kept];
      final double[] nextY = withHeight ? new double[kept] : NO_COORDINATES;
      for (int i = 0; i < kept; i++) {
        nextX[i] = Text.coordinate(xs[i]);
        nextZ[i] = Text.coordinate(zs[i]);
        if (withHeight) nextY[i] = Text.coordinate(ys[i]);
      }
      synchronized (model.lock) {
        // A marker that died meanwhile throws the prepared arrays away.
        if (gone) return this;
        this.xs = nextX;
        this.ys = nextY;
        this.zs = nextZ;
        // A line's heights follow the last shape call, replacing whatever place() set; an area's
        // band is height(min, max)'s alone, so new corners keep it.
        if (kind != Kind.AREA) this.height = withHeight;
      }
      model.changed();
      return this;
    }

    private static int length(double[] values) {
      return values == null ? 0 : values.length;
    }
  }
}
