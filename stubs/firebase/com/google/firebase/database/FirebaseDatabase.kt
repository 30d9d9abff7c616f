// Stand-in for the Firebase Realtime Database, a cloud server that is not served here. The data
// tree lives in memory for the process; the Tasks are the real ones of play-services-tasks.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {

    private val root = HashMap<String, Any?>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String) = reference.child(path)

    @Suppress("UNCHECKED_CAST")
    internal fun read(path: List<String>): Any? =
        path.fold(root as Any?) { node, key -> (node as? Map<String, Any?>)?.get(key) }

    /** Writes [value] at [path]; null removes it, as in Firebase. */
    @Suppress("UNCHECKED_CAST")
    internal fun write(path: List<String>, value: Any?) {
        var node = root
        for (key in path.dropLast(1)) {
            node = node[key] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { node[key] = it }
        }
        // A map that is emptied stays in place and reads as an empty map; in Firebase an emptied
        // node is gone and reads as null.
        if (value == null) node.remove(path.last()) else node[path.last()] = value
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {

    fun child(pathString: String) =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    fun setValue(value: Any?): Task<Void> {
        database.write(path, value)
        return Tasks.forResult(null)
    }

    /** Writes each child of [update] and leaves the other children as they are. */
    fun updateChildren(update: Map<String, Any>): Task<Void> {
        update.forEach { (key, value) -> child(key).setValue(value) }
        return Tasks.forResult(null)
    }

    /** Hands the value at this path to [listener] once, on the main thread. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        // The snapshot shares the live stored maps, unlike Firebase's fixed copy.
        val snapshot = DataSnapshot(database.read(path))
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }
}

class DataSnapshot(val value: Any?)

class DatabaseError

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
