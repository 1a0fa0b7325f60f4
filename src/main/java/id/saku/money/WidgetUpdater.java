/*
 * Builds the RemoteViews for the app's three home-screen widgets (favorites, quick entry and
 * snapshot) and pushes them to AppWidgetManager. Each update method applies the shared palette
 * through applyWidgetTheme and reads ledger data and per-widget settings from
 * CloudLedgerRepository. It then wires tap targets to PendingIntents that open the app, open
 * QuickEntryActivity or broadcast to FavoritesWidgetProvider. Per-widget settings sit in the
 * widget preferences under keys ending in the widget id, such as favorites:42 or privacy:42, which
 * clearWidgetPrefs deletes. refreshAllWidgets redraws every placed instance of all three widget
 * types.
 */
package id.saku.money;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class WidgetUpdater {
    public static final WidgetUpdater INSTANCE = new WidgetUpdater();
    private WidgetUpdater() {}

    /**
     * The four slots cap how many favorites the favorites widget shows, and their order is the
     * display order.
     */
    private static final int[] favoriteSlotIds = new int[] {
        R.id.favorite_1,
        R.id.favorite_2,
        R.id.favorite_3,
        R.id.favorite_4
    };

    private final String formatAmount(long amount, boolean hidden) {
        // Privacy mode replaces every amount with the same mask, so the figure's size does not
        // show.
        if (hidden) return "••••";
        // The Indonesian locale groups thousands with dots, so 1500000 becomes Rp 1.500.000.
        return "Rp " + NumberFormat.getIntegerInstance(Locale.forLanguageTag("id-ID")).format(amount);
    }

    private final String formatCompactAmount(long amount) {
        // From one million up, the amount shows in millions with one decimal and a comma
        // separator: 1500000 gives Rp 1,5 jt, and 2000000 gives Rp 2 jt once the trailing ,0 is
        // cut.
        if (amount >= 1_000_000) {
            String base = String.format(Locale.forLanguageTag("id-ID"), "%.1f", amount / 1_000_000.0);
            // Drop a trailing ",0" so whole millions show without a decimal
            if (base.endsWith(",0")) {
                base = base.substring(0, base.length() - 2);
            }
            return "Rp " + base + " jt";
        }
        // Thousands are cut by integer division, so 2999 shows as Rp 2 rb; smaller values,
        // including negatives, are printed as they are.
        if (amount >= 1_000) return "Rp " + (amount / 1_000) + " rb";
        return "Rp " + amount;
    }

    // Returns at most count items from the start of items, in order
    private static <T> List<T> take(Iterable<T> items, int count) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            // The size is checked before adding, so iteration stops early and a count of 0 returns
            // an empty list.
            if (result.size() >= count) {
                break;
            }
            result.add(item);
        }
        return result;
    }

    private final PendingIntent launchAppPendingIntent(Context context, int requestCode) {
        // NEW_TASK is needed to start an activity from a non-activity context such as a widget,
        // and CLEAR_TOP brings an existing MainActivity forward by clearing anything above it.
        Intent intent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is what tells apart PendingIntents for this same intent; with
        // UPDATE_CURRENT a matching one is updated instead of duplicated.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    private final void applyWidgetTheme(
        Context context,
        RemoteViews views,
        int rootId,
        int titleId,
        int[] mutedTextIds,
        int[] actionTextIds,
        int[] primaryTargetIds,
        int[] actionTargetIds
    ) {
        // In system mode the layout keeps its default text colors and gets the system drawable
        // variants; only an explicit dark or light choice sets fixed colors and the dark or light
        // drawables.
        boolean isSystem = "system".equals(AppearanceTheme.INSTANCE.savedAppearance(context));
        boolean isDark = AppearanceTheme.INSTANCE.isDarkMode(context);

        int titleColor = isDark ? 0xFFEDF3ED : 0xFF203B33;
        int labelColor = isDark ? 0xFFAEC3B5 : 0xFF60746A;
        int chipColor = isDark ? 0xFF92D3B1 : 0xFF176B55;

        // Update root background
        views.setInt(rootId, "setBackgroundResource",
            isSystem ? R.drawable.bg_widget : (isDark ? R.drawable.bg_widget_dark : R.drawable.bg_widget_light));

        if (!isSystem) {
            views.setTextColor(titleId, titleColor);
            for (int id : mutedTextIds) {
                views.setTextColor(id, labelColor);
            }
            for (int id : actionTextIds) {
                views.setTextColor(id, titleColor);
            }
        }

        // Primary and action targets each get their own background drawable. In explicit mode,
        // primary text gets a fixed contrast color and action text gets chipColor, overriding any
        // color set above for the same ids.
        for (int id : primaryTargetIds) {
            views.setInt(id, "setBackgroundResource",
                isSystem ? R.drawable.bg_widget_target : (isDark ? R.drawable.bg_widget_target_dark : R.drawable.bg_widget_target_light));
            if (!isSystem) {
                views.setTextColor(id, isDark ? 0xFF10231A : 0xFFFFFFFF);
            }
        }

        for (int id : actionTargetIds) {
            views.setInt(id, "setBackgroundResource",
                isSystem ? R.drawable.bg_widget_target_empty : (isDark ? R.drawable.bg_widget_no_entry_dark : R.drawable.bg_widget_no_entry_light));
            if (!isSystem) {
                views.setTextColor(id, chipColor);
            }
        }
    }

    public final void updateFavoritesWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_favorites);
        applyWidgetTheme(
            context,
            views,
            R.id.favorites_root,
            R.id.favorites_title,
            new int[] {
                R.id.favorites_empty,
                R.id.favorites_last
            },
            new int[] {},
            favoriteSlotIds,
            new int[] {}
        );
        AppearanceTheme appearanceTheme = AppearanceTheme.INSTANCE;
        // The undo link is colored here because it is not in any of the id groups passed to
        // applyWidgetTheme.
        if (!"system".equals(appearanceTheme.savedAppearance(context))) {
            views.setTextColor(R.id.favorites_undo, appearanceTheme.isDarkMode(context) ? 0xFF92D3B1 : 0xFF176B55);
        }
        CloudLedgerRepository cloudLedger = CloudLedgerRepository.INSTANCE;
        SharedPreferences preferences = cloudLedger.widgetPreferences(context);
        boolean hasLedger = cloudLedger.loadCloudState(context) != null;
        
        Iterable<WidgetFavorite> subscribed = cloudLedger.listFavorites(context);
        // A stored set of favorite ids for this widget narrows the list; with no set, or an empty
        // one, up to the first four repository favorites are shown.
        Set<String> favoritesSet = preferences.getStringSet("favorites:" + appWidgetId, null);
        
        List<WidgetFavorite> shown;
        if (favoritesSet != null && !favoritesSet.isEmpty()) {
            Collection<WidgetFavorite> selected = new ArrayList<>();
            // Filtering walks the repository list, so favorites keep repository order rather than
            // selection order, and selected ids no longer in the repository are dropped; if none
            // match, the empty label appears.
            for (WidgetFavorite favorite : subscribed) {
                if (favoritesSet.contains(favorite.getId())) {
                    selected.add(favorite);
                }
            }
            shown = take(selected, favoriteSlotIds.length);
        } else {
            shown = take(subscribed, favoriteSlotIds.length);
        }

        boolean hidden = preferences.getBoolean("privacy:" + appWidgetId, false);
        views.setOnClickPendingIntent(R.id.favorites_title, launchAppPendingIntent(context, appWidgetId));

        int slotIndex = 0;
        for (int slotId : favoriteSlotIds) {
            // Slots past the end of the shown list are hidden, so two favorites leave slots three
            // and four GONE.
            WidgetFavorite favorite = slotIndex < shown.size() ? shown.get(slotIndex) : null;
            views.setViewVisibility(slotId, favorite == null ? View.GONE : View.VISIBLE);
            if (favorite != null) {
                String amount = hidden ? "••••" : formatCompactAmount(favorite.getAmount());
                views.setTextViewText(slotId, favorite.getName() + " · " + amount);
                
                // Each slot broadcasts ADD_FAVORITE with the widget and favorite ids; the data URI
                // keeps each slot's intent distinct, because extras are ignored when
                // PendingIntents are matched.
                Intent quickIntent = new Intent(context, FavoritesWidgetProvider.class)
                    .setAction("id.saku.money.widget.ADD_FAVORITE")
                    .setData(Uri.parse("saku://widget/favorite/" + appWidgetId + "/" + favorite.getId()))
                    .putExtra("appWidgetId", appWidgetId)
                    .putExtra("favoriteId", favorite.getId());
                
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                
                // The request code is the widget id times 10 plus the slot index, so widget 7,
                // slot 2 uses 72.
                PendingIntent quickPi = PendingIntent.getBroadcast(
                    context,
                    appWidgetId * 10 + slotIndex,
                    quickIntent,
                    flags
                );
                views.setOnClickPendingIntent(slotId, quickPi);
            }
            slotIndex++;
        }

        // The empty label shows whenever no favorite is shown; it reads labelAddEntry if a cloud
        // state loads and labelNoEntries otherwise.
        views.setViewVisibility(R.id.favorites_empty, shown.isEmpty() ? View.VISIBLE : View.GONE);
        String emptyText = hasLedger
            ? context.getString(StringIds.labelAddEntry)
            : context.getString(StringIds.labelNoEntries);
        views.setTextViewText(R.id.favorites_empty, emptyText);
        
        // The 9000 offset gives this launch PendingIntent a request code apart from the title's,
        // which uses the bare widget id.
        views.setOnClickPendingIntent(
            R.id.favorites_empty,
            launchAppPendingIntent(context, appWidgetId + 9000)
        );

        // The undo row appears only while a lastId is stored for this widget, and lastName falls
        // back to the defaultName string.
        String lastId = preferences.getString("lastId:" + appWidgetId, null);
        views.setViewVisibility(R.id.favorites_undo_row, lastId == null ? View.GONE : View.VISIBLE);
        if (lastId != null) {
            String lastName = preferences.getString("lastName:" + appWidgetId, context.getString(StringIds.defaultName));
            views.setTextViewText(R.id.favorites_last, context.getString(StringIds.lastUndoMessage, lastName));
            
            // The undo broadcast carries the transaction id both in its data URI and as an extra,
            // and uses the widget id plus 5000 as its request code.
            Intent undoIntent = new Intent(context, FavoritesWidgetProvider.class)
                .setAction("id.saku.money.widget.UNDO")
                .setData(Uri.parse("saku://widget/undo/" + appWidgetId + "/" + lastId))
                .putExtra("appWidgetId", appWidgetId)
                .putExtra("transactionId", lastId);
            
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            
            PendingIntent undoPi = PendingIntent.getBroadcast(
                context,
                appWidgetId + 5000,
                undoIntent,
                flags
            );
            views.setOnClickPendingIntent(R.id.favorites_undo, undoPi);
        }

        manager.updateAppWidget(appWidgetId, views);
    }

    public final void updateQuickEntryWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_entry);
        applyWidgetTheme(
            context,
            views,
            R.id.quick_root,
            R.id.quick_title,
            new int[] {
                R.id.quick_empty
            },
            new int[] {},
            new int[] {
                R.id.quick_expense
            },
            new int[] {
                R.id.quick_income,
                R.id.quick_transfer
            }
        );
        
        CloudLedgerRepository cloudLedger = CloudLedgerRepository.INSTANCE;
        // Without a cloud state, the quick actions row is hidden and only the empty prompt shows,
        // which opens the app when tapped.
        WidgetData snapshot = cloudLedger.loadCloudState(context);
        boolean hasSnapshot = snapshot != null;

        views.setViewVisibility(R.id.quick_row, hasSnapshot ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.quick_empty, hasSnapshot ? View.GONE : View.VISIBLE);
        views.setOnClickPendingIntent(
            R.id.quick_empty,
            launchAppPendingIntent(context, appWidgetId + 8000)
        );

        if (hasSnapshot) {
            // targetIds and modes are parallel arrays: index 0 opens QuickEntryActivity in expense
            // mode, 1 in income mode and 2 in transfer mode.
            int[] targetIds = {R.id.quick_expense, R.id.quick_income, R.id.quick_transfer};
            String[] modes = {"expense", "income", "transfer"};
            for (int index = 0; index < targetIds.length; index++) {
                int viewId = targetIds[index];
                String mode = modes[index];
                
                // CLEAR_TASK with NEW_TASK starts quick entry in a fresh task, and
                // EXCLUDE_FROM_RECENTS keeps it out of the recents list.
                Intent intent = new Intent(context, QuickEntryActivity.class)
                    .putExtra("mode", mode)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .setData(Uri.parse("saku://widget/quick/" + appWidgetId + "/" + mode));
                
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                
                // These activity PendingIntents reuse the widget-id-times-10-plus-index request
                // codes, and the mode in each data URI keeps the three intents distinct.
                PendingIntent pi = PendingIntent.getActivity(
                    context,
                    appWidgetId * 10 + index,
                    intent,
                    flags
                );
                views.setOnClickPendingIntent(viewId, pi);
            }
        }

        manager.updateAppWidget(appWidgetId, views);
    }

    public final void updateSnapshotWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_snapshot);
        applyWidgetTheme(
            context,
            views,
            R.id.snapshot_root,
            R.id.snapshot_title,
            new int[] {
                R.id.label_balance,
                R.id.snapshot_updated,
                R.id.snapshot_expense,
                R.id.snapshot_income,
                R.id.snapshot_empty
            },
            new int[] {
                R.id.snapshot_balance_value,
                R.id.snapshot_expense_value
            },
            new int[] {},
            new int[] {}
        );
        AppearanceTheme appearanceTheme = AppearanceTheme.INSTANCE;
        if (!"system".equals(appearanceTheme.savedAppearance(context))) {
            // The income and total values are outside the groups passed to applyWidgetTheme, so
            // their explicit-mode colors are set here.
            views.setTextColor(R.id.snapshot_income_value, appearanceTheme.isDarkMode(context) ? 0xFFEFBD7A : 0xFFA86C32);
            views.setTextColor(R.id.snapshot_total_value, appearanceTheme.isDarkMode(context) ? 0xFF92D3B1 : 0xFF176B55);
        }
        
        CloudLedgerRepository cloudLedger = CloudLedgerRepository.INSTANCE;
        MonthlySummary summary = cloudLedger.summarize(context);
        SharedPreferences preferences = cloudLedger.widgetPreferences(context);
        boolean hidden = preferences.getBoolean("privacy:" + appWidgetId, false);

        // A null summary hides the figures and shows the empty label; a tap anywhere on the widget
        // opens the app either way.
        views.setViewVisibility(R.id.snapshot_content, summary == null ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.snapshot_empty, summary == null ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.snapshot_root, launchAppPendingIntent(context, appWidgetId));

        if (summary != null) {
            // The values map as follows: total to the balance view, today's total to the income
            // view, the week total to the expense view and the remaining budget to the total view;
            // privacy mode masks all four.
            views.setTextViewText(R.id.snapshot_balance_value, formatAmount(summary.getTotal(), hidden));
            views.setTextViewText(R.id.snapshot_income_value, formatAmount(summary.getTodayTotal(), hidden));
            views.setTextViewText(R.id.snapshot_expense_value, formatAmount(summary.getWeekTotal(), hidden));
            views.setTextViewText(R.id.snapshot_total_value, formatAmount(summary.getBudgetRemaining(), hidden));
        }

        manager.updateAppWidget(appWidgetId, views);
    }

    public final void refreshAllWidgets(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        
        ComponentName favoritesCn = new ComponentName(context, FavoritesWidgetProvider.class);
        // Instance ids are fetched separately for each provider, so a widget type with no placed
        // instances skips its loop.
        for (int id : mgr.getAppWidgetIds(favoritesCn)) {
            updateFavoritesWidget(context, mgr, id);
        }
        
        ComponentName quickCn = new ComponentName(context, QuickEntryWidgetProvider.class);
        for (int id : mgr.getAppWidgetIds(quickCn)) {
            updateQuickEntryWidget(context, mgr, id);
        }
        
        ComponentName snapshotCn = new ComponentName(context, SnapshotWidgetProvider.class);
        for (int id : mgr.getAppWidgetIds(snapshotCn)) {
            updateSnapshotWidget(context, mgr, id);
        }
    }

    public final void clearWidgetPrefs(Context context, int[] ids) {
        CloudLedgerRepository cloudLedger = CloudLedgerRepository.INSTANCE;
        SharedPreferences.Editor editor = cloudLedger.widgetPreferences(context).edit();
        
        // All four per-widget keys are removed for each id, and apply writes the edit
        // asynchronously.
        for (int id : ids) {
            for (String key : Arrays.asList("favorites", "privacy", "lastId", "lastName")) {
                editor.remove(key + ":" + id);
            }
        }
        editor.apply();
    }
}
