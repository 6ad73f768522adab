/*
 * Adapts the dynmap MarkerAPI onto a FenvevoMap: each marker set becomes one map layer, and each
 * point marker, area, polyline and circle becomes a point, area, line or circle object on that
 * layer. CompatMarkers keeps id-keyed registries of sets, icons and player sets under one lock,
 * and each CompatSet keeps its own per-kind maps under its own monitor and hands object creation
 * to its layer. Marker objects keep their own copies of coordinates, labels, descriptions and
 * styles so getters answer from memory, and they push each change to the backing map object as it
 * is made. Deleting a marker or a set removes the map object first and then unregisters it from
 * its parent. Icons and player sets are bookkeeping only; any image stream passed in is closed and
 * dropped.
 */
package app.fenvevo.compat.dynmap;

import app.fenvevo.api.map.Area;
import app.fenvevo.api.map.Circle;
import app.fenvevo.api.map.Layer;
import app.fenvevo.api.map.Line;
import app.fenvevo.api.map.FenvevoMap;
import app.fenvevo.api.map.Point;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.CircleMarker;
import org.dynmap.markers.EnterExitMarker;
import org.dynmap.markers.GenericMarker;
import org.dynmap.markers.Marker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;
import org.dynmap.markers.PlayerSet;
import org.dynmap.markers.PolyLineMarker;

/**
 * The MarkerAPI handed to dynmap-style callers. Every registry read and write runs under lock, and
 * each create method returns the already registered object for a known id instead of replacing it.
 */
public final class CompatMarkers implements MarkerAPI {

    /**
     * Source of the layers that back marker sets; it is consulted only when a new set id is
     * created.
     */
    private final FenvevoMap map;
    /**
     * Guards the three registries below. Sets synchronize on themselves instead, and clear() and
     * deleteMarkerSet() make their map calls after releasing the lock they held.
     */
    private final Object lock = new Object();
    /**
     * Insertion order is kept, so getMarkerSets() lists sets in creation order, starting with the
     * "markers" set made by the constructor.
     */
    private final Map<String, CompatSet> sets = new LinkedHashMap<>();
    /**
     * Holds the built-in icons first, in BUILT_IN order, followed by any icons created later.
     */
    private final Map<String, CompatIcon> icons = new LinkedHashMap<>();
    /**
     * Player sets are only stored and queried here; nothing in this adapter applies them to
     * markers.
     */
    private final Map<String, CompatPlayerSet> playerSets = new LinkedHashMap<>();

    /** The classic dynmap built-in marker art, so getMarkerIcon("house") answers even
     *  though position markers are plain points here. */
    private static final String[] BUILT_IN = {
            "default", "sign", "world", "blueicon", "redicon", "greenicon",
            "orangeicon", "yellowicon", "purpleicon", "pinkicon", "king", "tower",
            "house", "building", "bighouse", "hut", "camp", "temple", "church",
            "warning", "caution", "portal", "anchor", "factory", "shop", "tree",
            "pine", "bed", "star", "goldstar", "diamond", "ruby", "pirate",
            "sword", "hammer", "minecart", "pirateflag", "greenflag", "redflag",
            "orangeflag", "yellowflag", "blueflag", "purpleflag", "pinkflag"
    };

    /**
     * Icons must be registered before createMarkerSet runs, because the CompatSet constructor
     * looks up the "default" icon and would otherwise get null as its default icon.
     */
    public CompatMarkers(FenvevoMap map) {
        this.map = map;
        for (String id : BUILT_IN) {
            // Built-in icons are made with no owner, so their deleteIcon() does nothing and they
            // stay registered.
            icons.put(id, new CompatIcon(id, id, true));
        }
        // dynmap always has its default marker set; plugins create their own on top.
        createMarkerSet("markers", "Markers", null, true);
    }

    @Override public Set<MarkerSet> getMarkerSets() {
        // Returns a copy taken under the lock, so callers can iterate while other threads create
        // or delete sets.
        synchronized (lock) { return new LinkedHashSet<MarkerSet>(sets.values()); }
    }

    @Override public MarkerSet getMarkerSet(String id) {
        synchronized (lock) { return sets.get(id); }
    }

    @Override
    public MarkerSet createMarkerSet(String id, String lbl, Set<MarkerIcon> iconlimit, boolean persistent) {
        if (id == null) return null;
        synchronized (lock) {
            CompatSet existing = sets.get(id);
            if (existing != null) return existing;
            // A layer is obtained and labelled only for ids not yet registered.
            Layer layer = map.layer(id);
            layer.label(lbl == null ? id : lbl);
            CompatSet created = new CompatSet(this, id, layer);
            sets.put(id, created);
            return created;
        }
    }

    @Override public Set<MarkerIcon> getMarkerIcons() {
        synchronized (lock) { return new LinkedHashSet<MarkerIcon>(icons.values()); }
    }

    @Override public MarkerIcon getMarkerIcon(String id) {
        synchronized (lock) { return icons.get(id); }
    }

