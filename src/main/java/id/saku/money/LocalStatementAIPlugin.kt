/*
 * Exposes a Capacitor plugin that downloads a fixed on-device language model, runs text generation
 * with it, and reads text from page images with ML Kit OCR. A download streams into a ".part" file
 * while hashing it, then checks the length and SHA-256 before renaming the file into place.
 * Generation opens a fresh engine and conversation, trying GPU before CPU, and blocks its worker
 * thread on a latch until the async callback finishes. The `working` flag lets only one download
 * or generation run at a time. `cancelled`, `connection` and `activeConversation` are shared with
 * the worker threads so `cancel` can interrupt them. OCR does not check or set `working`.
 */
package id.saku.money

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.StatFs
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@CapacitorPlugin(name = "LocalStatementAI")
class LocalStatementAIPlugin : Plugin() {
  private val modelName = "qwen3_0_6b_mixed_int4.litertlm"
  /**
   * Exact expected byte length; getStatus, downloadModel and generate all treat the model as
   * installed only when the file length equals this.
   */
  private val modelBytes = 497_516_544L
  /**
   * Compared against the downloaded bytes' digest, which is formatted as two lowercase hex digits
   * per byte.
   */
  private val sha256 = "7900eb4e7362d88c58782c6f9999bb7a129e03544aa98b8f338ea0cc5d8c22c1"
  /**
   * The JVM system property saku.modelUrl, when set, replaces the default download URL.
   */
  private val modelUrl = System.getProperty("saku.modelUrl") ?: "https://huggingface.co/litert-community/Qwen3-0.6B/resolve/a3c5d805ae362dff7f580bc25f2dfb9a5a7eaa76/$modelName?download=true"
  private val cancelled = AtomicBoolean(false)
  /**
   * Claimed with compareAndSet by downloadModel or generate and cleared in their worker's finally
   * block, so a second operation is rejected rather than queued.
   */
  private val working = AtomicBoolean(false)
  /**
   * Written by the worker threads and read by cancel on another thread, hence volatile.
   */
  @Volatile private var connection: HttpURLConnection? = null
  @Volatile private var activeConversation: Conversation? = null

  private val modelFile get() = File(context.filesDir, "models/$modelName")

  @PluginMethod
  fun getStatus(call: PluginCall) {
    val reason = unsupportedReason()
    val partial = File(modelFile.parentFile, "$modelName.part")
    // A leftover partial file is removed only when nothing is running, because a live download is
    // still writing it.
    if (!working.get() && partial.exists()) partial.delete()
    val freeBytes = StatFs(context.filesDir.path).availableBytes
    call.resolve(JSObject().apply {
      put("supported", reason.isEmpty()); put("reason", reason)
      put("installed", modelFile.isFile && modelFile.length() == modelBytes)
      put("downloading", working.get()); put("freeBytes", freeBytes)
      put("modelBytes", modelBytes)
    })
  }

  @PluginMethod
  fun downloadModel(call: PluginCall) {
    if (unsupportedReason().isNotEmpty()) return call.reject(unsupportedReason())
    if (modelFile.isFile && modelFile.length() == modelBytes) return call.resolve()
    // Also rejects while a generation holds the flag, since both share it.
    if (!working.compareAndSet(false, true)) return call.reject("Another model operation is running")
    cancelled.set(false)
    thread(name = "saku-model-download") {
      val partial = File(modelFile.parentFile, "$modelName.part")
      try {
        // Keep about 300 MB of headroom beyond the model itself
        val usable = StatFs(context.filesDir.path).availableBytes
        // 497,516,544 + 300,000,000 = 797,516,544 bytes, which the message rounds to 800 MB.
        if (usable < modelBytes + 300_000_000L) throw IllegalStateException("Need at least 800 MB of free storage")
        modelFile.parentFile?.mkdirs(); partial.delete()
        val http = URL(modelUrl).openConnection() as HttpURLConnection
        // The connection is published before connect() so cancel can disconnect it even while
        // connecting.
        http.connectTimeout = 20_000; http.readTimeout = 30_000; http.instanceFollowRedirects = true; connection = http; http.connect()
        if (http.responseCode != 200) throw IllegalStateException("Model download returned HTTP ${http.responseCode}")
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        http.inputStream.use { input -> partial.outputStream().buffered().use { output ->
          val buffer = ByteArray(128 * 1024)
          while (true) {
            if (cancelled.get()) throw InterruptedException("Download cancelled")
            val read = input.read(buffer); if (read < 0) break
            output.write(buffer, 0, read); digest.update(buffer, 0, read); total += read
            // Fires when total lands within one buffer past a 2 MiB multiple; with full 128 KiB
            // reads, 16 reads give 2,097,152 % 2,097,152 = 0, so it fires. Short reads can skip a
            // boundary or fire twice near one.
            if (total % (2L * 1024 * 1024) < buffer.size) progress("downloading", total)
          }
        } }
        progress("verifying", total)
        // Both the length and the hash must match, so a truncated or altered file is rejected
        // before installing.
        if (total != modelBytes || digest.digest().joinToString("") { "%02x".format(it) } != sha256)
          throw IllegalStateException("Model checksum failed; please retry")
        // The rename happens only after verification, so this path never leaves unverified bytes
        // at modelFile.
        if (!partial.renameTo(modelFile)) throw IllegalStateException("Could not install model")
        progress("ready", total); call.resolve()
      } catch (e: Exception) {
        // After cancel, a disconnect typically surfaces as an I/O error with its own message, so
        // the cancelled flag decides the reported text.
        call.reject(if (cancelled.get()) "Download cancelled" else e.message ?: "Model download failed", e)
      } finally { partial.delete(); connection?.disconnect(); connection = null; working.set(false) }
    }
  }

