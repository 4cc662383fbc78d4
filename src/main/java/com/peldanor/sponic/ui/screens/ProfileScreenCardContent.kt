/*
 * Renders the editable interest-area section of a profile card, backed by a shared MutableState
 * holding a ProfileFormState. ProfileScreenCardContent draws the chip list and the add row, and
 * InterestAreaChips draws one removable chip per area. Adding and removing both work the same way:
 * they write a new copy of the form into the state instead of changing it in place, so everything
 * reading the state recomposes. The text being typed is kept locally and only reaches the form
 * when the add button succeeds.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Inner content for the profile card: interest-chip flow row plus the
 *  add-new-area row (text field + add-icon button). Owns the ephemeral
 *  `newTag` state so the parent doesn't have to track the text being
 *  composed. */
internal class ProfileScreenCardContent(
    private val form: MutableState<ProfileFormState>
) {
    /**
     * Because Content is declared as a ColumnScope extension inside the class, a caller needs both
     * a ColumnScope and this instance as receivers, for example by calling it inside
     * with(cardContent) from a Column.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            // With no areas, the FlowRow and its 8dp bottom padding are skipped entirely.
            if (form.value.interestAreas.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    InterestAreaChips(form = form)
                }
            }

            // The typed text survives recomposition but resets whenever Content leaves
            // composition, and it is never part of the form.
            var newTag by remember { mutableStateOf("") }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the field whatever row width the spacer and button leave free.
                OutlinedTextField(
                    value = newTag,
                    onValueChange = { newTag = it },
                    modifier = Modifier.weight(1f),
                    label = { InterestAreaLabel() },
                    placeholder = { InterestAreaPlaceholder() },
                    singleLine = true
                )
                Spacer(Modifier.width(8.dp))
                IconButton(onClick = {
                    // Add the trimmed tag only if it is non-blank and not already present
                    val trimmed = newTag.trim()
                    if (trimmed.isNotEmpty() && trimmed !in form.value.interestAreas) {
                        // Assigning a copy writes the state, so the chip row recomposes and shows
                        // the new area.
                        form.value = form.value.copy(
                            interestAreas = form.value.interestAreas + trimmed
                        )
                        // The field is cleared only on a successful add; blank or duplicate input
                        // stays in the field.
                        newTag = ""
                    }
                }) { AddInterestIcon() }
            }
        }
    }
}

/** One chip per interest area; tapping a chip removes that area from the form. */
@Composable
private fun InterestAreaChips(form: MutableState<ProfileFormState>) {
    // Each chip's click writes a copy without that area, so the chip disappears on the next
    // recomposition.
    form.value.interestAreas.forEach { area ->
        InputChip(
            selected = false,
            onClick = { form.value = form.value.copy(interestAreas = form.value.interestAreas - area) },
            label = { Text(area) },
            trailingIcon = { Icon(Icons.Filled.Close, contentDescription = "Remove $area") }
        )
    }
}

@Composable
private fun InterestAreaLabel() {
    Text("Add interest area")
}

@Composable
private fun InterestAreaPlaceholder() {
    Text("e.g. Jazz, hiking")
}

/**
 * The description makes the icon-only add button readable by accessibility services.
 */
@Composable
private fun AddInterestIcon() {
    Icon(Icons.Filled.Add, contentDescription = "Add interest area")
}
