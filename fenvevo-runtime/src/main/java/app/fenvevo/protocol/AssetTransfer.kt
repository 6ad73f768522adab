package app.fenvevo.protocol

/** A received asset set: its listing plus the raw bundle bytes. */
class AssetTransfer(
    val listing: AssetListing,
    val data: ByteArray
)
