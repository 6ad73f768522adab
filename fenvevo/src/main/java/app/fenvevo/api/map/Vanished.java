package app.fenvevo.api.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/// Per-writer player invisibility. Each writer asserts under its own
/// plugin id or native owner and never touches anyone else's claim;
/// a player is vanished while at least one writer hides them. Keyed
/// by the trimmed, lower-cased player name.
public final class Vanished {
    /// Plugin id under which the legacy `setVisible` toggle asserts.
    private static final String DIRECT = "dynmap:setPlayerVisiblity";

    /**
     * A Claims is removed once it is empty. A writer holding a stale instance must detect that
     * under the instance's lock and retry.
     */
    private static final Map<String, Claims> CLAIMS = new ConcurrentHashMap<>();

    private Vanished() { /* fully static */ }

    /// Set or clear this plugin's invisibility claim for a name.
    public static void assertInvisible(String pluginId, String player, boolean invisible) {
        assertion(pluginId, player, invisible, true);
    }

    /// Set or clear a native owner's invisibility claim for a name.
    static void assertInvisible(Owner owner, String player, boolean invisible) {
        String key = key(player);
        if (key == null || owner == null) return;
        while (true) {
            Claims claims = CLAIMS.get(key);
            if (claims == null) {
                // Clearing a claim that was never made creates no entry.
                if (!invisible) return;
                Claims fresh = new Claims();
                Claims raced = CLAIMS.putIfAbsent(key, fresh);
                claims = raced == null ? fresh : raced;
            }
            synchronized (claims) {
                // The instance was retired or replaced after the lookup, and changes to it would
                // not be seen, so fetch again.
                if (CLAIMS.get(key) != claims) continue; // lost a retirement race
                // Dead owners are pruned first, so hasOwner cannot match one and skip the add.
                claims.removeVanishedOwners();
                if (invisible) {
                    if (!claims.hasOwner(owner)) claims.nativeInvisible.add(owner);
                } else {
                    claims.removeOwner(owner);
                }
                retireIfEmpty(key, claims);
            }
            return;
        }
    }

    /// Set or clear this plugin's explicit visibility claim for a name.
    /// A visible claim overrides no other writer's invisibility; it
    /// only replaces the same plugin's invisible claim.
    public static void assertVisible(String pluginId, String player, boolean visible) {
        assertion(pluginId, player, visible, false);
    }

    /// Global toggle, expressed as an invisibility claim under the
    /// shared direct id so it never wipes another plugin's claim.
    public static void setVisible(String player, boolean visible) {
        // Showing the player withdraws only the direct claim, so other writers may still hide
        // them.
        assertInvisible(DIRECT, player, !visible);
    }

    /// True if any writer asserts invisibility.
    public static boolean vanished(String player) {
        if (CLAIMS.isEmpty()) return false;
        String key = key(player);
        if (key == null) return false;
        Claims claims = CLAIMS.get(key);
        return claims != null && claims.invisible();
    }

    /// Every name at least one writer currently hides.
    public static Set<String> names() {
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, Claims> entry : CLAIMS.entrySet()) {
            // invisible() prunes dead owners but never retires the entry. An emptied Claims can
            // stay mapped until the next write or forget.
            if (entry.getValue().invisible()) out.add(entry.getKey());
        }
        return Collections.unmodifiableSet(out);
    }

    /// Drop every invisibility claim held by one native owner.
    static void forget(Owner owner) {
        if (owner == null || CLAIMS.isEmpty()) return;
        for (Map.Entry<String, Claims> entry : CLAIMS.entrySet()) {
            Claims claims = entry.getValue();
            synchronized (claims) {
                if (CLAIMS.get(entry.getKey()) != claims) continue;
                claims.removeOwner(owner);
                claims.removeVanishedOwners();
                retireIfEmpty(entry.getKey(), claims);
            }
        }
    }

    /// Drop all plugin-id claims, keeping native owners that are still
    /// live.
    public static void clearCompatibility() {
        for (Map.Entry<String, Claims> entry : CLAIMS.entrySet()) {
            Claims claims = entry.getValue();
            synchronized (claims) {
                if (CLAIMS.get(entry.getKey()) != claims) continue;
                claims.invisible.clear();
                claims.visible.clear();
                claims.removeVanishedOwners();
                retireIfEmpty(entry.getKey(), claims);
            }
        }
    }

    /// Drop every claim.
    public static void clear() {
        // This runs without the per-entry locks. A writer already holding an old Claims sees it
        // unmapped and retries on a fresh one.
        CLAIMS.clear();
    }

    private static void assertion(String pluginId, String player, boolean asserted, boolean invisibility) {
        String key = key(player);
        if (key == null) return;
        // A null or empty plugin id shares the single claim slot "?".
        String by = pluginId == null || pluginId.isEmpty() ? "?" : pluginId;
        while (true) {
            Claims claims = CLAIMS.get(key);
            if (claims == null) {
                if (!asserted) return;
                Claims fresh = new Claims();
                Claims raced = CLAIMS.putIfAbsent(key, fresh);
                claims = raced == null ? fresh : raced;
            }
            synchronized (claims) {
                if (CLAIMS.get(key) != claims) continue; // lost a retirement race
                Set<String> mine = invisibility ? claims.invisible : claims.visible;
                Set<String> theirs = invisibility ? claims.visible : claims.invisible;
                if (asserted) {
                    // A plugin holds at most one of the two claims, so asserting one withdraws its
                    // other.
                    mine.add(by);
                    theirs.remove(by);
                } else {
                    // Withdrawing leaves this plugin's opposite claim in place.
                    mine.remove(by);
                }
                // The two-argument remove drops the entry only if it still maps to this instance.
                if (claims.empty()) CLAIMS.remove(key, claims);
            }
            return;
        }
    }

    private static String key(String player) {
        if (player == null) return null;
        String trimmed = player.trim();
        return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    private static void retireIfEmpty(String key, Claims claims) {
        if (claims.empty()) CLAIMS.remove(key, claims);
    }

    /**
     * All three collections are guarded by the instance's monitor. empty(), hasOwner and the
     * remove methods expect the caller to hold it.
     */
    private static final class Claims {
        final Set<String> invisible = new HashSet<>(2);
        final Set<String> visible = new HashSet<>(2);
        final List<Owner> nativeInvisible = new ArrayList<>(2);

        boolean invisible() {
            synchronized (this) {
                removeVanishedOwners();
                return !invisible.isEmpty() || !nativeInvisible.isEmpty();
            }
        }

        boolean empty() { return invisible.isEmpty() && visible.isEmpty() && nativeInvisible.isEmpty(); }

        boolean hasOwner(Owner owner) {
            for (Owner present : nativeInvisible) if (present.sameAs(owner)) return true;
            return false;
        }

        void removeOwner(Owner owner) {
            Iterator<Owner> it = nativeInvisible.iterator();
            while (it.hasNext()) if (it.next().sameAs(owner)) it.remove();
        }

        void removeVanishedOwners() {
            Iterator<Owner> it = nativeInvisible.iterator();
            while (it.hasNext()) if (it.next().vanished()) it.remove();
        }
    }
}
