// Stand-in for the Firestore client: an in-memory document store in this process.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Documents are field maps keyed by their full path ("users/{uid}/friends/{id}"). Writes apply at
 * once; snapshot listeners get the current state, then every change, on the main thread.
 */
class FirebaseFirestore private constructor() {

    internal val docs = HashMap<String, MutableMap<String, Any?>>()
    private val watches = ArrayList<Watch<*>>()

    init {
        seed()
    }

    fun collection(path: String) = CollectionReference(this, path)

    private fun seed() {
        docs["colors/M42Mj0HmDaqd40OY3E8t"] = linkedMapOf(
            "hex" to arrayListOf(
                "#E53935", "#FB8C00", "#FDD835", "#43A047", "#00ACC1",
                "#1E88E5", "#8E24AA", "#D81B60", "#6D4C41", "#212121"
            )
        )
    }

    /** Runs [change] on the stored map of [path] (null when missing), then tells the listeners. */
    internal fun write(path: String, change: (MutableMap<String, Any?>?) -> MutableMap<String, Any?>?): Task<Void> =
        synchronized(this) {
            failure<Void>(path)?.let { return it }
            val fields = try {
                change(docs[path])
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
            if (fields == null) docs.remove(path) else docs[path] = fields
            watches.forEach { it.check() }
            Tasks.forResult<Void>(null)
        }

    /** A failed task when [path]'s collection is in [failing], else null. */
    internal fun <T> failure(path: String): Task<T>? = if (path.substringBefore('/') !in failing) null else
        Tasks.forException(FirebaseFirestoreException("Could not reach the server for $path", FirebaseFirestoreException.Code.UNAVAILABLE))

    internal fun <T> watch(read: () -> T, key: (T) -> Any?, listener: (T?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        synchronized(this) { Watch(read, key, listener).also { watches.add(it); it.check() } }

    private inner class Watch<T>(
        val read: () -> T,
        val key: (T) -> Any?,
        val listener: (T?, FirebaseFirestoreException?) -> Unit
    ) : ListenerRegistration {
        private var last: Any? = this

        /**
         * Posts the snapshot when its content differs from the last one posted. The real client
         * raises it from its own thread, so it reaches the main thread after what the writer posts
         * there right after the write: hence posted from the next turn of the main looper.
         */
        fun check() {
            val snapshot = read()
            val k = key(snapshot)
            if (k == last) return
            last = k
            val main = Handler(Looper.getMainLooper())
            main.post {
                main.post { if (synchronized(this@FirebaseFirestore) { this in watches }) listener(snapshot, null) }
            }
        }

        override fun remove() {
            synchronized(this@FirebaseFirestore) { watches.remove(this) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance() = instance

        /** Top-level collections whose reads and writes fail, as with no network; for tests. */
        val failing = HashSet<String>()

        /** Empties the store (back to the seed data) and drops all listeners; for tests. */
        fun reset() = synchronized(instance) {
            instance.docs.clear()
            instance.watches.clear()
            failing.clear()
            instance.seed()
        }
    }
}

interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor() {
    companion object {
        fun merge() = SetOptions()
    }
}

class FieldValue private constructor(internal val by: Long) {
    companion object {
        fun increment(by: Long) = FieldValue(by)
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND, UNAVAILABLE }
}

private val gson = GsonBuilder().serializeNulls().create()

internal val MISSING = Any()

/** A stored form of [v], as Firestore keeps it: Long, Double, String, Boolean, lists and maps. */
internal fun encode(v: Any?): Any? = when (v) {
    null, is String, is Boolean, is FieldValue -> v
    is Double, is Float -> (v as Number).toDouble()
    is Number -> v.toLong()
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to encode(it.value) }
    is Iterable<*> -> v.mapTo(ArrayList()) { encode(it) }
    is Array<*> -> v.mapTo(ArrayList()) { encode(it) }
    is JsonNull -> null
    is JsonPrimitive -> if (v.isBoolean) v.asBoolean else if (v.isString) v.asString else encode(v.asNumber)
    is JsonObject -> encode(v.entrySet().associate { it.key to it.value })
    else -> encode(gson.toJsonTree(v))
}

@Suppress("UNCHECKED_CAST")
internal fun fieldsOf(data: Any) = encode(data) as MutableMap<String, Any?>

internal fun <T> decode(fields: Map<String, Any?>, cls: Class<T>): T = gson.fromJson(gson.toJsonTree(fields), cls)

/** The value at a dotted [path], or [MISSING]. */
internal fun lookup(fields: Map<*, *>?, path: String): Any? =
    path.split('.').fold<String, Any?>(fields) { v, k -> if (v is Map<*, *> && v.containsKey(k)) v[k] else return MISSING }

/** Sets a dotted [path], making the maps on the way; an increment adds to the number there. */
@Suppress("UNCHECKED_CAST")
internal fun put(fields: MutableMap<String, Any?>, path: String, value: Any?) {
    val keys = path.split('.')
    var m = fields
    for (k in keys.dropLast(1)) m = m[k] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { m[k] = it }
    val k = keys.last()
    m[k] = if (value !is FieldValue) encode(value) else when (val old = m[k]) {
        is Double -> old + value.by
        is Number -> old.toLong() + value.by
        else -> value.by
    }
}

/** Writes [src] into [fields], merging nested maps. */
@Suppress("UNCHECKED_CAST")
internal fun merge(fields: MutableMap<String, Any?>, src: Map<String, Any?>) {
    for ((k, v) in src) {
        if (v is Map<*, *>) {
            val m = fields[k] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { fields[k] = it }
            merge(m, v as Map<String, Any?>)
        } else put(fields, k, v)
    }
}
