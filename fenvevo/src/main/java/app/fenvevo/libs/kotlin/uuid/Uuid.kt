@file:JvmName("UuidKt")
@file:JvmMultifileClass

package app.fenvevo.libs.kotlin.uuid
