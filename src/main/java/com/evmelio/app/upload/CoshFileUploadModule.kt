/*
 * Uploads a local file URI from JavaScript through FileUploader and resolves the promise with a
 * map built from the returned summary. Every call queues on one shared executor, so uploads run
 * one at a time in call order, off the bridge thread. Each job builds a fresh FileUploader, and
 * any thrown error rejects with code UPLOAD_FAILED.
 */
package com.evmelio.app.upload

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * CoshFileUpload — native, JS-accessible module that uploads a local file
 * URI to the given upload server on a background thread.
 *
 * `upload()` resolves with:
 *   { url, path, key, filename, originalName, mime, size }
 */
class CoshFileUploadModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    /**
     * One worker thread serves the whole module, so a slow upload delays every later call until it
     * finishes.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    override fun getName(): String = "CoshFileUpload"

    @ReactMethod
    fun upload(
        server: String,
        userId: String,
        uri: String,
        filename: String,
        mime: String,
        kind: String,
        promise: Promise,
    ) {
        io.execute {
            try {
                val uploader = FileUploader(
                    context = reactApplicationContext,
                    apiBaseUrl = server,
                    userId = userId,
                )
                // A blank mime is passed as a null hint, and a blank kind falls back to
                // "attachment".
                val summary = uploader.upload(
                    uriString = uri,
                    filename = filename,
                    contentTypeHint = if (mime.isBlank()) null else mime,
                    kind = kind.ifBlank { "attachment" },
                )
                val out = Arguments.createMap()
                out.putString("url", summary.publicUrl)
                // "path" carries the same publicUrl as "url".
                out.putString("path", summary.publicUrl)
                out.putString("key", summary.key)
                out.putString("filename", summary.filename)
                // The caller's filename wins unless it is blank; an empty filename yields
                // summary.filename.
                out.putString("originalName", filename.ifBlank { summary.filename })
                out.putString("mime", summary.contentType)
                // The size goes into the map as a Double.
                out.putDouble("size", summary.size.toDouble())
                promise.resolve(out)
            } catch (e: Throwable) {
                // A null exception message becomes "upload failed", so the rejection always
                // carries text.
                promise.reject("UPLOAD_FAILED", e.message ?: "upload failed", e)
            }
        }
    }
}
