/*
 * Immutable snapshot of a server's state, where engine is the only optional field and defaults to
 * null.
 */
package com.peldanor.sponic.model

data class ServerStatus(
    val active: Boolean,
    val mock: Boolean,
    val listeners: Int,
    val languages: List<String>,
    val supportedLanguages: List<String>,
    val engine: String? = null,
)
