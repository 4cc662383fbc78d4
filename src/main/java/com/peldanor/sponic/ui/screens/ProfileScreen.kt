/*
 * Renders an editable profile form and, alongside it, a profile fetched from a remote host for the
 * signed-in user. All editable values live in one MutableState<ProfileFormState> created by
 * ProfileScreen; each section composable reads form.value and writes back a copy with one field
 * changed, so the header card redraws from the same state as the user types. A LaunchedEffect
 * keyed on the Google ID token fetches the host profile through HostMvpProfileClient and hands
 * either the response or an error code to interviewResult. The save button passes the current form
 * value to the caller and shows a confirmation that clears itself after two seconds.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.network.HostMvpProfileClient

/**
 * The empty first entry stands for no choice: GenderDropdown shows it as "-- Select --", and
 * picking it stores an empty gender.
 */
private val GENDER_OPTIONS = listOf("", "Male", "Female", "Non-binary", "Prefer not to say")

/**
 * Chip labels double as stored values, because OptionChips matches selections against these
 * strings with `in`; renaming an entry leaves older saved selections without a chip, though they
 * remain in the list, since toggling only adds or removes the tapped option.
 */
private val DIETARY_OPTIONS = listOf(
    "Vegetarian", "Vegan", "Gluten-Free", "Dairy-Free", "Keto", "Halal", "Kosher",
    "Pescatarian", "Nut-Free", "Low-Carb", "Paleo", "No Sugar",
    "Mediterranean", "Whole30", "Flexitarian", "Carnivore", "16:8 IF", "OMAD", "5:2 IF",
    "Low-FODMAP", "Raw Food", "Ayurvedic", "Macrobiotic", "Fruitarian"
)

/**
 * Same matching rule as DIETARY_OPTIONS: the strings here are exactly what gets stored in
 * ProfileFormState.allergies.
 */
private val ALLERGY_OPTIONS = listOf(
    "Milk", "Eggs", "Peanuts", "Tree Nuts", "Wheat", "Soy", "Shellfish", "Fish", "Sesame",
    "Gluten", "Penicillin", "Sulphites", "Latex", "Corn", "Caffeine", "Alcohol",
    "MSG", "Red Dye", "Nightshades", "Histamine"
)

