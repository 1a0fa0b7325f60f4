/*
 * Redraws each snapshot widget the system asks to update, through WidgetUpdater, and clears the
 * stored preferences of deleted widgets.
 */
package id.saku.money

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class SnapshotWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    ids.forEach { WidgetUpdater.INSTANCE.updateSnapshotWidget(context, manager, it) }
  }

  override fun onDeleted(context: Context, ids: IntArray) {
    WidgetUpdater.INSTANCE.clearWidgetPrefs(context, ids)
  }
}