    @Override
    public MarkerIcon createMarkerIcon(String id, String label, InputStream marker_png) {
        if (id == null) return null;
        // The uploaded PNG is discarded; only the id and label are kept.
        if (marker_png != null) { try { marker_png.close(); } catch (Exception ignored) { } }
        synchronized (lock) {
            CompatIcon existing = icons.get(id);
            if (existing != null) return existing;
            // The owner reference lets deleteIcon() unregister this icon later.
            CompatIcon created = new CompatIcon(this, id, label == null ? id : label, false);
            icons.put(id, created);
            return created;
        }
    }

    @Override public Set<PlayerSet> getPlayerSets() {
        synchronized (lock) { return new LinkedHashSet<PlayerSet>(playerSets.values()); }
    }

    @Override public PlayerSet getPlayerSet(String id) {
        synchronized (lock) { return playerSets.get(id); }
    }

    @Override
    public PlayerSet createPlayerSet(String id, boolean symmetric, Set<String> players, boolean persistent) {
        if (id == null) return null;
        synchronized (lock) {
            CompatPlayerSet existing = playerSets.get(id);
            if (existing != null) return existing;
            CompatPlayerSet created = new CompatPlayerSet(this, id, symmetric, players);
            playerSets.put(id, created);
            return created;
        }
    }

    /**
     * Called by CompatSet.deleteMarkerSet after its layer is removed; removing an id that is not
     * registered changes nothing.
     */
    void forgetSet(String id) { synchronized (lock) { sets.remove(id); } }

    /**
     * Called from CompatIcon.deleteIcon; markers that already hold the icon object keep it.
     */
    void forgetIcon(String id) { synchronized (lock) { icons.remove(id); } }

    /**
     * Called from CompatPlayerSet.deleteSet.
     */
    void forgetPlayerSet(String id) { synchronized (lock) { playerSets.remove(id); } }

    /** Forgets every marker set and removes their layers from the map. */
    public void clear() {
        List<CompatSet> all;
        synchronized (lock) {
            // The sets are snapshotted and the registry emptied under the lock, so layer removal
            // below does not run while the registry lock is held.
            all = new ArrayList<CompatSet>(sets.values());
            sets.clear();
        }
        // The default "markers" set is removed too, so getMarkerSet("markers") returns null until
        // someone creates it again.
        for (CompatSet set : all) { set.layer.remove(); }
    }

    /** Dynmap styles are 0xRRGGBB ints with a separate opacity; Fenvevo takes "#RRGGBB",
     *  with an alpha byte appended when not fully opaque. */
    static String hex(int rgb, double opacity) {
        // Only the low 24 bits are kept, so any value in the top byte of rgb is dropped.
        int rgb6 = rgb & 0xFFFFFF;
        // Opacity is clamped to 0..1. NaN passes both tests, and Math.round(NaN) gives 0, so it
        // ends up as alpha 00.
        double alpha = opacity < 0 ? 0 : opacity > 1 ? 1 : opacity;
        // Worked example: opacity 0.8 gives 204 (cc), so hex(0xFF0000, 0.8) is "#ff0000cc".
        // Opacity 0.35 gives 89.25, rounded to 89 (59), so the result is "#ff000059".
        int aa = (int) Math.round(alpha * 255);
        StringBuilder out = new StringBuilder(9).append('#');
        appendByte(out, (rgb6 >> 16) & 0xFF);
        appendByte(out, (rgb6 >> 8) & 0xFF);
        appendByte(out, rgb6 & 0xFF);
        // Opacity 1 rounds to 255, so a fully opaque colour stays six digits, for example
        // "#ff0000".
        if (aa != 255) { appendByte(out, aa); }
        return out.toString();
    }

    /**
     * Writes exactly two lowercase hex digits, high nibble first, so 5 becomes "05" and 204
     * becomes "cc".
     */
    private static void appendByte(StringBuilder out, int v) {
        out.append(Character.forDigit((v >> 4) & 0xF, 16));
        out.append(Character.forDigit(v & 0xF, 16));
    }

    /** The icon reference handed to Fenvevo: "id/label", or empty for no icon. */
    static String iconName(CompatIcon icon) {
        // A built-in icon gives "house/house". A created icon gives its id and current label, so a
        // relabelled icon changes the reference pushed by later setMarkerIcon calls.
        return icon == null ? "" : icon.getMarkerIconID() + "/" + icon.getMarkerIconLabel();
    }

    // ---------------------------------------------------------------------------------

    /** A marker set backed by one Fenvevo layer. */
    static final class CompatSet implements MarkerSet {

        private final CompatMarkers owner;
        private final String id;
        /**
         * Package-visible so CompatMarkers.clear() can remove the layer directly.
         */
        final Layer layer;
        /**
         * The four kinds have separate maps, so a point marker and an area may share the same id
         * in one set.
         */
        private final Map<String, CompatMarker> markers = new LinkedHashMap<>();
        private final Map<String, CompatArea> areas = new LinkedHashMap<>();
        private final Map<String, CompatLine> lines = new LinkedHashMap<>();
        private final Map<String, CompatCircle> circles = new LinkedHashMap<>();
        /**
         * Set from the owner's "default" icon at construction. createMarker uses it when a new
         * marker gets a null icon.
         */
        private CompatIcon defaultIcon;
        /**
         * One counter is shared by all four kinds, so generated ids run on across kinds. For
         * example, a marker then an area without ids get "marker_0" and "area_1".
         */
        private int nextId;
        /**
         * Set once by deleteMarkerSet. After that, every create method returns null.
         */
        private boolean gone;

