package app.fenvevo.bootstrap

/**
 * A key release manifests may be signed with: the [id] a manifest names as its `keyId`, and [publicKey], the Base64 of
 * the P-256 key's X.509 encoding.
 */
class TrustedKey(val id: String, val publicKey: String)
