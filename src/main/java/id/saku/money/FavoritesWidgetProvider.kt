/*
 * Runs the favorites home-screen widget. Updates redraw each listed widget through WidgetUpdater,
 * and deletion drops those widgets' stored preferences. Two broadcast actions either record a
 * favorite as a new transaction or delete one. Each action writes or removes the widget's last
 * transaction id and name under keys suffixed with the widget id, then redraws every widget and
 * shows a toast if the step failed.
 */
package id.saku.money

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.Toast

class FavoritesWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    ids.forEach { WidgetUpdater.INSTANCE.updateFavoritesWidget(context, manager, it) }
  }

  override fun onDeleted(context: Context, ids: IntArray) {
    WidgetUpdater.INSTANCE.clearWidgetPrefs(context, ids)
  }

  override fun onReceive(context: Context, intent: Intent) {
    super.onReceive(context, intent)
    // A broadcast without the extra falls back to INVALID_APPWIDGET_ID, and the keys below are
    // then written under that id.
    val appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
    val repository = CloudLedgerRepository.INSTANCE
    val preferences = repository.widgetPreferences(context)
    // Each branch yields the Throwable of a failed step, or null on success; a missing extra or an
    // unknown action returns before any redraw.
    val failure = when (intent.action) {
      "id.saku.money.widget.ADD_FAVORITE" -> {
        val favoriteId = intent.getStringExtra("favoriteId") ?: return
        // useFavorite returns Result's boxed encoding as Object; Result.success re-wraps it.
        val result: Result<Any?> = Result.success(
          repository.useFavorite(context, favoriteId, SystemClock.elapsedRealtime()),
        )
        // On success the new transaction's id is stored for this widget, and the favorite's name
        // is looked up again, so it is null if the favorite is no longer listed.
        result.getOrNull()?.let { added ->
          val name = repository.listFavorites(context).firstOrNull { it.id == favoriteId }?.name
          preferences.edit()
            .putString("lastId:$appWidgetId", (added as WidgetFavoriteAdd).transactionId)
            .putString("lastName:$appWidgetId", name)
            .apply()
        }
        result.exceptionOrNull()
      }
      "id.saku.money.widget.UNDO" -> {
        val transactionId = intent.getStringExtra("transactionId") ?: return
        // The keys are removed only when the delete succeeds, so a failed undo leaves the stored
        // entry in place.
        runCatching { repository.deleteTransaction(context, transactionId) }
          .onSuccess { preferences.edit().remove("lastId:$appWidgetId").remove("lastName:$appWidgetId").apply() }
          .exceptionOrNull()
      }
      else -> return
    }
    // Runs whether or not the step failed.
    WidgetUpdater.INSTANCE.refreshAllWidgets(context)
    failure?.let { Toast.makeText(context, it.message ?: "Could not update Saku", Toast.LENGTH_SHORT).show() }
  }
}