        CompatSet(CompatMarkers owner, String id, Layer layer) {
            this.owner = owner;
            this.id = id;
            this.layer = layer;
            this.defaultIcon = (CompatIcon) owner.getMarkerIcon("default");
        }

        /** Markers created without an id get a generated one. */
        private synchronized String idFor(String given, String prefix) {
            // Runs before the create methods check gone, so a call on a deleted set still uses up
            // a number.
            return given != null ? given : prefix + "_" + (nextId++);
        }

        @Override public Set<Marker> getMarkers() {
            // The four getters return copies taken under the set monitor.
            synchronized (this) { return new LinkedHashSet<Marker>(markers.values()); }
        }

        @Override public Set<AreaMarker> getAreaMarkers() {
            synchronized (this) { return new LinkedHashSet<AreaMarker>(areas.values()); }
        }

        @Override public Set<PolyLineMarker> getPolyLineMarkers() {
            synchronized (this) { return new LinkedHashSet<PolyLineMarker>(lines.values()); }
        }

        @Override public Set<CircleMarker> getCircleMarkers() {
            synchronized (this) { return new LinkedHashSet<CircleMarker>(circles.values()); }
        }

        @Override
        public Marker createMarker(String id, String label, String world, double x, double y, double z,
                                   MarkerIcon icon, boolean is_persistent) {
            // Delegates with markup false; markup is ignored by the full overload anyway.
            return createMarker(id, label, false, world, x, y, z, icon, is_persistent);
        }

        @Override
        public Marker createMarker(String id, String label, boolean markup, String world, double x, double y, double z,
                                   MarkerIcon icon, boolean is_persistent) {
            // markup and is_persistent are not used. The id is resolved first, and the map point
            // is made only for a key not already present.
            String key = idFor(id, "marker");
            synchronized (this) {
                if (gone) return null;
                CompatMarker existing = markers.get(key);
                // Updating in place passes the raw icon, and setMarkerIcon ignores null, so a null
                // icon here leaves the previous icon in place.
                if (existing != null) { // an existing id is updated in place
                    existing.setLocation(world, x, y, z);
                    existing.setLabel(label);
                    existing.setMarkerIcon(icon);
                    return existing;
                }
                // The point object is created on the layer before the marker is registered, and
                // all attributes are pushed through the setters below.
                Point point = layer.point(key);
                CompatMarker created = new CompatMarker(this, key, point);
                markers.put(key, created);
                created.setLocation(world, x, y, z);
                created.setLabel(label);
                // Only a new marker falls back to the set's default icon when none is given.
                created.setMarkerIcon(icon != null ? icon : defaultIcon);
                return created;
            }
        }

        @Override public Marker findMarker(String id) {
            synchronized (this) { return markers.get(id); }
        }

        @Override public Marker findMarkerByLabel(String lbl) {
            synchronized (this) {
                // Labels are never null because setLabel stores "" for null, so equals is safe; a
                // null lbl matches nothing. The first match in creation order wins.
                for (CompatMarker marker : markers.values()) { if (marker.getLabel().equals(lbl)) return marker; }
                return null;
            }
        }

        @Override
        public AreaMarker createAreaMarker(String id, String lbl, boolean markup, String world, double[] x, double[] z,
                                           boolean persistent) {
            // markup and persistent are not used. An existing area keeps its line and fill styles,
            // and only its label, world and corners are replaced.
            String key = idFor(id, "area");
            synchronized (this) {
                if (gone) return null;
                CompatArea existing = areas.get(key);
                if (existing != null) {
                    existing.setLabel(lbl);
                    existing.moveTo(world);
                    // Corner arrays of unequal length are cut to the shorter one (see
                    // CompatArea.setCornerLocations).
                    existing.setCornerLocations(x, z);
                    return existing;
                }
                CompatArea created = new CompatArea(this, key, layer.area(key));
                areas.put(key, created);
                created.setLabel(lbl);
                created.moveTo(world);
                created.setCornerLocations(x, z);
                return created;
            }
        }

        @Override public AreaMarker findAreaMarker(String id) {
            synchronized (this) { return areas.get(id); }
        }

        @Override public AreaMarker findAreaMarkerByLabel(String lbl) {
            synchronized (this) {
                // Same first-match-by-creation-order rule as findMarkerByLabel.
                for (CompatArea area : areas.values()) { if (area.getLabel().equals(lbl)) return area; }
                return null;
            }
        }

        @Override
        public PolyLineMarker createPolyLineMarker(String id, String lbl, boolean markup, String world,
                                                   double[] x, double[] y, double[] z, boolean persistent) {
            // A null y array is accepted and gives zero heights (see
            // CompatLine.setCornerLocations).
            String key = idFor(id, "line");
            synchronized (this) {
                if (gone) return null;
                CompatLine existing = lines.get(key);
                if (existing != null) {
                    existing.setLabel(lbl);
                    existing.moveTo(world);
                    existing.setCornerLocations(x, y, z);
                    return existing;
                }
                CompatLine created = new CompatLine(this, key, layer.line(key));
                lines.put(key, created);
                created.setLabel(lbl);
                created.moveTo(world);
                created.setCornerLocations(x, y, z);
                return created;
            }
        }

