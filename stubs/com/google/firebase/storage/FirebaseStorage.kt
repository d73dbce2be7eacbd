// Stand-in for Firebase Storage: bytes kept by path in this process, seeded with a few pattern images.
package com.google.firebase.storage

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

class FirebaseStorage private constructor() {

    private val files = HashMap<String, ByteArray>()
    private var seeded = false

    val reference: StorageReference get() = StorageReference(this, "")

    /** Runs [block] on the stored files, adding the seed patterns on first use. */
    internal fun <T> files(block: (MutableMap<String, ByteArray>) -> T): T = synchronized(this) {
        if (!seeded) {
            seeded = true
            for ((i, name) in listOf("checks", "stripes", "dots").withIndex()) files["patterns/$name.png"] = pattern(i)
        }
        block(files)
    }

    /** A 120x160 PNG: checks, stripes or dots on a transparent ground. */
    private fun pattern(kind: Int): ByteArray {
        val w = 120
        val colors = intArrayOf(0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0xFF43A047.toInt())
        val px = IntArray(w * 160) { i ->
            val x = i % w
            val y = i / w
            val on = when (kind) {
                0 -> (x / 15 + y / 15) % 2 == 0
                1 -> y / 12 % 2 == 0
                else -> (x % 30 - 15) * (x % 30 - 15) + (y % 30 - 15) * (y % 30 - 15) < 64
            }
            if (on) colors[kind] else Color.TRANSPARENT
        }
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(px, w, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    companion object {
        private val instance = FirebaseStorage()

        fun getInstance() = instance

        /** Drops all stored bytes (the seed patterns come back on next use); for tests. */
        fun reset() = synchronized(instance) {
            instance.files.clear()
            instance.seeded = false
        }
    }
}

/** A path in the store ("" is the root); [path] starts with "/". */
class StorageReference internal constructor(private val storage: FirebaseStorage, private val key: String) {

    val name: String get() = key.substringAfterLast('/')

    val path: String get() = "/$key"

    val downloadUrl: Task<Uri> get() = found { Uri.parse("gs://eggsmash/$key") }

    fun child(path: String) = StorageReference(storage, "$key/$path".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): UploadTask {
        storage.files { it[key] = bytes.copyOf() }
        return UploadTask(UploadTask.TaskSnapshot(bytes.size.toLong(), bytes.size.toLong()))
    }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = storage.files { it[key] }
        ?.let { if (it.size > maxDownloadSizeBytes) Tasks.forException(IllegalStateException("Too large: $path")) else Tasks.forResult(it.copyOf()) }
        ?: notFound()

    fun delete(): Task<Void> = if (storage.files { it.remove(key) } != null) Tasks.forResult<Void>(null) else notFound()

    /** The objects directly under this path. */
    fun listAll(): Task<ListResult> = Tasks.forResult(ListResult(storage.files { files ->
        files.keys.filter { it.substringBeforeLast('/', "") == key }.sorted().map { StorageReference(storage, it) }
    }))

    private fun <T> found(result: () -> T): Task<T> = if (storage.files { key in it }) Tasks.forResult(result()) else notFound()

    private fun <T> notFound(): Task<T> = Tasks.forException(FileNotFoundException("Object does not exist at location: $path"))
}

class ListResult internal constructor(val items: List<StorageReference>)

/** An upload that is already done; progress listeners get one snapshot of all bytes, on the main thread. */
class UploadTask internal constructor(private val snapshot: TaskSnapshot) {

    private val task = Tasks.forResult(snapshot)

    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    fun addOnProgressListener(listener: (TaskSnapshot) -> Unit) = apply {
        Handler(Looper.getMainLooper()).post { listener(snapshot) }
    }

    fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> = task.addOnSuccessListener(listener)
}
