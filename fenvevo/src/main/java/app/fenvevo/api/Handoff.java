package app.fenvevo.api;

import io.netty.channel.Channel;

import java.util.Collection;

/**
 * The live state a running runtime hands to the runtime that replaces it on
 * reload.
 *
 * <p>{@link #handlerName()} lets the incoming runtime re-register into the
 * existing handler slot instead of adding a second handler under the same name.
 */
public interface Handoff {

    /** The pipeline handler name the outgoing runtime installed. */
    String handlerName();

    /** The live channels the outgoing runtime managed. */
    Collection<Channel> channels();
}
