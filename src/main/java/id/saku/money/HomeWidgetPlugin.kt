/*
 * Gives the web layer access to the home-screen widgets: it redraws them, reports the ledger
 * revision, lists every placed widget with its options, and saves options for one widget. Options
 * live in the shared widget preferences under keys of the form favorites:<id> and privacy:<id>.
 * Each save is followed by a redraw of all widgets.
 */
package id.saku.money

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The web app's handle on the home-screen widgets.
 */
@CapacitorPlugin(name = "HomeWidget")
class HomeWidgetPlugin : Plugin() {
  /**
   * Pairs each kind name reported to the web app with the provider class whose placed widget ids
   * are looked up.
   */
  private val kinds = listOf(
    "favorites" to FavoritesWidgetProvider::class.java,
    "quickEntry" to QuickEntryWidgetProvider::class.java,
    "snapshot" to SnapshotWidgetProvider::class.java,
  )

  @PluginMethod
  fun refresh(call: PluginCall) {
    WidgetUpdater.INSTANCE.refreshAllWidgets(context)
    call.resolve()
  }

  @PluginMethod
  fun getLedgerRevision(call: PluginCall) {
    // Bumped on every save, so the web app sees edits made from a widget.
    call.resolve(JSObject().put("revision", CloudLedgerRepository.INSTANCE.getLedgerRevision(context)))
  }

  @PluginMethod
  fun getWidgets(call: PluginCall) {
    val manager = AppWidgetManager.getInstance(context)
    val preferences = CloudLedgerRepository.INSTANCE.widgetPreferences(context)
    val widgets = JSArray()
    // Favorites come back sorted, so their order is stable. A widget with nothing stored reports
    // an empty list and privacy false.
    kinds.forEach { (kind, provider) ->
      manager.getAppWidgetIds(ComponentName(context, provider)).forEach { id ->
        widgets.put(
          JSObject()
            .put("appWidgetId", id)
            .put("kind", kind)
            .put("favorites", JSArray(preferences.getStringSet("favorites:$id", null).orEmpty().sorted()))
            .put("privacy", preferences.getBoolean("privacy:$id", false)),
        )
      }
    }
    call.resolve(JSObject().put("widgets", widgets))
  }

  @PluginMethod
  fun setWidgetOptions(call: PluginCall) {
    // Without a widget id the call is rejected before anything is written.
    val id = call.getInt("appWidgetId") ?: return call.reject("Choose a widget")
    val editor = CloudLedgerRepository.INSTANCE.widgetPreferences(context).edit()
    // Only the options that are passed change; the keys are the ones WidgetUpdater reads.
    call.getArray("favorites")?.let { editor.putStringSet("favorites:$id", it.toList<String>().toSet()) }
    call.getBoolean("privacy")?.let { editor.putBoolean("privacy:$id", it) }
    // commit writes synchronously and reports failure, so widgets are redrawn and the call
    // resolved only after the options are stored.
    if (!editor.commit()) return call.reject("Could not save widget options")
    WidgetUpdater.INSTANCE.refreshAllWidgets(context)
    call.resolve()
  }
}
