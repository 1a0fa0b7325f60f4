package id.saku.money

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Keeps the session that the web app's Google sign-in produced, for the background sync.
 */
@CapacitorPlugin(name = "GoogleAuth")
class GoogleAuthPlugin : Plugin() {
  @PluginMethod
  fun setSession(call: PluginCall) {
    val tokens = SessionTokens(call.getString("accessToken").orEmpty(), call.getString("refreshToken").orEmpty())
    // SecureSessionStore refuses blank tokens.
    runCatching { SecureSessionStore.INSTANCE.save(context, tokens) }
      .onSuccess {
        CloudSyncScheduler.INSTANCE.schedule(context)
        call.resolve()
      }
      .onFailure { call.reject("Could not save the Google session") }
  }

  @PluginMethod
  fun getSession(call: PluginCall) {
    // The sync job may have rotated the tokens, so the stored ones are returned.
    val tokens = SecureSessionStore.INSTANCE.load(context) ?: return call.resolve()
    call.resolve(JSObject().put("accessToken", tokens.accessToken).put("refreshToken", tokens.refreshToken))
  }

  @PluginMethod
  fun signOut(call: PluginCall) {
    SecureSessionStore.INSTANCE.clear(context)
    CloudSyncScheduler.INSTANCE.cancelSync(context)
    call.resolve()
  }
}
