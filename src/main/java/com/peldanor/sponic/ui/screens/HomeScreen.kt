/*
 * Draws the signed-in home screen: a top bar with a navigation menu and account actions, a server
 * status card, then a column of gathering entries and mode buttons. All data and callbacks come
 * from the caller. The only state held here is whether each of the two top-bar menus is open.
 * Gatherings pass through isVisibleSoon before they are drawn, and each one that is kept becomes a
 * GatheringCard whose action depends on the interview flag and on whether the gathering is
 * joinable now.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.AppMode
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.ServerStatus
import com.peldanor.sponic.network.MyGatheringsClient

/** Main home screen: server status, mode selection, and account menu */
@Composable
fun HomeScreen(
    userName: String,
    userPhoto: String?,
    language: Language,
    serverStatus: ServerStatus?,
    hasCompletedInterview: Boolean?,
    myGatherings: List<MyGatheringsClient.Gathering>,
    onModeSelected: (AppMode) -> Unit,
    onRecordingsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onProfileClick: () -> Unit,
    onDinnerHostClick: () -> Unit,
    onGatheringClick: () -> Unit,
    onJoinGathering: (MyGatheringsClient.Gathering) -> Unit,
    onTranscriptClick: () -> Unit,
    onMediaClick: () -> Unit,
    onLogout: () -> Unit
) {
    // A delegated Boolean is enough here, because only this function opens and closes the
    // navigation menu.
    var showNavMenu by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate, so TopAppBarActions receives the
    // holder itself and can both read and change whether the account menu is open.
    val showAccountMenu = remember { mutableStateOf(false) }
    // The Scaffold's content padding is applied before the fixed 24dp, so the column starts below
    // the top bar rather than under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = userName, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    Box {
                        // The Box groups the button with its DropdownMenu, so the menu opens next
                        // to the icon.
                        IconButton(onClick = { showNavMenu = true }) {
                            Icon(Icons.Filled.Menu, contentDescription = "Menu")
                        }
                        // Tapping outside the menu closes it without calling any callback.
                        DropdownMenu(expanded = showNavMenu, onDismissRequest = { showNavMenu = false }) {
                            // Each item closes the menu before calling its callback, so the menu
                            // is not left open when the caller navigates away.
                            DropdownMenuItem(text = { Text("Basic Profile Interview") }, onClick = { showNavMenu = false; onDinnerHostClick() })
                            DropdownMenuItem(text = { Text("Gatherings") }, onClick = { showNavMenu = false; onGatheringClick() })
                        }
                    }
                },
                actions = {
                    TopAppBarActions(
                        state = showAccountMenu,
                        userName = userName,
                        onProfileClick = onProfileClick,
                        onSettingsClick = onSettingsClick,
                        onTranscriptClick = onTranscriptClick,
                        onRecordingsClick = onRecordingsClick,
                        onMediaClick = onMediaClick,
                        onLogout = onLogout,
                    )(this)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
                // Server status card
                if (serverStatus != null) StatusCard(serverStatus, language) else Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) { Text("Speaker offline — check your connection", modifier = Modifier.padding(16.dp), fontWeight = FontWeight.Bold) }

                Spacer(Modifier.height(32.dp))

                // The section heading is shown even when no gathering passes the filter and only
                // the two mode buttons follow.
                Text("Gatherings", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(16.dp))

                // A null flag means the interview status is unknown, and this button stays hidden
                // until the caller reports false.
                if (hasCompletedInterview == false) {
                    ModeButton(
                        icon = Icons.Filled.Person,
                        title = "Basic Profile Interview",
                        description = "Meet the AI host and create your member profile",
                        onClick = onDinnerHostClick
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // Only gatherings that are joinable now or start within two hours are listed. Each
                // card is passed hasCompletedInterview == true, so a null flag counts as not
                // completed there, and the card offers the interview instead of a join.
                myGatherings.filter { isVisibleSoon(it) }.forEach { g ->
                    GatheringCard(g, hasCompletedInterview == true, onDinnerHostClick) { onJoinGathering(g) }
                    Spacer(Modifier.height(12.dp))
                }

                // Subtitles and Speak + View are always shown, whatever the server status or
                // gatherings.
                ModeButton(
                    icon = Icons.Filled.Subtitles,
                    title = "View Subtitles",
                    description = "Watch translated subtitles from speakers",
                    onClick = { onModeSelected(AppMode.SUBTITLES) }
                )

                Spacer(Modifier.height(12.dp))

                ModeButton(
                    icon = Icons.Filled.Mic,
                    title = "Speak + View",
                    description = "Use your mic to broadcast and view subtitles",
                    onClick = { onModeSelected(AppMode.BOTH) }
                )
        }
    }
}

