package app.fenvevo.bootstrap

/**
 * The release public keys compiled into the bootstrap jar. Every release manifest is verified against these.
 *
 * Public keys only, here.
 */
object PinnedKeys {
    val ACTIVE = TrustedKey(
        "fenvevo-release-p256-1",
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEMrbXVs0rsKLKPgRDIIlZ6C3CVHM4sEeghAzSQQBC2KQQSaTf+3HKNSIxOecrzdOHiqYOfw95+rLfTV8ZL+9Iyw==",
    )
    val RESERVE = TrustedKey(
        "fenvevo-release-p256-2",
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEUpQyP3FinI5dHcyS/ZP1lZBlrcAU7s2SE3X/60Tt6/cs1iC/UlMYoE2O6WMNWvIhq74gYBKtrOtWT6EIfR+yug==",
    )

    /**
     * The whole trust store: the active key and the reserve.
     */
    val ALL = listOf(ACTIVE, RESERVE)
}
