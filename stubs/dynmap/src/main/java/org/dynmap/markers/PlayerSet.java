// Stand-in for dynmap's PlayerSet: a named set of player names.
package org.dynmap.markers;

import java.util.Set;

public interface PlayerSet {
    String getSetID();

    Set<String> getPlayers();

    void setPlayers(Set<String> players);

    void addPlayer(String player);

    void removePlayer(String player);

    boolean isPlayerInSet(String player);

    void deleteSet();

    boolean isSymmetricSet();

    void setSymmetricSet(boolean symmetric);

    boolean isPersistentSet();
}
