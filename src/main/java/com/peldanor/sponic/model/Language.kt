/*
 * Fixed list of subtitle languages, each with a two-letter code and an English name.
 */
package com.peldanor.sponic.model

/** A subtitle language: its ISO 639-1 code and its name. */
data class Language(val code: String, val name: String) {
    companion object {
        /**
         * Order matters: MainActivity uses the first entry, English, when the device language
         * matches none of these.
         */
        val ALL = listOf(
            Language("en", "English"),
            Language("es", "Spanish"),
            Language("fr", "French"),
            Language("de", "German"),
            Language("it", "Italian"),
            Language("pt", "Portuguese"),
            Language("nl", "Dutch"),
            Language("pl", "Polish"),
            Language("ru", "Russian"),
            Language("uk", "Ukrainian"),
            Language("tr", "Turkish"),
            Language("ar", "Arabic"),
            Language("hi", "Hindi"),
            Language("zh", "Chinese"),
            Language("ja", "Japanese"),
            Language("ko", "Korean"),
        )
    }
}
