/*
 * Lets Glide load Firebase Storage references. Registration puts a factory in front of Glide's own
 * loaders, each StorageReference becomes a load keyed by its path, and the fetcher downloads the
 * whole object as bytes and hands Glide a stream over them. Because the key is only the path, a
 * cached image is reused for the same path even if the stored file has changed.
 */
package com.alledor.eggsmash.view

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.GlideModule
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.StorageReference
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Lets `Glide.with(..).load(storageReference)` load a Storage image. Declared in the manifest,
 * since Glide runs here without annotation processing.
 */
class EggSmashGlideModule : GlideModule {

    override fun applyOptions(context: Context, builder: GlideBuilder) {}

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // prepend puts this loader ahead of any other loader registered for StorageReference, so
        // it is tried first.
        registry.prepend(
            StorageReference::class.java,
            InputStream::class.java,
            object : ModelLoaderFactory<StorageReference, InputStream> {
                override fun build(
                    multiFactory: MultiModelLoaderFactory
                ): ModelLoader<StorageReference, InputStream> = StorageLoader()

                override fun teardown() {}
            })
    }

    private class StorageLoader : ModelLoader<StorageReference, InputStream> {
        override fun buildLoadData(
            model: StorageReference, width: Int, height: Int, options: Options
        ): ModelLoader.LoadData<InputStream> =
            ModelLoader.LoadData(ObjectKey(model.path), StorageFetcher(model))

        override fun handles(model: StorageReference): Boolean = true
    }

    /**
     * Glide calls loadData off the main thread, where the download can be awaited.
     */
    private class StorageFetcher(private val ref: StorageReference) : DataFetcher<InputStream> {
        override fun loadData(
            priority: Priority,
            callback: DataFetcher.DataCallback<in InputStream>
        ) {
            try {
                // Long.MAX_VALUE sets no size limit on the download; Tasks.await blocks this
                // worker thread and throws if the task fails.
                callback.onDataReady(ByteArrayInputStream(Tasks.await(ref.getBytes(Long.MAX_VALUE))))
            } catch (e: Exception) {
                // Glide gets the exception and fails the request with it.
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {}

        override fun cancel() {}

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        /**
         * REMOTE tells Glide that the bytes came over the network, which its disk cache strategy
         * takes into account.
         */
        override fun getDataSource(): DataSource = DataSource.REMOTE
    }
}
