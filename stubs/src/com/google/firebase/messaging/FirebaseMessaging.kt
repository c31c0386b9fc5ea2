// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google Play services:
// the token is made once per app instance from a random UUID and handed over in a real Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val instanceToken = UUID.randomUUID().toString()

    /**
     * Already complete, unlike Firebase's token task, which may still be pending.
     */
    val token: Task<String>
        get() = Tasks.forResult(instanceToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
