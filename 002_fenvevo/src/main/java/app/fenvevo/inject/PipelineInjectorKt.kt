@file:JvmName("PipelineInjectorKt")

package app.fenvevo.inject

import app.fenvevo.api.ConnectionState

/** Whether the connection guard has been hijacked. */
internal fun ConnectionState.isReframed(): Boolean = hijacked()
