/*
 * Records the app's first start time once in shared preferences and reports to the service how
 * many whole days have passed since then.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records the app's first start and reports to the service how many days have passed since.
 */
public class RetentionHelper {
    private static final String FIRST_START = "shared_first_start";

    public void initialize(Context context) {
        SharedPreferences sp = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        // Only the first call writes the time; later calls keep the original value.
        if (!sp.contains(FIRST_START)) {
            sp.edit().putLong(FIRST_START, System.currentTimeMillis()).commit();
        }
    }

    public void checkRetention(final Context context) {
        // Without a stored first start, the current time is used, so the report says 0 days.
        long firstStart = context.getSharedPreferences("default", Context.MODE_PRIVATE).getLong(FIRST_START, System.currentTimeMillis());
        // Integer division counts whole days: 36 hours gives 1, 23 hours gives 0.
        final long days = (System.currentTimeMillis() - firstStart) / (24L * 60 * 60 * 1000);
        // The request runs on its own thread because network calls are not allowed on the main
        // thread; its answer is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient.request(context, "S2s/sdk_neo/retention", "&days=" + days);
            }
        }).start();
    }
}
