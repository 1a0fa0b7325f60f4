package id.saku.money;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public abstract class DataUsage {
    // -1 when the record carries no byte count.
    public static final long calculate(JSONObject data) {
        Intrinsics.checkNotNullParameter(data, "data");
        return data.optLong("bytes", -1L);
    }
}
