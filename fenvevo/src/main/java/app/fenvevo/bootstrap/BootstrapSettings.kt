package app.fenvevo.bootstrap

/**
 * How a [Fenvevo] keeps its runtime current: where releases come from, how often it asks, how long a new runtime must
 * run before it counts as known-good, and which keys a release manifest may be signed with.
 */
class BootstrapSettings(
    /** The release store, or null when updating is off. */
    val store: ReleaseStore?,
    val pollIntervalMillis: Long,
    /** How long a started runtime must keep running before it is recorded as the last good one. */
    val settleMillis: Long,
    /** False leaves a downloaded runtime for the next start instead of swapping it in. */
    val liveSwap: Boolean,
    /** True for a build that announces new releases and never takes them. */
    val notifyOnly: Boolean,
    /** Whether the first poll comes right after start rather than one interval later. */
    val updateAtStart: Boolean = true,
    val keys: List<TrustedKey> = PinnedKeys.ALL,
    /** Compared with a manifest's `minBootstrapVersion`. */
    val bootstrapVersion: Int = Fenvevo.BOOTSTRAP_VERSION,
)
