package com.calratec.imagefinder.auth

/**
 * The user that FirebaseRestAuth signed in.
 */
class FirebaseRestAuthUser(val userId: String)
