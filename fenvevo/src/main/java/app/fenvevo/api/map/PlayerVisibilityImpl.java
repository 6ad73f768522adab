/*
 * Ties hide and show requests to the owner that was current when the map created this handle,
 * passing each request to Vanished so that clear drops only that owner's requests.
 */
package app.fenvevo.api.map;

final class PlayerVisibilityImpl implements PlayerVisibility {

  private final Owner owner;

  PlayerVisibilityImpl(Owner owner) {
    this.owner = owner;
  }

  @Override
  public PlayerVisibility hide(String playerName) {
    Vanished.assertInvisible(owner, playerName, true);
    return this;
  }

  @Override
  public PlayerVisibility show(String playerName) {
    Vanished.assertInvisible(owner, playerName, false);
    return this;
  }

  @Override
  public boolean hidden(String playerName) {
    // No owner is passed, so the answer does not depend on which plugin holds this handle.
    return Vanished.vanished(playerName);
  }

  @Override
  public PlayerVisibility clear() {
    Vanished.forget(owner);
    return this;
  }
}
