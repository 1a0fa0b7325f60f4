/*
 * Lets the web layer manage notification capture. It reports listener permission, pause state and
 * each supported app's install and account mapping. It reads and prunes the captured inbox, saves
 * per-app account filters and pause state, and opens the system screens for listener access or
 * autostart. Capture settings come from NotificationCapture, captured items from
 * NotificationInbox's store, and listener rebinding goes through SakuNotificationListener.
 */
package id.saku.money

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.Locale

@CapacitorPlugin(name = "NotificationCapture")
class NotificationCapturePlugin : Plugin() {
  /**
   * The manufacturer is lowercased with Locale.ROOT so the set match does not depend on the device
   * locale; status reports the result as needsAutostart.
   */
  private val xiaomi = Build.MANUFACTURER.lowercase(Locale.ROOT) in setOf("xiaomi", "redmi", "poco")

  /**
   * PackageManager throws NameNotFoundException for a package it cannot find, and that exception
   * becomes false.
   */
  private fun installed(packageName: String) =
    try {
      context.packageManager.getPackageInfo(packageName, 0)
      true
    } catch (_: PackageManager.NameNotFoundException) {
      false
    }

  @PluginMethod
  fun status(call: PluginCall) {
    val allowlist = NotificationCapture.INSTANCE.loadAllowlist(context)
    // Access counts as granted when this app's package is among the enabled notification listener
    // packages.
    val granted = NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
    call.resolve(JSObject().apply {
      put("granted", granted)
      put("paused", allowlist.paused)
      put("needsAutostart", xiaomi)
      put("apps", JSArray().apply {
        NotificationCapture.INSTANCE.supportedApps.forEach { app ->
          put(JSObject().apply {
            put("packageName", app.packageName)
            put("name", app.name)
            put("suggestedAccount", app.suggestedAccount)
            put("installed", installed(app.packageName))
            // An app with no saved mapping reports an empty account rather than null.
            put("account", allowlist.accounts[app.packageName].orEmpty())
          })
        }
      })
    })
  }

  @PluginMethod
  fun inbox(call: PluginCall) {
    // Rebinding is requested only while listener access is granted; otherwise the inbox is just
    // read.
    if (NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)) {
      SakuNotificationListener.requestRebind(context)
    }
    call.resolve(
      JSObject().apply {
        put(
          "items",
          JSArray().apply {
            // Only InboxItem entries are sent, and anything else load returns is skipped.
            NotificationInbox.instance.getStore(context).load().filterIsInstance<InboxItem>().forEach { item ->
              put(
                JSObject().apply {
                  put("id", item.itemId)
                  put("packageName", item.packageName)
                  put("account", item.account)
                  put("amount", item.amount)
                  put("direction", item.direction)
                  put("rawMerchant", item.rawMerchant)
                  // A missing balance is written as an explicit JSON null, so the key stays
                  // present.
                  put("balance", item.balance ?: org.json.JSONObject.NULL)
                  put("occurredAt", item.occurredAt)
                },
              )
            }
          },
        )
      },
    )
  }

  @PluginMethod
  fun removeInbox(call: PluginCall) {
    // A missing ids array becomes an empty set, so nothing is removed but the notification is
    // still refreshed.
    val ids = call.getArray("ids")?.toList<String>()?.toSet().orEmpty()
    val store = NotificationInbox.instance.getStore(context)
    store.removeIds(ids)
    // The count is read after removal, so the notification reflects the items that remain.
    NotificationInbox.instance.showNotification(context, store.load().size)
    call.resolve()
  }

  @PluginMethod
  fun clearInbox(call: PluginCall) {
    NotificationInbox.instance.clear(context)
    call.resolve()
  }

  @PluginMethod
  fun setApp(call: PluginCall) {
    // Rejects and returns when no package name is given; an absent account is passed on as null,
    // and any exception from saving becomes a rejection.
    val packageName = call.getString("packageName") ?: return call.reject("Choose an app")
    runCatching { NotificationCapture.INSTANCE.setAppFilter(context, packageName, call.getString("account")) }
      .onSuccess { call.resolve() }
      .onFailure { call.reject(it.message ?: "Could not save this app") }
  }

  @PluginMethod
  fun setPaused(call: PluginCall) {
    NotificationCapture.INSTANCE.setPaused(context, call.getBoolean("paused") ?: false)
    call.resolve()
  }

  @PluginMethod
  fun openSettings(call: PluginCall) {
    activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    call.resolve()
  }

  @PluginMethod
  fun openAutostart(call: PluginCall) {
    val miui = Intent().setComponent(
      ComponentName(
        "com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity",
      ),
    )
    val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    // Try the MIUI autostart screen first, then fall back to the app's details screen.
    val success = runCatching { activity.startActivity(miui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
      .recoverCatching { activity.startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
      .isSuccess
    if (success) call.resolve() else call.reject("Could not open settings")
  }
}
