package com.peldanor.sponic.ui.screens

/**
 * UI representation of the profile form values.
 */
data class ProfileFormState(
    val firstName: String = "",
    val lastName: String = "",
    val displayName: String = "",
    val email: String = "",
    val phone: String = "",
    val phone2: String = "",
    val whatsapp: String = "",
    val gender: String = "",
    val bio: String = "",
    val personalUrl: String = "",
    val jobTitle: String = "",
    val nationality: String = "",
    val locationBase: String = "",
    val birthday: String = "",
    val instagram: String = "",
    val telegram: String = "",
    val facebook: String = "",
    val dietaryPreferences: List<String> = emptyList(),
    val dietaryOther: String = "",
    val allergies: List<String> = emptyList(),
    val allergiesOther: String = "",
    val musicalPreferences: String = "",
    val fitnessGoals: String = "",
    val fitnessPreferences: String = "",
    val interestAreas: List<String> = emptyList()
)
