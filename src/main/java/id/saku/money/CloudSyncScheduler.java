/*
 * Schedules and cancels one persisted background job that runs WidgetCloudSyncJob, keyed by a
 * fixed job id. Because the id is fixed, JobScheduler replaces a pending job on each schedule call
 * rather than adding another, and cancelSync removes it by the same id. It also compares JSON by
 * content: readableJson renders a value as canonical text with object keys sorted, recursing
 * through the two static helpers for object entries and array elements, and jsonEquals compares
 * the two texts.
 */
package id.saku.money;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import kotlin.sequences.SequencesKt;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.collections.CollectionsKt;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudSyncScheduler {
    /**
     * Shared by schedule and cancelSync; cancel only finds the job if both use this same id.
     */
    private static final int cloudSyncJobId = 1396788053;
    private static final String cloudUrl = "https://cloud.example";
    public static final CloudSyncScheduler INSTANCE = new CloudSyncScheduler();

    private CloudSyncScheduler() {
    }

    // Sync is only scheduled when a cloud URL is configured.
    public final void schedule(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (StringsKt.isBlank(cloudUrl)) {
            return;
        }
        // The job waits at least 1.5 s, needs some network connection, retries with exponential
        // backoff starting at 15 s, and stays scheduled across device reboots.
        JobInfo jobInfo = new JobInfo.Builder(cloudSyncJobId, new ComponentName(context, WidgetCloudSyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(1500L).setBackoffCriteria(15000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).setPersisted(true).build();
        context.getSystemService(JobScheduler.class).schedule(jobInfo);
    }

    public final void cancelSync(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        context.getSystemService(JobScheduler.class).cancel(cloudSyncJobId);
    }

    // Serializes JSON with object keys sorted, so equal content gives equal text.
    private final String readableJson(Object value) {
        // Java null and the JSON null sentinel give the same text, so they compare equal.
        if (value == null || Intrinsics.areEqual(value, JSONObject.NULL)) {
            return "null";
        }
        if (value instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) value).keys();
            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            // Example: {"b":1,"a":[true]} renders as {"a":[true], "b":1}, so key order in the
            // source has no effect on the comparison.
            return CollectionsKt.joinToString(CollectionsKt.sorted(SequencesKt.toList(SequencesKt.asSequence(keys))), ", ", "{", "}", -1, "...", key -> readableJsonEntry(value, (String) key));
        }
        if (value instanceof JSONArray) {
            // Elements keep index order, so arrays holding the same items in a different order
            // compare unequal.
            return CollectionsKt.joinToString(RangesKt.until(0, ((JSONArray) value).length()), ", ", "[", "]", -1, "...", index -> readableJsonElement(value, (Integer) index));
        }
        if (value instanceof String) {
            String quoted = JSONObject.quote((String) value);
            Intrinsics.checkNotNullExpressionValue(quoted, "quote(...)");
            return quoted;
        }
        // Numbers use their Java text form, so 1 and 1.0 render as "1" and "1.0" and compare
        // unequal.
        if ((value instanceof Number) || (value instanceof Boolean)) {
            return value.toString();
        }
        // Any other object is quoted as its toString text.
        String quoted = JSONObject.quote(value.toString());
        Intrinsics.checkNotNullExpressionValue(quoted, "quote(...)");
        return quoted;
    }

    public final boolean jsonEquals(String left, JSONObject right) {
        Intrinsics.checkNotNullParameter(left, "left");
        Intrinsics.checkNotNullParameter(right, "right");
        try {
            // A parse failure on left, or anything thrown while rendering, gives false instead of
            // propagating.
            return Intrinsics.areEqual(readableJson(new JSONObject(left)), readableJson(right));
        } catch (Throwable th) {
            return false;
        }
    }

    private static final CharSequence readableJsonEntry(Object obj, String key) {
        return JSONObject.quote(key) + ":" + INSTANCE.readableJson(((JSONObject) obj).opt(key));
    }

    private static final CharSequence readableJsonElement(Object obj, int index) {
        return INSTANCE.readableJson(((JSONArray) obj).opt(index));
    }
}
