/*
 * Home-screen widget provider that draws each updated widget id through WidgetUpdater and clears
 * stored preferences for deleted ids.
 */
package id.saku.money

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class QuickEntryWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    ids.forEach { WidgetUpdater.INSTANCE.updateQuickEntryWidget(context, manager, it) }
  }

  override fun onDeleted(context: Context, ids: IntArray) {
    WidgetUpdater.INSTANCE.clearWidgetPrefs(context, ids)
  }
}