        @Override public PolyLineMarker findPolyLineMarker(String id) {
            synchronized (this) { return lines.get(id); }
        }

        @Override public PolyLineMarker findPolyLineMarkerByLabel(String lbl) {
            synchronized (this) {
                for (CompatLine line : lines.values()) { if (line.getLabel().equals(lbl)) return line; }
                return null;
            }
        }

        @Override
        public CircleMarker createCircleMarker(String id, String lbl, boolean markup, String world,
                                               double x, double y, double z, double xr, double zr, boolean persistent) {
            // An existing circle keeps its styles; its label, centre and radii are overwritten.
            String key = idFor(id, "circle");
            synchronized (this) {
                if (gone) return null;
                CompatCircle existing = circles.get(key);
                if (existing != null) {
                    existing.setLabel(lbl);
                    existing.setCenter(world, x, y, z);
                    existing.setRadius(xr, zr);
                    return existing;
                }
                CompatCircle created = new CompatCircle(this, key, layer.circle(key));
                circles.put(key, created);
                created.setLabel(lbl);
                created.setCenter(world, x, y, z);
                created.setRadius(xr, zr);
                return created;
            }
        }

        @Override public CircleMarker findCircleMarker(String id) {
            synchronized (this) { return circles.get(id); }
        }

        @Override public CircleMarker findCircleMarkerByLabel(String lbl) {
            synchronized (this) {
                for (CompatCircle circle : circles.values()) { if (circle.getLabel().equals(lbl)) return circle; }
                return null;
            }
        }

        @Override public String getMarkerSetID() { return id; }

        /**
         * The label is read back from the layer rather than kept here.
         */
        @Override public String getMarkerSetLabel() { return layer.label(); }

        /**
         * Matches createMarkerSet: a null label falls back to the set id.
         */
        @Override public void setMarkerSetLabel(String lbl) { layer.label(lbl == null ? id : lbl); }

        /**
         * Persistence flags passed to create methods are not kept, so this reports false.
         */
        @Override public boolean isMarkerSetPersistent() { return false; }

        /** There is no per-set icon restriction in Fenvevo. */
        @Override public Set<MarkerIcon> getAllowedMarkerIcons() { return Collections.emptySet(); }

        /**
         * Allowed-icon changes are ignored, and isAllowedMarkerIcon accepts any icon.
         */
        @Override public void addAllowedMarkerIcon(MarkerIcon icon) { }

        @Override public void removeAllowedMarkerIcon(MarkerIcon icon) { }

        @Override public boolean isAllowedMarkerIcon(MarkerIcon icon) { return true; }

        @Override
        public Set<MarkerIcon> getMarkerIconsInUse() {
            // Only point markers carry icons. The result is an unordered HashSet filled under the
            // set monitor.
            Set<MarkerIcon> used = new HashSet<MarkerIcon>();
            synchronized (this) { for (CompatMarker marker : markers.values()) {
                MarkerIcon icon = marker.getMarkerIcon();
                if (icon != null) used.add(icon);
            } }
            return used;
        }

        @Override
        public void deleteMarkerSet() {
            // The kind maps are cleared without calling deleteMarker on each member, so members
            // keep gone false and their map objects go away only through layer.remove() below. A
            // second call returns at the gone check.
            synchronized (this) {
                if (gone) return;
                gone = true;
                markers.clear();
                areas.clear();
                lines.clear();
                circles.clear();
            }
            // Layer removal and unregistering happen after the set monitor is released.
            layer.remove();
            owner.forgetSet(id);
        }

        /**
         * Hide-by-default, zoom limits and label display are not supported: setters are no-ops and
         * getters report fixed values.
         */
        @Override public void setHideByDefault(boolean hide) { }

        @Override public boolean getHideByDefault() { return false; }

        /**
         * Layer priority is the one set-level display setting passed through to the layer.
         */
        @Override public void setLayerPriority(int prio) { layer.priority(prio); }

        @Override public int getLayerPriority() { return layer.priority(); }

        @Override public int getMinZoom() { return -1; }

        @Override public void setMinZoom(int minzoom) { }

        @Override public int getMaxZoom() { return -1; }

        @Override public void setMaxZoom(int maxzoom) { }

        @Override public void setLabelShow(Boolean show) { }

        @Override public Boolean getLabelShow() { return null; }

        @Override
        public void setDefaultMarkerIcon(MarkerIcon defmark) {
            // Anything that is not a CompatIcon, including null, is ignored and the current
            // default is kept.
            if (defmark instanceof CompatIcon) defaultIcon = (CompatIcon) defmark;
        }

        @Override public MarkerIcon getDefaultMarkerIcon() { return defaultIcon; }

        /** Enter/exit tracking is not supported. */
        @Override
        public void addEnteredMarkers(Set<EnterExitMarker> entered, String worldid, double x, double y, double z) { }

        /** Each kind keeps its own ids, so only this very marker leaves its kind's map. */
        synchronized void forget(CompatBase marker) {
            // Called from deleteMarker after the map object is removed. It runs under the set
            // monitor.
            markers.remove(marker.id, marker);
            areas.remove(marker.id, marker);
            lines.remove(marker.id, marker);
            circles.remove(marker.id, marker);
        }
    }

