package com.peldanor.sponic

import com.peldanor.sponic.model.AppMode

// Every navigable screen as a type-safe sealed class.
sealed class Screen {
    data object Home : Screen()
    data object Transcript : Screen()
    data object Recordings : Screen()
    data object TranslationHistory : Screen()
    object LobbyList : Screen()
    data object Profile : Screen()

    /**
     * Data class equality compares mode, so Active screens in different modes count as different
     * destinations.
     */
    data class Active(val mode: AppMode) : Screen()

    // Dinner host screen: starts in the given mode ("interview" by default),
    // with an optional room and gathering label.
    data class DinnerHost(
        val mode: String = "interview",
        val room: String? = null,
        val gatheringLabel: String? = null,
    ) : Screen()

    data object Login : Screen()
    data object Settings : Screen()

    data object Media : Screen()
}