/**
 * userName and userEmail seed the form only when initialProfile is null; googleIdToken enables the
 * remote fetch, and onRedoInterview is passed through to interviewResult unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    userName: String,
    userPhoto: String?,
    userEmail: String,
    onProfileSaved: (ProfileFormState) -> Unit,
    onBack: () -> Unit,
    initialProfile: ProfileFormState? = null,
    googleIdToken: String? = null,
    onRedoInterview: (() -> Unit)? = null
) {
    // Result of the host profile fetch; it stays null until a fetch succeeds for the current
    // token.
    var hostProfile by remember { mutableStateOf<HostMvpProfileClient.Response?>(null) }
    // Error code from a failed fetch; at most one of hostProfile and hostProfileError is non-null
    // after a fetch, because both are cleared at the start of each launch.
    var hostProfileError by remember { mutableStateOf<String?>(null) }
    // Keyed on the token, so a new token cancels any running fetch and starts another. Clearing
    // both values first keeps a previous token's profile or error from showing, and a null token
    // leaves both null with no request made.
    LaunchedEffect(googleIdToken) {
        hostProfile = null
        hostProfileError = null
        val token = googleIdToken ?: return@LaunchedEffect
        // A fresh client is built for every launch of the effect rather than kept across
        // recompositions.
        val client = HostMvpProfileClient()
        // Ok stores the response and Error stores only its errorCode; the other value keeps the
        // null set just above.
        when (val r = client.fetchProfile(token)) {
            is HostMvpProfileClient.Result.Ok -> hostProfile = r.response
            is HostMvpProfileClient.Result.Error -> hostProfileError = r.errorCode
        }
    }
    // remember has no keys, so the initial values are read once per composition entry; later
    // changes to initialProfile, userName or userEmail do not reset fields the user has edited.
    // With initialProfile null and userName "Ana", the form starts with firstName "Ana", the given
    // email and ProfileFormState's defaults elsewhere.
    val form = remember {
        mutableStateOf(initialProfile ?: ProfileFormState(
            firstName = userName,
            email = userEmail
        ))
    }
    // Drives the "Profile saved!" text below the button.
    val saved = remember { mutableStateOf(false) }

    // Auto-hide saved feedback
    LaunchedEffect(saved.value) {
        // The effect restarts only when saved.value changes, so saving again while the message is
        // showing does not extend it: the message hides two seconds after the first save.
        if (saved.value) {
            // Suspends for 2000 ms; if saved.value changes before then, the effect is cancelled
            // and the reset below is skipped.
            kotlinx.coroutines.delay(2000)
            saved.value = false
        }
    }

    // The scaffold's inner padding is applied before verticalScroll so content scrolls beneath the
    // top bar without being hidden by it, and the 16 dp padding after it scrolls with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profile", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("← Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    ) { pv ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pv)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Profile card (name + email from the form)
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                // Header built from the live form, so edits to first name show here at once.
                Row(
                    Modifier.padding(20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary),
                        contentAlignment = Alignment.Center
                    ) {
                        // take(1) on an empty first name yields "", leaving the circle blank;
                        // "maria" becomes "M".
                        Text(
                            form.value.firstName.take(1).uppercase(),
                            style = MaterialTheme.typography.headlineMedium,
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(
                            form.value.firstName,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            form.value.email,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // This card shows the remote fetch state, not the local form.
            SectionLabel("From your AI interview")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f))
            ) {
                // Called inside the Card's column scope with the fetch state and the optional redo
                // callback.
                interviewResult(
                    onRedoInterview = onRedoInterview,
                    hostProfile = hostProfile,
                    hostProfileError = hostProfileError
                )
            }

            SectionLabel("Personal URL")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                // From here on every section receives the same MutableState, so edits in any card
                // land in the one object passed to onProfileSaved.
                personalUrlSection(form)
            }

            SectionLabel("Name")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                nameSection(form)
            }

            SectionLabel("Contact & Work")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                contactWorkSection(form)
            }

            SectionLabel("Personal Details")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                personalDetailsSection(form)
            }

            SectionLabel("Bio")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                bioSection(form)
            }

            SectionLabel("Social Accounts")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                socialAccountsSection(form)
            }

            SectionLabel("Dietary Preferences")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                dietarySection(form)
            }

            SectionLabel("Allergies")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                allergiesSection(form)
            }

            SectionLabel("Interest Areas")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                // Unlike the neighbouring sections, this is not wrapped in SectionFields, so it
                // gets none of that 16 dp padding or 8 dp spacing.
                interestsSection(form)
            }

            SectionLabel("Musical Preferences")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                musicalSection(form)
            }

            SectionLabel("Fitness")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                fitnessSection(form)
            }

            // The callback receives the form value at the moment of the click, and the
            // confirmation flag is set right after without waiting on any result from
            // onProfileSaved.
            Button(
                onClick = {
                    onProfileSaved(form.value)
                    saved.value = true
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                saveLabel()
            }

            // Visible only while the flag is true; the effect above clears it after the delay.
            if (saved.value) {
                Text(
                    "Profile saved!",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
            }

            // Extra space below the last item so it is not flush with the bottom edge when
            // scrolled to the end.
            Spacer(Modifier.height(16.dp))
        }
    }
}

// ── Section components ──────────────────────────────────────────────────────

@Composable
internal fun SectionLabel(text: String) {
    // Heading placed above each card, outside it, in the scrolling column.
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Both the shown value and each option's text map an empty string to "-- Select --", so the blank
 * GENDER_OPTIONS entry reads as a placeholder while still storing "".
 */
@Composable
private fun GenderDropdown(selected: String, onSelected: (String) -> Unit) = OptionDropdown(
    selected.ifEmpty { "-- Select --" }, "Gender (Optional)", GENDER_OPTIONS, { it.ifEmpty { "-- Select --" } }, onSelected
)

/** A read-only field showing [value]; tapping it lists [options], and picking one closes the list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun <T> OptionDropdown(
    value: String,
    label: String?,
    options: List<T>,
    optionText: (T) -> String,
    onSelected: (T) -> Unit,
) {
    // Each OptionDropdown instance keeps its own open/closed flag, so several dropdowns on a
    // screen open independently.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it }
    ) {
        // The field never takes typed input: onValueChange ignores edits and readOnly is set, so
        // value changes only through onSelected in the parent.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            enabled = false,
            label = label?.let { { Text(it, style = MaterialTheme.typography.bodySmall) } },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(),
            textStyle = MaterialTheme.typography.bodyMedium
        )
        // Dismissing by tapping outside closes the list without calling onSelected, leaving the
        // value as it was.
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            // Picking an item reports it first and then closes the list.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionText(option)) },
                    onClick = {
                        onSelected(option)
                        expanded.value = false
                    }
                )
            }
        }
    }
}

/** A section's fields, in the card's padding. */
@Composable
private fun SectionFields(content: @Composable ColumnScope.() -> Unit) {
    // Shared wrapper for most sections: 16 dp inside the card and 8 dp between fields.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** One labelled text field of the form. */
@Composable
private fun FormField(label: String, value: String, minLines: Int = 1, onValueChange: (String) -> Unit) {
    // Stateless: the text shown is always the passed value, so the caller must write changes back
    // for typing to appear.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        minLines = minLines
    )
}

