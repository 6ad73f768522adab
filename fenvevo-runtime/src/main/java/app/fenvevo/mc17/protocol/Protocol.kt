/*
 * Holds the shared count and size limits of the protocol. Encoders such as encodePlayers,
 * encodeTimes and encodeLuminance cap or reject their input against these values.
 */
package app.fenvevo.mc17.protocol

object Protocol {
    const val MIN_MARKER_BYTES = 10

    const val MIN_MARKER_LAYER_BYTES = 12
    const val MAX_BACKEND_NAME_LEN = 64
    const val MAX_BACKENDS = 256
    const val MAX_CHUNK_SIZE = 256 * 1024
    const val MAX_STAT_BATCH = 1024
    const val MAX_STAT_DIGEST_BATCH = 64
    const val MAX_DIMENSIONS = 256
    const val MAX_DIMENSION_NAME = 256

    /**
     * This is below 65,535, so a capped player count always fits the u16 prefix.
     */
    const val MAX_PLAYERS = 16_384

    const val MAX_WORLD_TIMES = 256

    /**
     * 65,535 is the largest count a u16 prefix can carry.
     */
    const val MAX_LUMINANCE_ENTRIES = 65_535

    /**
     * This equals 8,388,607 bytes, one byte under 8 MiB.
     */
    const val MAX_LUMINANCE_BYTES = (1 shl 23) - 1

    const val MAX_MARKER_LAYERS = 256

    const val MAX_MARKERS = 50_000

    const val MAX_MARKER_VERTICES = 4096
    const val MAX_MARKER_BYTES = 768 * 1024

    const val MAX_MARKER_ID_LEN = 128
    const val MAX_MARKER_LABEL_LEN = 256
    const val MAX_MARKER_WORLD_LEN = 256
    const val MAX_MARKER_ICON_LEN = 64
    const val MAX_MARKER_COLOR_LEN = 9
    const val MAX_MARKER_DETAIL_LEN = 4096

    const val MAX_ASSET_NAMESPACES = 1024
    const val MAX_ASSET_NAMESPACE_LEN = 64
    const val MAX_ASSET_FILES = 200_000
    /**
     * Typed as Long so that size sums compare without Int overflow.
     */
    const val MAX_ASSET_FILE_BYTES = 1024L * 1024L
    const val MAX_ASSET_BYTES = 64L * 1024L * 1024L
    const val MAX_BACKEND_ADDRESS_LEN = 255
}
