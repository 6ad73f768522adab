// Shaped like authlib's profile for these tests: the runtime finds it by this class name.
package com.mojang.authlib

import java.util.UUID

class GameProfile(val id: UUID, val name: String)
