package app.fenvevo.fabric;

import app.fenvevo.api.BootstrapContext;
import app.fenvevo.api.FenvevoRuntime;
import app.fenvevo.api.Handoff;
import io.netty.channel.Channel;
import java.util.Collection;
import java.util.List;

/** The runtime the entry-point tests put in the game's cache: it says where and on what it was started, and when it stops. */
public final class EntryRuntime implements FenvevoRuntime, Handoff {
    private BootstrapContext context;

    @Override public String version() { return "entry"; }

    @Override public void start(BootstrapContext context, Handoff handoff) {
        this.context = context;
        context.log("entry runtime: started on " + context.platform() + " in " + context.dataDirectory()
                + " for " + context.platformHandle().getClass().getName());
    }

    @Override public Handoff prepareHandoff() { return this; }
    @Override public void stop() { context.log("entry runtime: stopped on " + context.platform()); }
    @Override public String handlerName() { return "entry"; }
    @Override public Collection<Channel> channels() { return List.of(); }
}
