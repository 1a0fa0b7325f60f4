/*
 * Capacitor plugin "AppLock" that reports whether strong biometrics or the device credential can
 * be used, shows a system prompt to unlock, and switches the window's screenshot block on or off.
 * Authentication outcomes are always resolved, never rejected, so the JavaScript side reads
 * success or failure from the authenticated field and the message.
 */
package id.saku.money

import android.view.WindowManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import androidx.core.content.ContextCompat
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "AppLock")
class AppLockPlugin : Plugin() {
    /**
     * The same set is used by status and by the prompt, so reported availability matches what the
     * prompt accepts, including PIN, pattern or password.
     */
    private val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * Resolves the call once, on success or on a final error; onAuthenticationFailed is not
     * overridden, so a rejected attempt leaves the prompt open and the call pending.
     */
    private class AuthCallback(
        private val call: PluginCall
    ) : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            call.resolve(JSObject().apply { put("authenticated", true) })
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            call.resolve(
                JSObject().apply {
                    put("authenticated", false)
                    put("message", errString.toString())
                }
            )
        }
    }

    @PluginMethod
    fun status(call: PluginCall) {
        val result = BiometricManager.from(context).canAuthenticate(authenticators)
        call.resolve(
            JSObject().apply {
                put("available", result == BiometricManager.BIOMETRIC_SUCCESS)
                put(
                    "reason", when (result) {
                        BiometricManager.BIOMETRIC_SUCCESS -> ""
                        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
                        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "unavailable"
                        else -> "unsupported"
                    }
                )
            }
        )
    }

    @PluginMethod
    fun authenticate(call: PluginCall) {
        val title = call.getString("title") ?: "Unlock Saku"
        // The prompt is built and shown on the UI thread, and its callbacks run on the executor
        // returned by ContextCompat.getMainExecutor.
        activity.runOnUiThread {
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(context), AuthCallback(call))
            try {
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setAllowedAuthenticators(authenticators)
                    .build()
                prompt.authenticate(promptInfo)
            } catch (error: Throwable) {
                call.resolve(
                    JSObject().apply {
                        put("authenticated", false)
                        put("message", error.message ?: "Authentication is unavailable")
                    }
                )
            }
        }
    }

    @PluginMethod
    fun setSecure(call: PluginCall) {
        val secure = call.getBoolean("secure") ?: false
        // Window flags are changed on the UI thread, and the call resolves only after the change.
        activity.runOnUiThread {
            if (secure)
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            call.resolve()
        }
    }
}
