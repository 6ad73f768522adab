package app.fenvevo.api.map;

/**
 * Lets a plugin hide players from Fenvevo's map.
 *
 * <p>Hide requests belong to the plugin that made them; {@link #clear()} drops that plugin's
 * requests.
 */
public interface PlayerVisibility {

  /** Hide a player from Fenvevo's map. */
  PlayerVisibility hide(String playerName);

  /** Withdraw this plugin's request to hide a player. */
  PlayerVisibility show(String playerName);

  /** Whether Fenvevo currently treats this player as hidden. */
  boolean hidden(String playerName);

  /** Forget this plugin's hide requests. */
  PlayerVisibility clear();
}
