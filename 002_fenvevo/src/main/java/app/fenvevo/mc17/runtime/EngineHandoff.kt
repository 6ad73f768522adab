package app.fenvevo.mc17.runtime

import app.fenvevo.api.Handoff
import net.minecraft.util.io.netty.channel.Channel

// The channels and handler name passed on to the next runtime.
internal class EngineHandoff(
    private val channelList: List<Channel>,
) : Handoff {
    /**
     * Fixed name; the receiving runtime looks up and removes handlers by it.
     */
    override fun handlerName(): String = "fenvevo"

    override fun channels(): Collection<Channel> = channelList
}