/** Status card showing speaker online state, listener count and language */
@Composable
private fun StatusCard(status: ServerStatus, language: Language) {
    // Inactive status falls back to surfaceVariant, so an idle server still gets a card; only a
    // null status shows the error card in HomeScreen.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (status.active) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (status.active) "Live" else "Idle",
                    color = if (status.active) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The count is shown as given, so 1 reads "1 listener(s) connected".
            Text(
                text = "${status.listeners} listener(s) connected",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = "Your language: ${language.name}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Builds one gathering card by picking the title, description, click action and enabled state
 * together. Order matters: a missing interview is checked first, so an unprofiled user is sent to
 * the interview even when the gathering is live. A joinable gathering comes next, and anything
 * else gives a disabled card with a no-op click.
 */
@Composable
private fun GatheringCard(
    gathering: MyGatheringsClient.Gathering,
    hasCompletedInterview: Boolean,
    onPreInterview: () -> Unit,
    onJoin: () -> Unit
) {
    // A null or blank label becomes "Gathering", so titles such as "Join Gathering" never come out
    // empty.
    val label = gathering.label?.takeIf { it.isNotBlank() } ?: "Gathering"
    // Null parts are dropped before joining. Only a time of "18:30" gives "18:30", and when both
    // parts are null the empty string becomes "Date TBD".
    val whenStr = listOfNotNull(gathering.event_date, gathering.event_time).joinToString(" ").ifBlank { "Date TBD" }
    // The Quad is destructured in field order into title, description, onClick and enabled, so the
    // branches must list their values in that order.
    val (title, description, onClick, enabled) = when {
        !hasCompletedInterview -> Quad("Basic Profile Interview", "Complete your profile before joining $label", onPreInterview, true)
        // is_joinable_now() is checked before the date window. This matches isVisibleSoon, where a
        // joinable gathering is kept whatever its date.
        gathering.is_joinable_now() -> Quad("Join $label", "Live now — tap to enter", onJoin, true)
        else -> Quad(label, "Ready — $whenStr", { }, false)
    }
    // With enabled false the Card ignores taps, so the no-op lambda in the last branch is never
    // called.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        colors = CardDefaults.cardColors(
            containerColor = if (enabled) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceVariant
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative (no content description) and is tinted grey on disabled cards
            // to match the dimmed container.
            Icon(Icons.Filled.Groups, null, modifier = Modifier.size(36.dp), tint = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(modifier = Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Visible only: joinable now, or event starts within 2 hours. */
private fun isVisibleSoon(g: MyGatheringsClient.Gathering): Boolean {
    // A joinable gathering is always visible, even with no date or a date outside the window.
    if (g.is_joinable_now()) return true
    // Without a date the start time cannot be worked out, so the gathering is hidden.
    val date = g.event_date ?: return false
    // A missing time counts as midnight, and a missing or blank timezone counts as UTC.
    val time = g.event_time ?: "00:00:00"
    val tz = g.event_timezone?.takeIf { it.isNotBlank() } ?: "UTC"
    return try {
        // Brings the time to exactly HH:mm:ss. "18:30:00.000" is cut to "18:30:00", and "18:30"
        // becomes "18:30" + ":00" = "18:30:00".
        val timeStr = when { time.length >= 8 -> time.substring(0, 8); else -> (time + ":00").take(8) }
        val ldt = java.time.LocalDateTime.parse("${date}T${timeStr}")
        // ZoneId.of throws on an unknown zone id, and parse throws on a badly formed date or time.
        // The catch below turns both into "not visible".
        val zdt = ldt.atZone(java.time.ZoneId.of(tz))
        val eventMs = zdt.toInstant().toEpochMilli()
        val now = System.currentTimeMillis()
        val twoHoursMs = 2 * 60 * 60 * 1000L
        // The window is inclusive at both ends and looks forward only. At 17:00 local event time,
        // an 18:30 start (90 minutes ahead) is shown, a 19:30 start is not, and a start already
        // past is hidden unless it is joinable now.
        now <= eventMs && eventMs <= now + twoHoursMs
    } catch (_: Exception) { false }
}

/** Four values, so the gathering card's when can choose them together. */
private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

/** Button card for selecting an app mode with icon, title, and description */
@Composable
private fun ModeButton(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit
) {
    /**
     * Mode buttons are always enabled and always use the surface colour, unlike gathering cards,
     * which can be disabled.
     */
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The weight lets the text column take the width left beside the 36dp icon and spacer,
            // so long descriptions wrap inside the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(text = description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