    /** Everything all marker kinds share. */
    static abstract class CompatBase implements GenericMarker {

        /**
         * The owning set, used for unique ids and unregistering on delete.
         */
        final CompatSet set;
        final String id;
        /**
         * These fields start as "" and the setters turn null into "", so getters never return
         * null.
         */
        String world = "";
        String label = "";
        String description = "";
        /**
         * Makes deleteMarker run its removal only once.
         */
        boolean gone;

        CompatBase(CompatSet set, String id) {
            this.set = set;
            this.id = id;
        }

        /**
         * Part of the unique id, so an area "a1" in set "markers" is "markers:area:a1" and cannot
         * clash with a point marker "a1".
         */
        abstract String kindToken();

        /**
         * The apply hooks push a value already stored in the fields to the backing map object.
         */
        abstract void applyWorld(String worldName);

        abstract void applyLabel(String labelText);

        abstract void removeFromMap();

        @Override public String getUniqueMarkerID() { return set.getMarkerSetID() + ":" + kindToken() + ":" + id; }

        @Override public String getMarkerID() { return id; }

        @Override public MarkerSet getMarkerSet() { return set; }

        @Override public String getWorld() { return world; }

        /**
         * For example, "world/nether" becomes "world_nether".
         */
        @Override public String getNormalizedWorld() { return world.replace('/', '_'); }

        @Override public boolean isPersistentMarker() { return false; }

        @Override public String getLabel() { return label; }

        @Override
        public void setLabel(String lbl) {
            // The stored label and the one pushed to the map are the same string, with null turned
            // into "".
            label = lbl == null ? "" : lbl;
            applyLabel(label);
        }

        @Override
        public void setLabel(String lbl, boolean markup) { setLabel(lbl); }

        @Override public boolean isLabelMarkup() { return false; }

        /**
         * Per-marker zoom limits are not supported; setters do nothing and getters report -1.
         */
        @Override public int getMinZoom() { return -1; }

        @Override public void setMinZoom(int zoom) { }

        @Override public int getMaxZoom() { return -1; }

        @Override public void setMaxZoom(int zoom) { }

        @Override
        public void deleteMarker() {
            // The map object is removed before the set forgets the marker. Repeat calls return
            // here.
            if (gone) return;
            gone = true;
            removeFromMap();
            set.forget(this);
        }

        /**
         * Shared by the create methods, setLocation and setCenter. A null world is stored and
         * pushed as "".
         */
        void moveTo(String worldId) {
            world = worldId == null ? "" : worldId;
            applyWorld(world);
        }
    }

    /** A single-point marker. */
    static final class CompatMarker extends CompatBase implements Marker {

        private final Point point;
        /**
         * Coordinates are kept here so the getters and setMarkerSet do not need to query the map
         * point.
         */
        private double x;
        private double y;
        private double z;
        private CompatIcon icon;

        CompatMarker(CompatSet set, String id, Point point) {
            super(set, id);
            this.point = point;
        }

        @Override String kindToken() { return "marker"; }

        @Override void applyWorld(String world) { point.world(world); }

        @Override void applyLabel(String label) { point.label(label); }

        @Override void removeFromMap() { point.remove(); }

        @Override public double getX() { return x; }

        @Override public double getY() { return y; }

        @Override public double getZ() { return z; }

        @Override
        public void setLocation(String worldid, double nx, double ny, double nz) {
            x = nx;
            y = ny;
            z = nz;
            moveTo(worldid);
            point.at(nx, ny, nz);
        }

        @Override public MarkerIcon getMarkerIcon() { return icon; }

        @Override
        public boolean setMarkerIcon(MarkerIcon next) {
            if (next instanceof CompatIcon) {
                icon = (CompatIcon) next;
                point.icon(iconName(icon));
            }
            return true;
        }

        @Override
        public void setMarkerSet(MarkerSet newset) {
            // Moving to the same set, or to a MarkerSet from elsewhere, is ignored.
            if (!(newset instanceof CompatSet) || newset == set) return;
            // Moving means deleting here and recreating the marker in the target set.
            deleteMarker();
            // The marker is recreated from this object's fields under the same id, so an existing
            // marker with that id in the target is updated in place. If the target set was
            // deleted, createMarker returns null and nothing is recreated. In every case this
            // object stays deleted and callers must use the returned target marker.
            Marker moved = newset.createMarker(id, label, world, x, y, z, icon, true);
            if (moved != null) { moved.setDescription(description); }
        }

        @Override
        public void setDescription(String desc) {
            // The converted text is both stored and sent as the point's detail, so getDescription
            // returns the converted form, not the input.
            description = Html.toText(desc);
            point.detail(description);
        }

        @Override public String getDescription() { return description; }
    }

    /** Shared body for the three shapes that carry line/fill styling. */
    static abstract class CompatStyled extends CompatBase {

        /**
         * These defaults, red at weight 3 with 0.8 line opacity ("#ff0000cc"), are reported by the
         * getters but are not pushed to the map until a style setter runs.
         */
        int lineWeight = 3;
        double lineOpacity = 0.8;
        int lineColor = 0xFF0000;
        double fillOpacity = 0.35;
        int fillColor = 0xFF0000;
        /**
         * Greeting and farewell texts are only stored; nothing here sends them to the map.
         */
        private EnterExitMarker.EnterExitText greeting;
        private EnterExitMarker.EnterExitText farewell;

