package app.fenvevo.mc17.runtime

import app.fenvevo.api.Handoff
import app.fenvevo.mc17.inject.PipelineInjector
import net.minecraft.util.io.netty.channel.Channel

// The channels and handler name passed on to the next runtime.
internal class EngineHandoff(
    private val channelList: List<Channel>,
) : Handoff {
    /**
     * Fixed name; the receiving runtime looks up and removes handlers by it.
     */
    override fun handlerName(): String = PipelineInjector.HANDLER

    /**
     * The api names io.netty's Channel; these are the relocated ones, handed on through erasure so
     * no io.netty type is touched on a server without it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun channels(): Collection<io.netty.channel.Channel> = channelList as Collection<io.netty.channel.Channel>
}