/** One chip per option; a tap adds the option to [selected] or takes it out. */
@Composable
private fun OptionChips(options: List<String>, selected: List<String>, onChange: (List<String>) -> Unit) {
    // FlowRow wraps chips onto new lines when a row fills the card's width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A tap adds an option to the end or removes it, so the stored list keeps tap order rather
        // than options order: with [Vegan], tapping Keto gives [Vegan, Keto] and then tapping
        // Vegan gives [Keto].
        options.forEach { option ->
            FilterChip(
                selected = option in selected,
                onClick = { onChange(if (option in selected) selected - option else selected + option) },
                label = { Text(option) }
            )
        }
    }
}

@Composable
private fun personalUrlSection(form: MutableState<ProfileFormState>) = SectionFields {
    // Each setter replaces the whole ProfileFormState with a copy, which is what lets Compose
    // notice the change and redraw every reader of form.value.
    FormField("Personal URL", form.value.personalUrl) { form.value = form.value.copy(personalUrl = it) }
}

@Composable
private fun nameSection(form: MutableState<ProfileFormState>) = SectionFields {
    // First name also feeds the header's avatar letter and title.
    FormField("First name", form.value.firstName) { form.value = form.value.copy(firstName = it) }
    FormField("Last name", form.value.lastName) { form.value = form.value.copy(lastName = it) }
    FormField("Display name", form.value.displayName) { form.value = form.value.copy(displayName = it) }
}

@Composable
private fun contactWorkSection(form: MutableState<ProfileFormState>) = SectionFields {
    FormField("Phone", form.value.phone) { form.value = form.value.copy(phone = it) }
    FormField("Second phone", form.value.phone2) { form.value = form.value.copy(phone2 = it) }
    FormField("WhatsApp", form.value.whatsapp) { form.value = form.value.copy(whatsapp = it) }
    FormField("Job title", form.value.jobTitle) { form.value = form.value.copy(jobTitle = it) }
}

@Composable
private fun personalDetailsSection(form: MutableState<ProfileFormState>) = SectionFields {
    // An empty stored gender displays as the placeholder.
    GenderDropdown(
        selected = form.value.gender,
        onSelected = { form.value = form.value.copy(gender = it) }
    )
    FormField("Birthday", form.value.birthday) { form.value = form.value.copy(birthday = it) }
    FormField("Nationality", form.value.nationality) { form.value = form.value.copy(nationality = it) }
    FormField("Based in", form.value.locationBase) { form.value = form.value.copy(locationBase = it) }
}

@Composable
private fun bioSection(form: MutableState<ProfileFormState>) = SectionFields {
    // minLines 3 makes the bio box start taller; the field still grows as more text is typed.
    FormField("Bio", form.value.bio, minLines = 3) { form.value = form.value.copy(bio = it) }
}

@Composable
private fun socialAccountsSection(form: MutableState<ProfileFormState>) = SectionFields {
    FormField("Instagram", form.value.instagram) { form.value = form.value.copy(instagram = it) }
    FormField("Telegram", form.value.telegram) { form.value = form.value.copy(telegram = it) }
    FormField("Facebook", form.value.facebook) { form.value = form.value.copy(facebook = it) }
}

@Composable
private fun dietarySection(form: MutableState<ProfileFormState>) = SectionFields {
    // Chip selections and free text are stored separately, so values typed here never appear as
    // chips.
    OptionChips(DIETARY_OPTIONS, form.value.dietaryPreferences) { form.value = form.value.copy(dietaryPreferences = it) }
    FormField("Other dietary needs", form.value.dietaryOther) { form.value = form.value.copy(dietaryOther = it) }
}

@Composable
private fun allergiesSection(form: MutableState<ProfileFormState>) = SectionFields {
    // As with diet, listed allergies and the free-text field are kept apart in the form state.
    OptionChips(ALLERGY_OPTIONS, form.value.allergies) { form.value = form.value.copy(allergies = it) }
    FormField("Other allergies", form.value.allergiesOther) { form.value = form.value.copy(allergiesOther = it) }
}

@Composable
private fun ColumnScope.interestsSection(form: MutableState<ProfileFormState>) {
    // A ProfileScreenCardContent is built around the shared form on each recomposition and its
    // Content is called with that object as receiver.
    with(ProfileScreenCardContent(form)) { Content() }
}

@Composable
private fun musicalSection(form: MutableState<ProfileFormState>) = SectionFields {
    // One free-text field, kept as plain text rather than chips.
    FormField("Musical preferences", form.value.musicalPreferences) { form.value = form.value.copy(musicalPreferences = it) }
}

@Composable
private fun fitnessSection(form: MutableState<ProfileFormState>) = SectionFields {
    // Goals and preferences are two separate text fields written to separate properties.
    FormField("Fitness goals", form.value.fitnessGoals) { form.value = form.value.copy(fitnessGoals = it) }
    FormField("Fitness preferences", form.value.fitnessPreferences) { form.value = form.value.copy(fitnessPreferences = it) }
}

@Composable
private fun saveLabel() {
    // Fixed label for the save button, taking no parameters.
    Text("Save Profile")
}
