/*
 * Supplies the shared chrome for screens below Home. BackTopBar draws the primary-colored app bar
 * whose back arrow calls onBack, and BackScreen places that bar in a Scaffold above a scrolling
 * column that holds the caller's content.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The top bar of a screen reached from Home: its title, a back button and optional actions. */
@Composable
internal fun BackTopBar(
    title: @Composable () -> Unit,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The title, navigation icon and action icons all use onPrimary so they stay readable on the
    // primary container.
    TopAppBar(
        title = title,
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The content description is what screen readers announce for the arrow.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimary
        )
    )
}

/** A screen reached from Home: [BackTopBar] with [title] over a scrolling, padded column. */
@Composable
internal fun BackScreen(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Scaffold's inner padding is applied first so content starts below the bar. The 16 dp padding
    // comes after verticalScroll, so it sits inside the scrolled content and moves with it instead
    // of clipping it. Children are spaced 12 dp apart.
    Scaffold(
        topBar = { BackTopBar({ Text(title) }, onBack) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}
