/*
 * Stand-in for BigImageViewer's FrescoImageLoader (com.github.piasy:FrescoImageLoader), which is not
 * served. It has the members the app and BigImageViewer call, and loads for real through the served
 * Fresco: each image is fetched by Fresco's pipeline (network or file) and handed on as a file.
 */
package com.github.piasy.biv.loader.fresco

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.memory.PooledByteBuffer
import com.facebook.common.memory.PooledByteBufferInputStream
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.request.ImageRequest
import com.github.piasy.biv.loader.ImageLoader
import java.io.File

class FrescoImageLoader private constructor(private val context: Context) : ImageLoader {

    private val requests = HashMap<Int, DataSource<*>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun loadImage(requestId: Int, uri: Uri, callback: ImageLoader.Callback) {
        val dataSource = Fresco.getImagePipeline().fetchEncodedImage(request(uri), true)
        synchronized(requests) { requests.put(requestId, dataSource)?.close() }
        mainHandler.post { callback.onStart() }
        dataSource.subscribe(object : BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            override fun onNewResultImpl(source: DataSource<CloseableReference<PooledByteBuffer>>) {
                if (!source.isFinished) return
                val reference = source.result ?: return onFailureImpl(source)
                try {
                    val file = File(context.cacheDir, "biv/${uri.toString().hashCode()}")
                    file.parentFile?.mkdirs()
                    PooledByteBufferInputStream(reference.get()).use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                    mainHandler.post {
                        // The image type is always passed as 0, and every load is reported as a
                        // cache miss even when the file is already on disk. BigImageViewer's own
                        // loader reports a cache hit for images in Fresco's disk cache and works
                        // out the type from the file.
                        callback.onCacheMiss(0, file)
                        callback.onFinish()
                        callback.onSuccess(file)
                    }
                } catch (e: Exception) {
                    mainHandler.post { callback.onFail(e) }
                } finally {
                    CloseableReference.closeSafely(reference)
                    forget(requestId, source)
                }
            }

            override fun onFailureImpl(source: DataSource<CloseableReference<PooledByteBuffer>>) {
                val error = Exception(source.failureCause ?: IllegalStateException("No image: $uri"))
                mainHandler.post { callback.onFail(error) }
                forget(requestId, source)
            }

            override fun onProgressUpdate(source: DataSource<CloseableReference<PooledByteBuffer>>) {
                val progress = (source.progress * 100).toInt()
                mainHandler.post { callback.onProgress(progress) }
            }
        }, CallerThreadExecutor.getInstance())
    }

    override fun prefetch(uri: Uri) {
        Fresco.getImagePipeline().prefetchToDiskCache(request(uri), false)
    }

    private fun request(uri: Uri) = ImageRequest.fromUri(uri)

    override fun cancel(requestId: Int) {
        synchronized(requests) { requests.remove(requestId) }?.close()
    }

    override fun cancelAll() {
        synchronized(requests) { requests.values.toList().also { requests.clear() } }.forEach { it.close() }
    }

    private fun forget(requestId: Int, source: DataSource<*>) {
        synchronized(requests) { if (requests[requestId] === source) requests.remove(requestId) }
    }

    companion object {
        /** Initialises Fresco, which the loader and the reader's cache eviction use. */
        @JvmStatic
        fun with(context: Context): FrescoImageLoader {
            if (!Fresco.hasBeenInitialized()) {
                // Java buffers hold the encoded bytes, so no native library of Fresco's is needed.
                Fresco.initialize(context, ImagePipelineConfig.newBuilder(context)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .build())
            }
            return FrescoImageLoader(context)
        }
    }
}