        CompatStyled(CompatSet set, String id) {
            super(set, id);
        }

        abstract void applyStroke(String colour, int weight);

        abstract void applyFill(String colour);

        public void setLineStyle(int weight, double opacity, int color) {
            // The raw values are stored unclamped, so getLineOpacity can return 1.5 while the map
            // receives a fully opaque colour.
            lineWeight = weight;
            lineOpacity = opacity;
            lineColor = color;
            applyStroke(hex(color, opacity), weight);
        }

        public int getLineWeight() { return lineWeight; }

        public double getLineOpacity() { return lineOpacity; }

        public int getLineColor() { return lineColor; }

        public void setFillStyle(double opacity, int color) {
            // As with line style, the raw opacity is stored and only hex() clamps it.
            fillOpacity = opacity;
            fillColor = color;
            applyFill(hex(color, opacity));
        }

        public double getFillOpacity() { return fillOpacity; }

        public int getFillColor() { return fillColor; }

        /**
         * The boost flag is ignored and reports false.
         */
        public void setBoostFlag(boolean bflag) { }

        public boolean getBoostFlag() { return false; }

        public EnterExitMarker.EnterExitText getGreetingText() { return greeting; }

        public EnterExitMarker.EnterExitText getFarewellText() { return farewell; }

        public void setGreetingText(String title, String subtitle) { greeting = text(title, subtitle); }

        public void setFarewellText(String title, String subtitle) { farewell = text(title, subtitle); }

        /**
         * No hit test is done; every point reports false.
         */
        public boolean testIfPointWithinMarker(String worldid, double x, double y, double z) { return false; }

        private static EnterExitMarker.EnterExitText text(String title, String subtitle) {
            // Both parts null clear the text to null. If only one is given, the other field stays
            // null.
            if (title == null && subtitle == null) return null;
            EnterExitMarker.EnterExitText out = new EnterExitMarker.EnterExitText();
            out.title = title;
            out.subtitle = subtitle;
            return out;
        }
    }

    static final class CompatArea extends CompatStyled implements AreaMarker {

        private final Area area;
        /**
         * Empty arrays, not null, so getCornerCount is 0 before any corners are set.
         */
        private double[] xs = new double[0];
        private double[] zs = new double[0];
        /**
         * Both heights stay 0 until setRangeY is called.
         */
        private double topY;
        private double bottomY;

        CompatArea(CompatSet set, String id, Area area) {
            super(set, id);
            this.area = area;
        }

        @Override String kindToken() { return "area"; }

        @Override public String getAreaMarkerID() { return getMarkerID(); }

        @Override void applyWorld(String world) { area.world(world); }

        @Override void applyLabel(String label) { area.label(label); }

        @Override void applyStroke(String colour, int weight) { area.stroke(colour, weight); }

        @Override void applyFill(String colour) { area.fill(colour); }

        @Override void removeFromMap() { area.remove(); }

        @Override public double getTopY() { return topY; }

        @Override public double getBottomY() { return bottomY; }

        @Override
        public void setRangeY(double ytop, double ybottom) {
            topY = ytop;
            bottomY = ybottom;
            // The map's height call takes bottom first, then top.
            area.height(ybottom, ytop);
        }

        /**
         * Corner methods synchronize on the marker itself. createAreaMarker calls them while
         * holding the set monitor, so the lock order is set first, then marker.
         */
        @Override
        public synchronized int getCornerCount() { return xs.length; }

        @Override
        public synchronized double getCornerX(int n) {
            // Out-of-range indexes return 0 instead of throwing.
            return (n >= 0 && n < xs.length) ? xs[n] : 0;
        }

        @Override
        public synchronized double getCornerZ(int n) {
            return (n >= 0 && n < zs.length) ? zs[n] : 0;
        }

        @Override
        public synchronized void setCornerLocation(int n, double x, double z) {
            if (n < 0) return;
            // Writing past the end grows both arrays, and the gap is padded with 0. For example,
            // with 3 corners, n = 5 gives 6 corners, where 3 and 4 are (0, 0).
            if (n >= xs.length) {
                xs = Arrays.copyOf(xs, n + 1);
                zs = Arrays.copyOf(zs, n + 1);
            }
            xs[n] = x;
            zs[n] = z;
            push();
        }

        @Override
        public synchronized void setCornerLocations(double[] x, double[] z) {
            // A null array counts as length 0, and the shorter length wins. For example, x of
            // length 4 and z of length 3 give 3 corners, and x[3] is dropped.
            int n = Math.min(x == null ? 0 : x.length, z == null ? 0 : z.length);
            xs = new double[n];
            zs = new double[n];
            for (int i = 0; i < n; i++) { xs[i] = x[i]; zs[i] = z[i]; }
            push();
        }

        @Override
        public synchronized void deleteCorner(int n) {
            // Out-of-range indexes are ignored. Otherwise both arrays are rebuilt one shorter,
            // keeping the order of the remaining corners.
            if (n < 0 || n >= xs.length) return;
            double[] nx = new double[xs.length - 1];
            double[] nz = new double[zs.length - 1];
            int j = 0;
            for (int i = 0; i < xs.length; i++) { if (i == n) continue; nx[j] = xs[i]; nz[j] = zs[i]; j++; }
            xs = nx;
            zs = nz;
            push();
        }

