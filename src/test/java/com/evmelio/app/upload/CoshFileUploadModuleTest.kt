/*
 * Runs the upload module and FileUploader against a loopback UploadBackend that is started on a
 * free port for each test and stopped after it. Uploads therefore cross real HTTP, and their
 * stored bytes can be read back from the public addresses. Module results come back through a
 * RecordingPromise as plain maps.
 */
package com.evmelio.app.upload

import android.graphics.Bitmap
import android.net.Uri
import backend.UploadBackend
import com.evmelio.app.RecordingPromise
import com.evmelio.app.nativeModule
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class CoshFileUploadModuleTest {
    /**
     * Port 0 lets the system pick a free port, and base is then built from the port that was
     * actually bound.
     */
    private val server: HttpServer = UploadBackend.start(0)
    private val base = "http://127.0.0.1:${server.address.port}"
    private val module = nativeModule("CoshFileUpload") as CoshFileUploadModule
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop(0)

    /**
     * Writes the test bytes into the app's files directory, overwriting any earlier file of that
     * name.
     */
    private fun file(name: String, bytes: ByteArray) = File(app.filesDir, name).apply { writeBytes(bytes) }

    private fun upload(userId: String, file: File, mime: String) = RecordingPromise().also {
        module.upload(base, userId, Uri.fromFile(file).toString(), file.name, mime, "", it)
    }.await()

    @Test
    fun uploadResolvesSummaryAndStoresBytes() {
        // The url must serve back the exact bytes, so this checks the whole round trip, not just
        // the reply.
        val result = upload("u1", file("note.txt", "hello".toByteArray()), "text/plain").value as Map<*, *>
        assertArrayEquals("hello".toByteArray(), URL(result["url"] as String).readBytes())
        assertEquals(result["url"], result["path"])
        assertTrue((result["key"] as String).startsWith("attachment/u1/"))
        assertEquals("note.txt", result["filename"])
        assertEquals("note.txt", result["originalName"])
        assertEquals("text/plain", result["mime"])
        // Compared as 5.0 because the size comes back as a Double: five bytes for "hello".
        assertEquals(5.0, result["size"])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun largeImageArrivesAsSmallerWebp() {
        val random = Random(7)
        // Random pixels from a fixed seed with alpha forced opaque: noise compresses poorly as
        // PNG, which gives a large input, and the seed keeps every run the same.
        val pixels = IntArray(1024 * 1024) { random.nextInt() or 0xFF000000.toInt() }
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(pixels, 1024, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val result = upload("u1", file("photo.png", png), "image/png").value as Map<*, *>
        val stored = URL(result["url"] as String).readBytes()
        // A WebP file starts with RIFF, then a four-byte size, then WEBP at offset 8.
        assertEquals("RIFF", String(stored, 0, 4))
        assertEquals("WEBP", String(stored, 8, 4))
        assertTrue(stored.size < png.size)
        assertEquals("image/webp", result["mime"])
        assertEquals("photo.webp", result["filename"])
    }

    @Test
    fun uploadRejectsOversizeFileAndServerError() {
        // 10 * 1024 * 1024 + 1 is one byte over the limit the module is expected to refuse.
        val big = upload("u1", file("big.bin", ByteArray(10 * 1024 * 1024 + 1)), "application/octet-stream")
        assertEquals("UPLOAD_FAILED", big.code)
        assertEquals("Файл больше 10 МБ", big.message)

        // A blank user id makes the backend answer 401, and the module is expected to reject with
        // the backend's error text.
        val anonymous = upload("", file("note.txt", "hello".toByteArray()), "text/plain")
        assertEquals("UPLOAD_FAILED", anonymous.code)
        assertEquals("x-user-id is required", anonymous.message)
    }

    @Test
    fun putToPresignedUrlStoresFileOnlyAtIssuedAddress() {
        // Asks the backend for a presigned pair directly, bypassing the module, so FileUploader's
        // PUT can be tested on its own.
        val presign = Request.Builder().url("$base/api/upload/presign").header("x-user-id", "u1")
            .post("""{"filename":"a.txt","kind":"attachment"}""".toRequestBody()).build()
        val issued = JSONObject(OkHttpClient().newCall(presign).execute().body!!.string())
        val uploader = FileUploader(app, base, "u1")
        val file = file("a.txt", "data".toByteArray())

        uploader.putToPresignedUrl(file, issued.getString("uploadUrl"), "text/plain")
        assertArrayEquals("data".toByteArray(), URL(issued.getString("publicUrl")).readBytes())

        // An address the backend never issued gets a 404, which the uploader is expected to raise
        // with the status in its message.
        val error = runCatching { uploader.putToPresignedUrl(file, "$base/upload/not-issued", "text/plain") }.exceptionOrNull()
        assertEquals("S3 PUT failed (404)", error?.message)
    }
}
