/*
 * Holds one segment's source text; translations default to empty and speaker to null.
 */
package com.peldanor.sponic.model

data class TranslationSegment(
    val id: Int,
    val timestamp: String,
    val source_text: String,
    val source_lang: String,
    val translations: Map<String, String> = emptyMap(),
    val speaker: String? = null
)
