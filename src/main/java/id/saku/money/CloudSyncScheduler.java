package id.saku.money;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import e8.SequencesKt;

import f8.StringsKt;

import g5.Intrinsics;

import l5.RangesKt;

import q4.Result;
import q4.ResultKt;

import r4.CollectionsKt;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules and cancels the job that runs WidgetCloudSyncJob.
 */
public final class CloudSyncScheduler {
    /**
     * schedule and cancelSync share this id. Scheduling again replaces the pending job instead of
     * adding a second one.
     */
    private static final int cloudSyncJobId = 1396788053;
    private static final String cloudUrl = "https://cloud.example";
    public static final CloudSyncScheduler INSTANCE = new CloudSyncScheduler();

    private CloudSyncScheduler() {
    }

    // Sync is only scheduled when a cloud URL is configured.
    public final void schedule(Context context) {
        Intrinsics.e(context, "context");
        if (StringsKt.U(cloudUrl)) {
            return;
        }
        // The job waits for any network and for at least 1.5 s. Retries back off exponentially
        // from 15 s. A persisted job requires the RECEIVE_BOOT_COMPLETED permission.
        JobInfo jobInfo = new JobInfo.Builder(cloudSyncJobId, new ComponentName(context, WidgetCloudSyncJob.class)).setRequiredNetworkType(1).setMinimumLatency(1500L).setBackoffCriteria(15000L, 1).setPersisted(true).build();
        context.getSystemService(JobScheduler.class).schedule(jobInfo);
    }

    public final void cancelSync(Context context) {
        Intrinsics.e(context, "context");
        context.getSystemService(JobScheduler.class).cancel(cloudSyncJobId);
    }

    // Serializes JSON with object keys sorted, so equal content gives equal text.
    private final String readableJson(Object value) {
        if (value == null || Intrinsics.a(value, JSONObject.NULL)) {
            return "null";
        }
        if (value instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) value).keys();
            Intrinsics.d(keys, "keys(...)");
            // Each entry is written as the quoted key, a colon and the value, and nested values
            // are rendered the same way.
            return CollectionsKt.f0(CollectionsKt.w0(SequencesKt.L(SequencesKt.e(keys))), null, "{", "}", 0, null, key -> readableJsonEntry(value, (String) key), 25, null);
        }
        if (value instanceof JSONArray) {
            // Array order is kept, so [1,2] and [2,1] render differently.
            return CollectionsKt.f0(RangesKt.i(0, ((JSONArray) value).length()), null, "[", "]", 0, null, index -> readableJsonElement(value, (Integer) index), 25, null);
        }
        if (value instanceof String) {
            String quoted = JSONObject.quote((String) value);
            Intrinsics.d(quoted, "quote(...)");
            return quoted;
        }
        if ((value instanceof Number) || (value instanceof Boolean)) {
            // Numbers keep their own text, so 1 and 1.0 render differently and compare unequal.
            return value.toString();
        }
        // Any other type is compared by its quoted toString.
        String quoted = JSONObject.quote(value.toString());
        Intrinsics.d(quoted, "quote(...)");
        return quoted;
    }

    /**
     * Returns false, instead of throwing, when left is not a valid JSON object.
     */
    public final boolean jsonEquals(String left, JSONObject right) {
        Intrinsics.e(left, "left");
        Intrinsics.e(right, "right");
        Object result;
        try {
            Result.Companion companion = Result.h;
            result = Result.b(Boolean.valueOf(Intrinsics.a(readableJson(new JSONObject(left)), readableJson(right))));
        } catch (Throwable th) {
            Result.Companion companion2 = Result.h;
            result = Result.b(ResultKt.a(th));
        }
        Boolean fallback = Boolean.FALSE;
        return (Boolean) (Result.f(result) ? fallback : result);
    }

    private static final CharSequence readableJsonEntry(Object obj, String key) {
        return JSONObject.quote(key) + ":" + INSTANCE.readableJson(((JSONObject) obj).opt(key));
    }

    private static final CharSequence readableJsonElement(Object obj, int index) {
        return INSTANCE.readableJson(((JSONArray) obj).opt(index));
    }
}
