/*
 * Carries a session's segments themselves rather than a count; the list defaults to empty.
 */
package com.peldanor.sponic.model

data class TranslationSessionDetail(
    val id: String,
    val started_at: String,
    val ended_at: String? = null,
    val segments: List<TranslationSegment> = emptyList(),
    val languages: List<String> = emptyList(),
    val engine: String? = null
)
