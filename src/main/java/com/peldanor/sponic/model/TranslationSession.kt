/*
 * Summarises a session: start, optional end, and a segment count defaulting to zero.
 */
package com.peldanor.sponic.model

data class TranslationSession(
    val id: String,
    val started_at: String,
    val ended_at: String? = null,
    val segment_count: Int = 0,
    val languages: List<String> = emptyList(),
    val engine: String? = null
)
