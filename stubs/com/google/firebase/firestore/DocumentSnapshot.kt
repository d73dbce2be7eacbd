// Stand-in for Firestore's DocumentSnapshot, QueryDocumentSnapshot and QuerySnapshot.
package com.google.firebase.firestore

/**
 * A copy of a document's fields at one moment; [data] is null when the document does not exist.
 */
open class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {

    val id: String get() = reference.id

    fun exists() = data != null

    /** The value at a dotted field path, or null. */
    fun get(field: String): Any? = lookup(data, field).takeIf { it !== MISSING }

    /** The fields as an object of [cls] (through Gson), or null when the document does not exist. */
    open fun <T> toObject(cls: Class<T>): T? = data?.let { decode(it, cls) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, data: Map<String, Any?>) :
    DocumentSnapshot(reference, data) {

    override fun <T> toObject(cls: Class<T>): T = super.toObject(cls)!!
}

class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {

    val documents: List<DocumentSnapshot> get() = docs

    override fun iterator() = docs.iterator()

    fun size() = docs.size
}
