/*
 * Holds one subtitle's text and language alongside its source text and language.
 */
package com.peldanor.sponic.model

data class Subtitle(
    val id: String,
    val text: String,
    val lang: String,
    val sourceLang: String,
    val sourceText: String,
    val timestamp: Long,
    val isPartial: Boolean,
    val speaker: String? = null
)
