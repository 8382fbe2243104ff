package com.calratec.imagefinder.auth

import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import java.util.UUID

/**
 * Stand-in for Firebase Auth's anonymous sign-in, whose service can't be reached here: on first
 * use it makes a random user id and keeps it in the app's default SharedPreferences, so later
 * calls give the same user.
 */
class FirebaseRestAuth private constructor(private val app: FirebaseApp) {

    /**
     * Every read goes to SharedPreferences. The id lasts until the app's data is cleared, and then
     * a new user is made.
     */
    val currentUser: FirebaseRestAuthUser?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
            var userId = preferences.getString(PREF_USER_ID, null)
            if (userId == null) {
                userId = UUID.randomUUID().toString()
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so a read straight after gets this same id.
                preferences.edit().putString(PREF_USER_ID, userId).apply()
            }
            return FirebaseRestAuthUser(userId)
        }

    companion object {
        private const val PREF_USER_ID = "firebase_rest_auth_user_id"
        private val instances = HashMap<String, FirebaseRestAuth>()

        @Synchronized
        fun getInstance(app: FirebaseApp): FirebaseRestAuth =
            instances.getOrPut(app.name) { FirebaseRestAuth(app) }
    }
}