        /**
         * Clones are sent because setCornerLocation writes into xs and zs in place, and the map
         * must not see those later writes.
         */
        private void push() { area.points(xs.clone(), zs.clone()); }

        @Override
        public void setDescription(String desc) {
            description = Html.toText(desc);
            area.detail(description);
        }

        @Override public String getDescription() { return description; }

        @Override
        public void setMarkerSet(MarkerSet newset) {
            if (!(newset instanceof CompatSet) || newset == set) return;
            // The corners are copied before deleteMarker. The label, world, description and both
            // styles are read from this object's fields, which deletion leaves intact.
            double[] keptX = xs.clone();
            double[] keptZ = zs.clone();
            deleteMarker();
            // The target's createAreaMarker updates in place if the id already exists there, and
            // returns null if that set was deleted.
            AreaMarker moved = newset.createAreaMarker(id, label, false, world, keptX, keptZ, true);
            if (moved != null) {
                moved.setDescription(description);
                moved.setLineStyle(lineWeight, lineOpacity, lineColor);
                moved.setFillStyle(fillOpacity, fillColor);
            }
        }
    }

    static final class CompatLine extends CompatStyled implements PolyLineMarker {

        private final Line line;
        /**
         * The three arrays are kept the same length by every corner setter.
         */
        private double[] xs = new double[0];
        private double[] ys = new double[0];
        private double[] zs = new double[0];

        CompatLine(CompatSet set, String id, Line line) {
            super(set, id);
            this.line = line;
        }

        @Override String kindToken() { return "line"; }

        @Override void applyWorld(String world) { line.world(world); }

        @Override void applyLabel(String label) { line.label(label); }

        @Override void applyStroke(String colour, int weight) { line.stroke(colour, weight); }

        /**
         * setFillStyle still stores fill values on a line; they are just never drawn.
         */
        @Override void applyFill(String colour) { /* lines never fill */ }

        @Override void removeFromMap() { line.remove(); }

        @Override
        public synchronized int getCornerCount() { return xs.length; }

        @Override
        public synchronized double getCornerX(int n) {
            return (n >= 0 && n < xs.length) ? xs[n] : 0;
        }

        @Override
        public synchronized double getCornerY(int n) {
            return (n >= 0 && n < ys.length) ? ys[n] : 0;
        }

        @Override
        public synchronized double getCornerZ(int n) {
            return (n >= 0 && n < zs.length) ? zs[n] : 0;
        }

        @Override
        public synchronized void setCornerLocation(int n, double x, double y, double z) {
            if (n < 0) return;
            // Growing pads all three arrays with 0, as in CompatArea.setCornerLocation.
            if (n >= xs.length) {
                xs = Arrays.copyOf(xs, n + 1);
                ys = Arrays.copyOf(ys, n + 1);
                zs = Arrays.copyOf(zs, n + 1);
            }
            xs[n] = x;
            ys[n] = y;
            zs[n] = z;
            push();
        }

        @Override
        public synchronized void setCornerLocations(double[] x, double[] y, double[] z) {
            // x and z decide the count, and y limits it only when it is given. With y null, every
            // height is 0; for example, x and z of length 3 and no y give 3 corners at y = 0.
            int n = Math.min(x == null ? 0 : x.length, z == null ? 0 : z.length);
            if (y != null) n = Math.min(n, y.length);
            xs = new double[n];
            ys = new double[n];
            zs = new double[n];
            for (int i = 0; i < n; i++) {
                xs[i] = x[i];
                ys[i] = y == null ? 0 : y[i];
                zs[i] = z[i];
            }
            push();
        }

        @Override
        public synchronized void deleteCorner(int n) {
            // Out-of-range indexes are ignored, and all three arrays are rebuilt without corner n.
            if (n < 0 || n >= xs.length) return;
            double[] nx = new double[xs.length - 1];
            double[] ny = new double[ys.length - 1];
            double[] nz = new double[zs.length - 1];
            int j = 0;
            for (int i = 0; i < xs.length; i++) { if (i == n) continue; nx[j] = xs[i]; ny[j] = ys[i]; nz[j] = zs[i]; j++; }
            xs = nx;
            ys = ny;
            zs = nz;
            push();
        }

        /**
         * Clones are sent for the same reason as CompatArea.push.
         */
        private void push() { line.points(xs.clone(), ys.clone(), zs.clone()); }

        @Override
        public void setDescription(String desc) {
            description = Html.toText(desc);
            line.detail(description);
        }

        @Override public String getDescription() { return description; }

        @Override
        public void setMarkerSet(MarkerSet newset) {
            if (!(newset instanceof CompatSet) || newset == set) return;
            // All three coordinate arrays are copied before deleteMarker. Only line style is
            // reapplied, because lines have no fill.
            double[] keptX = xs.clone();
            double[] keptY = ys.clone();
            double[] keptZ = zs.clone();
            deleteMarker();
            PolyLineMarker moved = newset.createPolyLineMarker(id, label, false, world, keptX, keptY, keptZ, true);
            if (moved != null) {
                moved.setDescription(description);
                moved.setLineStyle(lineWeight, lineOpacity, lineColor);
            }
        }
    }

