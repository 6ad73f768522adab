package app.fenvevo.protocol

/** Wire limits shared by the protocol codecs. */
object Protocol {
    /** Smallest one marker carries, so a claimed count cannot reserve memory past the payload. */
    const val MIN_MARKER_BYTES = 10
    /** Smallest one marker layer carries (two empty strings, a priority and a count). */
    const val MIN_MARKER_LAYER_BYTES = 12
    /** Longest name a backend entry carries, bounding the parse buffer. */
    const val MAX_BACKEND_NAME_LEN = 64
    /** Largest backend count one reply may advertise before it is decoded as corrupt. */
    const val MAX_BACKENDS = 256
    /** Largest tile body a chunk reply may carry, so the parse buffer stays bounded. */
    const val MAX_CHUNK_SIZE = 256 * 1024
    /** Most stats one batch request may carry. */
    const val MAX_STAT_BATCH = 1024
    /** Most region digests one request may carry before it is decoded as corrupt. */
    const val MAX_STAT_DIGEST_BATCH = 64
    /**
     * Most dimensions one DIMENSIONS reply may carry, bounding the decode loop and
     * the per-dimension allocation before a payload is trusted.
     */
    const val MAX_DIMENSIONS = 256
    /** Longest dimension name a DIMENSIONS reply carries, bounding the per-name allocation. */
    const val MAX_DIMENSION_NAME = 256

    /**
     * Most players one PLAYERS reply may carry, bounding the decode loop and the list
     * growth before a payload is trusted.
     */
    const val MAX_PLAYERS = 16384
    /**
     * Most worlds one WORLD_TIME list may carry, bounding the decode loop and the
     * allocation before a payload is trusted.
     */
    const val MAX_WORLD_TIMES = 256
    /**
     * Most surface luminance estimates one LUMINANCE reply may carry. It caps the buffer
     * grown before a corrupt length is dropped.
     */
    const val MAX_LUMINANCE_ENTRIES = 20000
    /** Most marker layers honoured in one MARKERS reply, bounding the decode loop before the payload is trusted. */
    const val MAX_MARKER_LAYERS = 256
    /** Most markers honoured across a whole MARKERS reply, bounding the decode loop. */
    const val MAX_MARKERS = 50000
    /** Most corners any shape (area, line) carries on the wire. */
    const val MAX_MARKER_VERTICES = 4096
    /** Largest byte budget a marker set may occupy before it is sent truncated. */
    const val MAX_MARKER_BYTES = 768 * 1024
    /**
     * String caps are UTF-8 byte counts checked by strMax on decode. encodeMarkers does not apply
     * them, so a longer string is written but then refused on read.
     */
    const val MAX_MARKER_ID_LEN = 128
    const val MAX_MARKER_LABEL_LEN = 256
    const val MAX_MARKER_WORLD_LEN = 256
    const val MAX_MARKER_ICON_LEN = 64
    /**
     * Point colour, stroke and fill all share this cap.
     */
    const val MAX_MARKER_COLOR_LEN = 9
    /**
     * The largest string cap: one detail can take 4098 bytes with its length prefix.
     */
    const val MAX_MARKER_DETAIL_LEN = 4096
    /** Most asset namespaces an ASSET_MANIFEST may carry, bounding the up-front allocation before the payload is trusted. */
    const val MAX_ASSET_NAMESPACES = 1024
    /** Longest one asset namespace name may be on the wire. */
    const val MAX_ASSET_NAMESPACE_LEN = 64
    /** Most assets one manifest may list, so a claimed count cannot outrun the payload it arrived in. */
    const val MAX_ASSET_FILES = 200_000
    /** Largest single asset body. */
    const val MAX_ASSET_FILE_BYTES = 1L shl 20
    /** Total asset bytes one session will hold in memory. */
    const val MAX_ASSET_BYTES = 64L * 1024 * 1024
    /** Longest host string a backend entry carries. */
    const val MAX_BACKEND_ADDRESS_LEN = 255
}
