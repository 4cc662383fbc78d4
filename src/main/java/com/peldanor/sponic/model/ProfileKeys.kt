/*
 * Holds string key constants for user profile fields and sign-in credentials. It also holds
 * AUTH_KEYS, a list grouping five of them: the user name, email and photo keys and the two Google
 * token keys.
 */
package com.peldanor.sponic.model

object ProfileKeys {
    /**
     * AUTH_KEYS can name constants declared further down because const vals are compile-time
     * constants inlined into the list, so none is read before it is set. A key added to the object
     * is not in this list unless it is also listed here.
     */
    val AUTH_KEYS = listOf(
        USER_NAME, USER_EMAIL, USER_PHOTO,
        GOOGLE_ID_TOKEN, GOOGLE_REFRESH_TOKEN
    )

    // Keys for user profile data
    const val USER_NAME = "user_name"
    const val USER_EMAIL = "user_email"
    const val USER_PHOTO = "user_photo"
    const val PROFILE_FIRST_NAME = "profile_first_name"
    const val PROFILE_LAST_NAME = "profile_last_name"
    const val PROFILE_DISPLAY_NAME = "profile_display_name"

    const val PROFILE_FACEBOOK = "profile_facebook"
    const val PROFILE_INSTAGRAM = "profile_instagram"
    const val PROFILE_PERSONAL_URL = "profile_personal_url"
    const val PROFILE_BIRTHDAY = "profile_birthday"
    const val PROFILE_PHONE = "profile_phone"
    const val PROFILE_PHONE2 = "profile_phone2"
    const val PROFILE_BIO = "profile_bio"
    const val PROFILE_JOB_TITLE = "profile_job_title"
    const val PROFILE_LOCATION_BASE = "profile_location_base"
    const val PROFILE_TELEGRAM = "profile_telegram"
    const val PROFILE_WHATSAPP = "profile_whatsapp"
    const val PROFILE_GENDER = "profile_gender"
    const val PROFILE_NATIONALITY = "profile_nationality"
    const val PROFILE_INTEREST_AREAS = "profile_interest_areas"
    const val PROFILE_MUSICAL_PREFERENCES = "profile_musical_preferences"
    const val PROFILE_FITNESS_GOALS = "profile_fitness_goals"
    const val PROFILE_FITNESS_PREFERENCES = "profile_fitness_preferences"
    const val PROFILE_DIETARY_PREFS = "profile_dietary_prefs"
    /**
     * The two Google token keys sit among the profile keys but, unlike those, belong to AUTH_KEYS.
     */
    const val GOOGLE_ID_TOKEN = "google_id_token"
    const val GOOGLE_REFRESH_TOKEN = "google_refresh_token"

    const val PROFILE_ALLERGIES = "profile_allergies"
    const val PROFILE_ALLERGIES_OTHER = "profile_allergies_other"
    const val PROFILE_DIETARY_OTHER = "profile_dietary_other"
}
