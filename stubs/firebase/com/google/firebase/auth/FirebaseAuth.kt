// Stand-in for Firebase Auth, a sign-in service that is not served here. Accounts live in memory
// for the process; the Tasks are the real ones of play-services-tasks.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    private class Account(val password: String, val user: FirebaseUser)

    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    /** Fails when the email already has an account; else signs the new user in. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // Only a repeated email fails here. Firebase also rejects a malformed email or a password
        // under six characters, and it throws FirebaseAuthUserCollisionException, not a plain
        // Exception.
        if (email in accounts) {
            return Tasks.forException(Exception("The email address is already in use by another account."))
        }
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28))
        accounts[email] = Account(password, user)
        currentUser = user
        // The returned Task is already complete, whereas Firebase's completes only after the
        // server replies.
        return Tasks.forResult(AuthResult())
    }

    /** Fails on an unknown email or a wrong password; else signs that user in. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]
        if (account == null || account.password != password) {
            return Tasks.forException(Exception("The email address or the password is wrong."))
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser(val uid: String) {

    var displayName: String? = null
        private set

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        displayName = request.displayName
        return Tasks.forResult(null)
    }
}

class AuthResult

class UserProfileChangeRequest private constructor(val displayName: String?) {

    class Builder {
        private var displayName: String? = null

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }

        fun build() = UserProfileChangeRequest(displayName)
    }
}
