// Stand-in for Firestore's Query, CollectionReference and DocumentReference over the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Filters apply first, then the orders (documents lacking an order field drop out, ties go by
 * id), then the limit, whatever the order of the calls.
 */
open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long = Long.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filter: ((Map<String, Any?>) -> Boolean)? = null,
        order: Pair<String, Direction>? = null,
        limit: Long = max
    ) = Query(db, path, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit)

    fun whereEqualTo(field: String, value: Any?) = encode(value).let { v -> copy({ same(lookup(it, field), v) }) }

    /**
     * Any list is taken here, and an empty list simply matches nothing. The real client throws on
     * an empty list or on one over its value limit.
     */
    fun whereIn(field: String, values: List<Any?>) =
        encode(values).let { v -> copy({ lookup(it, field).let { f -> (v as List<*>).any { x -> same(f, x) } } }) }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = copy(order = field to direction)

    fun limit(limit: Long) = copy(limit = limit)

    fun get(): Task<QuerySnapshot> = db.failure(path) ?: Tasks.forResult(synchronized(db) { snapshot() })

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit) =
        db.watch({ snapshot() }, { s -> s.map { it.id to it.data } }, listener)

    private fun snapshot(): QuerySnapshot {
        val sign = { d: Direction -> if (d == Direction.ASCENDING) 1 else -1 }
        val idSign = orders.lastOrNull()?.let { sign(it.second) } ?: 1
        return QuerySnapshot(db.docs.entries
            .filter { it.key.substringBeforeLast('/') == path }
            .map { it.key.substringAfterLast('/') to it.value }
            .filter { (_, m) -> filters.all { f -> f(m) } && orders.all { lookup(m, it.first) !== MISSING } }
            .sortedWith { a, b ->
                orders.map { (f, d) -> cmp(lookup(a.second, f), lookup(b.second, f)) * sign(d) }
                    .firstOrNull { it != 0 } ?: (a.first.compareTo(b.first) * idSign)
            }
            .take(minOf(max, Int.MAX_VALUE.toLong()).toInt())
            .map { (id, m) -> QueryDocumentSnapshot(DocumentReference(db, "$path/$id"), fieldsOf(m)) })
    }

    private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    private fun cmp(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        else -> rank(a) - rank(b)
    }

    /**
     * Lists and maps all share rank 4 and compare as equal here. The real client orders arrays
     * before maps and orders each by its content.
     */
    private fun rank(v: Any?) = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is String -> 3
        else -> 4
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {

    fun document(id: String) = DocumentReference(db, "$path/$id")

    /** Stores [data] under a new random id. */
    fun add(data: Any): Task<DocumentReference> {
        db.failure<DocumentReference>(path)?.let { return it }
        val ref = document((1..20).map { ID_CHARS.random() }.joinToString(""))
        ref.set(data)
        return Tasks.forResult(ref)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun get(): Task<DocumentSnapshot> = db.failure(path) ?: Tasks.forResult(synchronized(db) { snapshot() })

    /**
     * merge writes plain values through put, so a top-level key with dots becomes nested maps
     * here. The real set takes such keys as literal field names.
     */
    fun set(data: Any): Task<Void> = fieldsOf(data).let { src -> db.write(path) { LinkedHashMap<String, Any?>().also { merge(it, src) } } }

    fun set(data: Any, options: SetOptions): Task<Void> =
        fieldsOf(data).let { src -> db.write(path) { (it ?: LinkedHashMap()).also { m -> merge(m, src) } } }

    /** Sets dotted fields ("guest.name") given as field, value, field, value...; fails on a missing document. */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> = db.write(path) {
        it ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        put(it, field, value)
        for (i in moreFieldsAndValues.indices step 2) put(it, moreFieldsAndValues[i] as String, moreFieldsAndValues[i + 1])
        it
    }

    fun delete(): Task<Void> = db.write(path) { null }

    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit) =
        db.watch({ snapshot() }, { it.data }, listener)

    private fun snapshot() = DocumentSnapshot(this, db.docs[path]?.let { fieldsOf(it) })
}
