package app.fenvevo.mc17.protocol

/** Protocol constants and limits. */
object Protocol {
    const val MIN_MARKER_BYTES = 10
    const val MIN_MARKER_LAYER_BYTES = 12

    // Payload limits.
    const val MAX_BACKEND_NAME_LEN = 64
    const val MAX_BACKENDS = 256
    /**
     * 262_144 bytes is 256 KiB.
     */
    const val MAX_CHUNK_SIZE = 262_144
    const val MAX_STAT_BATCH = 1024
    const val MAX_STAT_DIGEST_BATCH = 64
    const val MAX_DIMENSIONS = 256
    const val MAX_DIMENSION_NAME = 256
    const val MAX_PLAYERS = 16_384

    // Marker block limits.
    const val MAX_WORLD_TIMES = 256
    const val MAX_LUMINANCE_ENTRIES = 20_000
    const val MAX_MARKER_LAYERS = 256
    const val MAX_MARKERS = 50_000
    const val MAX_MARKER_VERTICES = 4096
    /**
     * 786_432 bytes is 768 KiB.
     */
    const val MAX_MARKER_BYTES = 786_432
    const val MAX_MARKER_ID_LEN = 128
    const val MAX_MARKER_LABEL_LEN = 256
    const val MAX_MARKER_WORLD_LEN = 256
    const val MAX_MARKER_ICON_LEN = 64
    const val MAX_MARKER_COLOR_LEN = 9
    const val MAX_MARKER_DETAIL_LEN = 4096

    // Asset block limits.
    const val MAX_ASSET_NAMESPACES = 1024
    const val MAX_ASSET_NAMESPACE_LEN = 64
    const val MAX_ASSET_FILES = 200_000
    /**
     * Asset byte caps are Long. 1_048_576 is 1 MiB per file and 67_108_864 is 64 MiB in all.
     */
    const val MAX_ASSET_FILE_BYTES = 1_048_576L
    const val MAX_ASSET_BYTES = 67_108_864L

    const val MAX_BACKEND_ADDRESS_LEN = 255
}