  @PluginMethod
  fun generate(call: PluginCall) {
    val prompt = call.getString("prompt") ?: return call.reject("Prompt is required")
    // Prompts longer than 7000 characters are refused before any engine is loaded.
    if (prompt.length > 7000) return call.reject("Statement chunk is too large")
    if (!modelFile.isFile || modelFile.length() != modelBytes) return call.reject("Download the model first")
    if (!working.compareAndSet(false, true)) return call.reject("Another model operation is running")
    cancelled.set(false)
    thread(name = "saku-model-inference") {
      try {
        var text: String? = null; var usedBackend = ""; var lastError: Exception? = null
        // Try the GPU first and fall back to the CPU
        for ((name, backend) in listOf("GPU" to Backend.GPU(), "CPU" to Backend.CPU())) {
          if (cancelled.get()) throw InterruptedException("Processing cancelled")
          try {
            progress("loading $name")
            runBlocking {
              // The engine and conversation are created for each call and closed by use, so no
              // model stays loaded between generations.
              Engine(EngineConfig(modelPath = modelFile.path, backend = backend, cacheDir = context.cacheDir.path)).use { engine ->
                engine.initialize()
                engine.createConversation().use { conversation ->
                  activeConversation = conversation
                  try {
                    progress("extracting")
                    // StringBuffer is used because the callbacks append from another thread. The
                    // latch is released by either onDone or onError.
                    val output = StringBuffer(); val error = AtomicReference<Throwable?>(null); val done = CountDownLatch(1)
                    conversation.sendMessageAsync(prompt, object : MessageCallback { override fun onDone() = done.countDown()
                      override fun onError(throwable: Throwable) { error.set(throwable); done.countDown() }
                      override fun onMessage(message: Message) { output.append(message.toString()) } }, maxOutputToken = 1024)
                    // After 10 minutes the run is cancelled and the throw reaches the per-backend
                    // catch, so a GPU timeout still falls back to CPU.
                    if (!done.await(10, TimeUnit.MINUTES)) { conversation.cancelProcess(); throw IllegalStateException("Model processing timed out") }
                    error.get()?.let { throw it }; text = output.toString()
                  } finally { activeConversation = null }
                }
              }
            }
            usedBackend = name; break
          } catch (e: Exception) {
            lastError = e
            if (name == "CPU") throw IllegalStateException("GPU and CPU inference failed: ${e.message}", e)
          }
        }
        // A cancel during a run that otherwise finished still rejects instead of returning the
        // text.
        if (cancelled.get()) throw InterruptedException("Processing cancelled")
        if (text == null) throw IllegalStateException(lastError?.message ?: "Model returned no response")
        call.resolve(JSObject().put("text", text).put("backend", usedBackend))
      } catch (e: Exception) { call.reject(e.message ?: "Model processing failed", e) }
      finally { activeConversation = null; working.set(false) }
    }
  }

  @PluginMethod
  fun recognizeImage(call: PluginCall) {
    // Results arrive through the ML Kit task listeners; the complete listener recycles the bitmap
    // and closes the recognizer after either outcome.
    val encoded = call.getString("image") ?: return call.reject("Image is required")
    try {
      val bytes = Base64.decode(encoded, Base64.DEFAULT)
      val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException("Cannot decode page image")
      val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
      // Rotation 0 means the page image is read as given, without turning it.
      recognizer.process(InputImage.fromBitmap(bitmap, 0)).addOnSuccessListener { text ->
        call.resolve(JSObject().apply { put("text", text.text) })
      }.addOnFailureListener { call.reject(it.message ?: "OCR failed", it) }
        .addOnCompleteListener { bitmap.recycle(); recognizer.close() }
    } catch (e: Exception) { call.reject(e.message ?: "OCR failed", e) }
  }

  @PluginMethod fun removeModel(call: PluginCall) {
    // Refused while a download or generation is running.
    if (working.get()) return call.reject("Cancel the current operation first")
    File(modelFile.parentFile, "$modelName.part").delete()
    // A missing model file counts as success; only a failed delete rejects.
    if (modelFile.exists() && !modelFile.delete()) return call.reject("Could not remove model")
    call.resolve()
  }

  @PluginMethod fun cancel(call: PluginCall) {
    // Disconnecting unblocks a read that is waiting on the network; the loop sees the cancelled
    // flag, or the failed read is reported as the cancel.
    cancelled.set(true); connection?.disconnect()
    // Errors from cancelProcess are ignored, and cancel resolves even when nothing is running.
    try { activeConversation?.cancelProcess() } catch (_: Exception) {}
    call.resolve()
  }

  private fun unsupportedReason(): String {
    // Any device without the arm64-v8a ABI is reported as unsupported, which blocks download.
    if (!Build.SUPPORTED_64_BIT_ABIS.contains("arm64-v8a")) return "A 64-bit ARM phone is required"
    val info = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
    // The cutoff is 5,500,000,000 bytes of total memory, while the message says 6 GB.
    return if (info.totalMem < 5_500_000_000L) "A phone with at least 6 GB RAM is required" else ""
  }
  /**
   * Emits "modelProgress" with the stage, the bytes so far and the full model size; loading and
   * extracting stages send 0 bytes.
   */
  private fun progress(stage: String, bytes: Long = 0) = notifyListeners("modelProgress", JSObject().put("stage", stage).put("bytes", bytes).put("total", modelBytes))
}
