/*
 * Stand-in for LiteRT-LM, the on-device LLM engine (Android-only native code). It keeps the
 * package and member names LocalStatementAIPlugin calls. There is no GPU here, so a GPU engine
 * fails to initialise; the CPU engine streams back the prompt it got, word by word, up to
 * maxOutputToken words.
 */
package com.google.ai.edge.litertlm

import java.io.File
import kotlin.concurrent.thread

sealed class Backend {
  class GPU : Backend()
  class CPU : Backend()
}

class EngineConfig(val modelPath: String, val backend: Backend, val cacheDir: String? = null)

class Message(private val text: String) {
  override fun toString() = text
}

interface MessageCallback {
  fun onMessage(message: Message)
  fun onDone()
  fun onError(throwable: Throwable)
}

class Engine(private val config: EngineConfig) : AutoCloseable {
  private var initialized = false

  fun initialize() {
    check(File(config.modelPath).isFile) { "Model file not found: ${config.modelPath}" }
    if (config.backend is Backend.GPU) throw IllegalStateException("GPU backend is not available")
    initialized = true
  }

  fun createConversation(): Conversation {
    check(initialized) { "Engine is not initialized" }
    return Conversation()
  }

  override fun close() {
    initialized = false
  }
}

class Conversation internal constructor() : AutoCloseable {
  @Volatile private var cancelled = false

  fun sendMessageAsync(message: String, callback: MessageCallback, maxOutputToken: Int = 1024) {
    cancelled = false
    thread(name = "litertlm-stand-in") {
      val words = message.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(maxOutputToken)
      for ((index, word) in words.withIndex()) {
        if (cancelled) break
        callback.onMessage(Message(if (index == 0) word else " $word"))
        Thread.sleep(5)
      }
      callback.onDone()
    }
  }

  fun cancelProcess() {
    cancelled = true
  }

  override fun close() {
    cancelled = true
  }
}