    static final class CompatCircle extends CompatStyled implements CircleMarker {

        private final Circle circle;
        /**
         * The centre and radii are kept here so setMarkerSet can rebuild the circle after
         * deletion.
         */
        private double x;
        private double y;
        private double z;
        private double radiusX;
        private double radiusZ;

        CompatCircle(CompatSet set, String id, Circle circle) {
            super(set, id);
            this.circle = circle;
        }

        @Override String kindToken() { return "circle"; }

        @Override void applyWorld(String world) { circle.world(world); }

        @Override void applyLabel(String label) { circle.label(label); }

        @Override void applyStroke(String colour, int weight) { circle.stroke(colour, weight); }

        @Override void applyFill(String colour) { circle.fill(colour); }

        @Override void removeFromMap() { circle.remove(); }

        @Override public double getCenterX() { return x; }

        @Override public double getCenterY() { return y; }

        @Override public double getCenterZ() { return z; }

        @Override
        public void setCenter(String worldid, double nx, double ny, double nz) {
            x = nx;
            y = ny;
            z = nz;
            moveTo(worldid);
            circle.center(nx, ny, nz);
        }

        @Override public double getRadiusX() { return radiusX; }

        @Override public double getRadiusZ() { return radiusZ; }

        @Override
        public void setRadius(double xr, double zr) {
            radiusX = xr;
            radiusZ = zr;
            circle.radius(xr, zr);
        }

        @Override
        public void setDescription(String desc) {
            description = Html.toText(desc);
            circle.detail(description);
        }

        @Override public String getDescription() { return description; }

        @Override
        public void setMarkerSet(MarkerSet newset) {
            // Unlike area and line, there are only primitive fields to copy, so the circle is
            // rebuilt straight from them after deleteMarker.
            if (!(newset instanceof CompatSet) || newset == set) return;
            deleteMarker();
            CircleMarker moved = newset.createCircleMarker(id, label, false, world, x, y, z, radiusX, radiusZ, true);
            if (moved != null) {
                moved.setDescription(description);
                moved.setLineStyle(lineWeight, lineOpacity, lineColor);
                moved.setFillStyle(fillOpacity, fillColor);
            }
        }
    }

    static final class CompatIcon implements MarkerIcon {

        private final String id;
        private final boolean builtIn;
        private final CompatMarkers owner;
        /**
         * Only the label can change; the id and built-in flag are fixed.
         */
        private String label;

        /**
         * Used for built-in icons, which have no owner.
         */
        CompatIcon(String id, String label, boolean builtIn) {
            this(null, id, label, builtIn);
        }

        CompatIcon(CompatMarkers owner, String id, String label, boolean builtIn) {
            this.owner = owner;
            this.id = id;
            this.label = label;
            this.builtIn = builtIn;
        }

        @Override public String getMarkerIconID() { return id; }

        @Override public String getMarkerIconLabel() { return label; }

        /**
         * A null label falls back to the id, as in createMarkerIcon.
         */
        @Override public void setMarkerIconLabel(String lbl) { label = lbl == null ? id : lbl; }

        @Override
        public void setMarkerIconImage(InputStream in) {
            // The image is discarded.
            if (in != null) { try { in.close(); } catch (Exception ignored) { } }
        }

        @Override
        public void deleteIcon() {
            // Built-in icons have no owner and cannot be deleted.
            if (owner != null) { owner.forgetIcon(id); }
        }

        @Override public boolean isBuiltIn() { return builtIn; }

        /**
         * Every icon reports the 16x16 size, whatever was uploaded.
         */
        @Override public MarkerIcon.MarkerSize getMarkerIconSize() { return MarkerIcon.MarkerSize.MARKER_16x16; }
    }

    static final class CompatPlayerSet implements PlayerSet {

        private final CompatMarkers owner;
        private final String id;
        /**
         * The set's own insertion-ordered copy, so later changes to the caller's set do not reach
         * it.
         */
        private final Set<String> players = new LinkedHashSet<String>();
        private boolean symmetric;

        CompatPlayerSet(CompatMarkers owner, String id, boolean symmetric, Set<String> players) {
            this.owner = owner;
            this.id = id;
            this.symmetric = symmetric;
            if (players != null) this.players.addAll(players);
        }

        @Override public String getSetID() { return id; }

        @Override
        public synchronized Set<String> getPlayers() { return new LinkedHashSet<String>(players); }

        @Override
        public synchronized void setPlayers(Set<String> next) {
            players.clear();
            if (next != null) players.addAll(next);
        }

        @Override
        public synchronized void addPlayer(String player) { if (player != null) players.add(player); }

        @Override
        public synchronized void removePlayer(String player) { players.remove(player); }

        @Override
        public synchronized boolean isPlayerInSet(String player) { return players.contains(player); }

        @Override
        public void deleteSet() { owner.forgetPlayerSet(id); }

        @Override public synchronized boolean isSymmetricSet() { return symmetric; }

        @Override public synchronized void setSymmetricSet(boolean next) { symmetric = next; }

        /**
         * Persistence is not kept, so this reports false.
         */
        @Override public boolean isPersistentSet() { return false; }
    }
}
