package app.fenvevo.inject

import app.fenvevo.api.ConnectionState
import app.fenvevo.core.Summary
import app.fenvevo.core.debug
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import java.io.Closeable
import java.net.SocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Puts Fenvevo in front of every Netty connection a server accepts: at the top
 * of the child pipeline, so bytes reach Fenvevo before they reach the server's
 * own handlers.
 *
 * The way in is the server's listening channel. Netty calls `channelRead` on
 * it once for every accepted connection, passing the connection itself as the
 * message; Fenvevo slides a small acceptor in at the head of that channel's
 * pipeline to catch those reads and install the guard on the real child.
 *
 * Each installed guard carries a close listener and is held in a table, so
 * the injector always knows which children it is in front of: it can hand
 * them all over, or detach itself and leave.
 */
class PipelineInjector(private val logger: (String) -> Unit = {}, private val handler: (ByteArray) -> ChannelHandler) :
    Closeable {

    companion object {
        const val HANDLER = "fenvevo"
        const val ACCEPTOR = "fenvevo-acceptor"

        /** How deep to search a proxy for its listening channels. */
        const val PROXY_DEPTH = 5

        /** How long [adopt] waits for existing connections to be taken over. */
        const val ADOPT_TIMEOUT_MILLIS = 5000L

        /**
         * One zero-length array for fresh connections and for unreadable pending data.
         */
        internal val EMPTY = ByteArray(0)
    }

    // One instance is shared by every listening channel, so it must be Sharable.
    private val acceptor = Acceptor()

    /**
     * Failures seen while installing the guard, kept so they surface in the
     * logs instead of disappearing.
     */
    private val complaints = Summary(logger)

    /**
     * Listening channels carrying the acceptor. A set, so adding a channel
     * that is already in it changes nothing.
     */
    private val listeners = Collections.newSetFromMap<Channel>(ConcurrentHashMap())

    /**
     * The children we installed the guard on, each with the close listener
     * that clears it. Put there at install, removed when the child closes, so
     * the table does not grow with connections long gone.
     */
    private val children = ConcurrentHashMap<Channel, Attached>()

    @Volatile
    private var closed = false

    /**
     * Finds the listening channel(s) inside [server] and starts intercepting
     * what they accept. May be called again: ports that already carry the
     * acceptor are left alone. Returns the number of listening channels now
     * watched.
     */
    fun injectServer(server: Any): Int {
        return attach(findListenChannels(server, logger = logger))
    }

    /**
     * Like [injectServer] but for a proxy, whose listening channels are
     * buried deeper: the search goes up to [PROXY_DEPTH] steps and looks
     * through fields.
     */
    fun injectProxy(proxy: Any): Int = attach(
        findListenChannels(
            proxy,
            maxSteps = PROXY_DEPTH,
            fields = true,
            logger = logger,
        ),
    )

    /**
     * Watches the newly discovered listening channels, installing the acceptor
     * on each. Returns the current number being watched.
     */
    private fun attach(channels: List<Channel>): Int {
        if (closed) return 0
        for (ch in channels) {
            if (!ch.isOpen) continue
            try {
                if (ch.pipeline().get(ACCEPTOR) == null) {
                    ch.pipeline().addFirst(ACCEPTOR, acceptor)
                    logger.debug("fenvevo: listening on ${ch.localAddress()}")
                }
                listeners += ch
            } catch (e: Throwable) {
                // A failure on one channel leaves it out of the set and does not stop the rest.
                logger("fenvevo: could not sit on ${ch.localAddress()}: $e")
            }
        }
        // Drop channels that have closed
        listeners.removeAll(listeners.filter { !it.isOpen }.toSet())
        return listeners.size
    }

    /**
     * Puts Fenvevo in front of [child] — called by the acceptor on every
     * connection. A no-op when the guard is already there.
     */
    fun injectChild(child: Channel) {
        if (closed) return
        val pipeline = child.pipeline()
        // The name check makes a repeat call for the same child a no-op.
        if (pipeline.get(HANDLER) != null) return
        val installed = handler(EMPTY)
        pipeline.addFirst(HANDLER, installed)
        // If the child has already closed, the completed close future notifies the listener at
        // once and the entry is dropped again.
        watch(child, installed)
    }

    /**
     * Takes over connections that already exist: on each connection's event
     * loop, the handler registered under [name] is replaced with Fenvevo.
     * Waits up to [ADOPT_TIMEOUT_MILLIS] for all of them.
     */
    fun adopt(channels: Collection<Channel>, name: String) {
        if (closed || channels.isEmpty()) return
        val done = CountDownLatch(channels.size)
        for (ch in channels) {
            val task = Runnable {
                try {
                    take(ch, name)
                } catch (e: Throwable) {
                    logger("fenvevo: could not take over a connection ($e); closing it")
                    runCatching { ch.close() }
                } finally {
                    done.countDown()
                }
            }
            try {
                // Runs inline when already on the loop; queuing it and then awaiting from that
                // same loop would stall the whole timeout.
                if (ch.eventLoop().inEventLoop()) task.run() else ch.eventLoop().execute(task)
            } catch (e: Throwable) {
                // The task never ran, so count it down here
                logger("fenvevo: could not reach a connection's event loop ($e)")
                // Each channel is counted down exactly once: by the task's finally when it runs,
                // or here when it could not be queued.
                done.countDown()
            }
        }
        try {
            // A timeout does not cancel queued tasks; they may still take over connections after
            // this returns.
            if (!done.await(ADOPT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                logger("fenvevo: some connections did not hand over in time; carrying on")
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Replaces the handler named [name] on one connection with Fenvevo,
     * passing on what the old handler still had pending. Runs on that
     * connection's event loop.
     */
    private fun take(ch: Channel, name: String) {
        if (!ch.isOpen) return
        val pipeline = ch.pipeline()
        // With no handler under that name, the connection is left as it is and not closed.
        val previous = pipeline.get(name) ?: return
        val state = previous as? ConnectionState
        if (state != null && state.isReframed()) return
        // A connection that cannot say what it buffered is taken over with
        // nothing pending
        val pending = try {
            state?.pending() ?: EMPTY
        } catch (e: Throwable) {
            EMPTY
        }
        val installed = handler(pending)
        // The replacement takes the old handler's place in the pipeline, not the head as in
        // [injectChild].
        pipeline.replace(previous, HANDLER, installed)
        watch(ch, installed)
    }

    /**
     * A channel close listener carrying the handler that was installed when
     * it was attached.
     */
    private inner class Attached(val handler: ChannelHandler) : ChannelFutureListener {
        /**
         * The two-argument remove drops the entry only if it still maps to this record, so a stale
         * listener cannot clear a newer record for the same channel.
         */
        override fun operationComplete(future: ChannelFuture) {
            // Only drops the entry while it is still this record
            children.remove(future.channel(), this)
        }

        fun detach(channel: Channel) {
            runCatching { channel.closeFuture().removeListener(this) }
        }
    }

    /**
     * Puts [installed] on the books for [child]: remembers it for hand-off, and
     * arms the close listener that clears it.
     */
    private fun watch(child: Channel, installed: ChannelHandler) {
        val record = Attached(installed)
        children[child] = record
        child.closeFuture().addListener(record)
    }

    /**
     * Clears one record from the books and, if it was still there, from its
     * channel's close listener.
     */
    private fun forget(channel: Channel, record: Attached) {
        if (children.remove(channel, record)) record.detach(channel)
    }

    /**
     * Drops the books of everything closed or detached since the last look,
     * so the table stays the size of the live set.
     */
    private fun prune() {
        for ((ch, record) in children) {
            val ours = runCatching {
                // Still open, and still carrying our handler
                ch.isOpen && ch.pipeline()[HANDLER] === record.handler
            }.getOrDefault(false)
            if (!ours) forget(ch, record)
        }
    }

    /**
     * Stops taking new connections and every close notification, and returns
     * the open connections whose guard has not been reframed.
     */
    fun handOff(): List<Channel> {
        // Set first, so [attach], [injectChild] and [adopt] called after this point return early.
        closed = true
        detachListeners()
        prune()
        val channels = mutableListOf<Channel>()
        // Entries stay in the table with their close listeners removed, so closed children are no
        // longer cleared automatically.
        for ((ch, record) in children) {
            record.detach(ch)
            // A handler that is not a [ConnectionState] gives null here, so it counts as not
            // reframed.
            if ((record.handler as? ConnectionState)?.isReframed() != true && ch.isOpen) {
                channels += ch
            }
        }
        return channels
    }

    /**
     * The handlers installed on each watched connection.
     */
    fun installed(): List<ChannelHandler> = children.values.map { it.handler }

    /**
     * True when there is at least one open listening channel and every open
     * one still has the acceptor in place.
     */
    fun healthy(): Boolean {
        val open = listeners.filter { it.isOpen }
        return open.isNotEmpty() && open.all { it.pipeline()[ACCEPTOR] != null }
    }

    /** How many connections are currently carrying the guard. */
    fun live(): Int {
        prune()
        return children.size
    }

    /**
     * The addresses of every open listening channel currently being watched.
     */
    fun listening(): List<SocketAddress> =
        listeners.filter { it.isOpen }.mapNotNull { it.localAddress() }

    /**
     * Detaches everywhere: the acceptor from every listening channel, and the
     * guard from every connection it is still attached to. Connections whose
     * guard has been reframed are closed instead. Close listeners are removed
     * before this returns.
     */
    override fun close() {
        closed = true
        detachListeners()
        for ((ch, record) in children) {
            try {
                val installed = record.handler
                record.detach(ch)
                val pipeline = ch.pipeline()
                // Only touched while the pipeline still holds exactly the handler we installed; a
                // replaced one is left alone.
                if (pipeline[HANDLER] === installed) {
                    if (installed is ConnectionState && installed.isReframed()) {
                        ch.close()
                    } else {
                        pipeline.remove(installed)
                    }
                }
            } catch (e: Throwable) {
                logger("fenvevo: could not detach from a connection: $e")
            }
        }
        children.clear()
    }

    /**
     * Stops watching every listening channel: removes the acceptor so no
     * further connections are caught, and drops the set.
     */
    private fun detachListeners() {
        for (ch in listeners) {
            try {
                // Checked first because removing a missing name throws.
                if (ch.pipeline()[ACCEPTOR] != null) ch.pipeline().remove(ACCEPTOR)
            } catch (e: Throwable) {
                logger("fenvevo: could not stop listening on ${ch.localAddress()}: $e")
            }
        }
        listeners.clear()
    }

    /**
     * Sits on a listening channel and puts the guard on each connection as it
     * arrives. Every read is passed on, so the server's own pipeline still
     * sees the connection.
     */
    @ChannelHandler.Sharable
    private inner class Acceptor : ChannelInboundHandlerAdapter() {
        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            if (msg is Channel) {
                try {
                    injectChild(msg)
                } catch (e: Throwable) {
                    // Recorded in the summary; the connection is still passed on
                    complaints.add("could not put Fenvevo on a connection", e.toString())
                }
            }
            // Always passed on, even when injection failed; otherwise the server's own pipeline
            // would never see the accepted connection.
            ctx.fireChannelRead(msg)
        }
    }
}

/** Whether the connection guard has been hijacked. */
internal fun ConnectionState.isReframed(): Boolean = hijacked()
