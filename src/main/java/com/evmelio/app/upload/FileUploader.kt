/*
 * Uploads a file to a presigned URL with OkHttp. upload reads the URI's bytes through prepareFile
 * and readAllBytes, which may re-encode a large image as WebP in a cache file. It then checks the
 * size cap and POSTs JSON metadata with an x-user-id header to the presign endpoint. Finally it
 * PUTs the bytes to the returned uploadUrl and deletes any temp file in finally. putToPresignedUrl
 * performs only the PUT step. Every call is a blocking execute on the injected client, which
 * defaults to the companion's sharedClient.
 */
package com.evmelio.app.upload

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Pre-signed upload: the backend issues an upload URL and the file is PUT
 * there directly.
 *
 * Two flows:
 *  - upload(uri, ...) from a URI: optional WebP compression for images
 *    > 1 MB, then pre-sign request and PUT.
 *  - putToPresignedUrl(file, url, contentType) when the caller already has
 *    a file and a pre-signed upload URL.
 */
class FileUploader(
    private val context: Context,
    private val apiBaseUrl: String,
    private val userId: String,
    private val http: OkHttpClient = sharedClient,
) {
    /**
     * Returned by upload: filename is the server's name when the presign response has one, and
     * size counts the bytes actually sent, after any compression.
     */
    data class Result(
        val publicUrl: String,
        val key: String,
        val filename: String,
        val contentType: String,
        val size: Long,
    )

    /** Picker URI → pre-sign + PUT. Optional WebP compression for images. */
    fun upload(uriString: String, filename: String, contentTypeHint: String?, kind: String = "attachment"): Result {
        val prepared = prepareFile(uriString, filename, contentTypeHint)
        try {
            val byteSize = prepared.bytes.size.toLong()
            // The cap is checked after compression, so a 12 MB photo that becomes 3 MB of WebP
            // passes. The throw is inside try, so the temp file is still deleted.
            if (byteSize > MAX_BYTES) throw IllegalArgumentException("Файл больше 10 МБ")

            // Trailing slashes on the base are trimmed so the path never gets a double slash.
            val presignUrl = "${apiBaseUrl.trimEnd('/')}/api/upload/presign"
            val presignBody = JSONObject()
                .put("filename", prepared.filename)
                .put("contentType", prepared.contentType)
                .put("size", prepared.bytes.size)
                .put("kind", kind)
                .toString()
            val presignReq = Request.Builder()
                .url(presignUrl)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("x-user-id", userId)
                .post(presignBody.toRequestBody(JSON_MEDIA))
                .build()
            // The body is read before the status check so a JSON error field can become the
            // message. Unparseable text gives an empty object, so failures fall back to the
            // default message, and a successful non-JSON reply makes getString below throw.
            val presigned = http.newCall(presignReq).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
                if (!resp.isSuccessful) throw IllegalStateException(json.optString("error", "Не удалось получить URL загрузки"))
                json
            }
            // uploadUrl and publicUrl are required, while key and filename fall back to defaults.
            val uploadUrl = presigned.getString("uploadUrl")
            val publicUrl = presigned.getString("publicUrl")
            val key = presigned.optString("key", "")
            val serverName = presigned.optString("filename", prepared.filename)

            // The PUT carries no x-user-id and reuses the content type sent to presign.
            val put = Request.Builder()
                .url(uploadUrl)
                .header("Content-Type", prepared.contentType)
                .put(prepared.bytes.toRequestBody(prepared.contentType.toMediaType()))
                .build()
            http.newCall(put).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("S3 PUT failed (${resp.code})")
            }
            return Result(publicUrl, key, serverName, prepared.contentType, prepared.bytes.size.toLong())
        } finally {
            // Runs on success and failure alike; tempFile is null unless the WebP branch wrote
            // one.
            prepared.tempFile?.delete()
        }
    }

    /** Use when the caller already has a file and a pre-signed upload URL. */
    fun putToPresignedUrl(file: File, uploadUrl: String, contentType: String) {
        // OkHttp reads the file as the body; no size cap is applied here.
        val body = file.asRequestBody(contentType.toMediaType())
        val req = Request.Builder()
            .url(uploadUrl)
            .header("Content-Type", contentType)
            .put(body)
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("S3 PUT failed (${resp.code})")
        }
    }

    private fun prepareFile(uriString: String, filename: String, contentTypeHint: String?): Prepared {
        val uri = Uri.parse(uriString)
        // A non-blank hint wins, then an extension lookup, then octet-stream. For example,
        // "scan.PDF" with a null hint gives "pdf" and then application/pdf.
        val contentType = contentTypeHint?.takeIf { it.isNotBlank() }
            ?: guessMime(filename)
            ?: "application/octet-stream"

        val rawBytes = readAllBytes(uri)
        // Either the type or the name can mark an image; exactly 1048576 bytes is not compressed,
        // only more.
        val shouldCompress = (contentType.startsWith("image/") || isImageName(filename)) &&
            rawBytes.size > IMAGE_WEBP_THRESHOLD
        if (shouldCompress) {
            compressToWebP(rawBytes)?.let { webp ->
                if (webp.size < rawBytes.size) {
                    val name = renameExt(filename, "webp")
                    // The bytes are uploaded from memory; this file only exists to be returned and
                    // deleted after the upload.
                    val out = File(context.cacheDir, "upload-${System.currentTimeMillis()}.webp")
                    out.outputStream().use { it.write(webp) }
                    return Prepared(webp, name, "image/webp", out)
                }
            }
        }
        // A blank name is sent as "file".
        return Prepared(rawBytes, filename.ifBlank { "file" }, contentType, null)
    }

    private fun readAllBytes(uri: Uri): ByteArray {
        // The scheme is matched case-insensitively.
        val stream: InputStream? = when (uri.scheme?.lowercase(Locale.ROOT)) {
            ContentResolver.SCHEME_FILE -> uri.path?.let { FileInputStream(it) }
            ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_ANDROID_RESOURCE ->
                context.contentResolver.openInputStream(uri)
            else -> {
                // No known scheme: treat the URI as a plain file path
                val path = uri.path ?: uri.toString().removePrefix("file://")
                FileInputStream(path)
            }
        }
        // This covers openInputStream returning null and a file URI without a path.
        if (stream == null) throw IllegalArgumentException("Не удалось открыть файл")
        return stream.use { it.readBytes() }
    }

    private fun compressToWebP(bytes: ByteArray): ByteArray? {
        // runCatching turns any Throwable, including decode failures, into a null result.
        return runCatching {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            val maxDim = 2048
            var sample = 1
            val w = opts.outWidth
            val h = opts.outHeight
            // The sample doubles until both sides fit within 2048 pixels. For 5000x3000, sample 2
            // leaves 2500, so it goes to 4, giving 1250x750. Failed bounds leave the sizes at -1,
            // so the loop is skipped.
            while (w / sample > maxDim || h / sample > maxDim) sample *= 2
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            // A null bitmap means the bytes could not be decoded.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) ?: return@runCatching null
            try {
                val out = ByteArrayOutputStream()
                // API 30 and later need the explicit lossy constant.
                val fmt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bitmap.CompressFormat.WEBP_LOSSY
                } else {
                    @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
                }
                if (!bmp.compress(fmt, WEBP_QUALITY, out)) return@runCatching null
                out.toByteArray()
            } finally {
                // The bitmap is recycled even when compress fails.
                bmp.recycle()
            }
        }.getOrNull()
    }

    private fun guessMime(name: String): String? {
        // Names with no dot give an empty extension, so the lookup is skipped.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    /**
     * The whole name must end in one of these extensions; the regex is rebuilt on every call.
     */
    private fun isImageName(name: String): Boolean =
        Regex(".*\\.(png|jpe?g|gif|webp|bmp|heic|heif)$", RegexOption.IGNORE_CASE).matches(name)

    private fun renameExt(name: String, ext: String): String {
        // "photo.jpg" becomes "photo.webp", "photo" stays "photo", and a blank name becomes
        // "image".
        val base = name.substringBeforeLast('.', name.ifBlank { "image" })
        return "$base.$ext"
    }

    /**
     * tempFile is non-null only on the WebP path.
     */
    private data class Prepared(val bytes: ByteArray, val filename: String, val contentType: String, val tempFile: File?)

    companion object {
        /**
         * 10485760 bytes.
         */
        const val MAX_BYTES = 10L * 1024 * 1024
        const val IMAGE_WEBP_THRESHOLD = 1024L * 1024 // 1 MB
        private const val WEBP_QUALITY = 82

        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * This client is shared by default across instances. It retries connection failures and
         * allows 120 seconds for reads and writes of large bodies.
         */
        val sharedClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
