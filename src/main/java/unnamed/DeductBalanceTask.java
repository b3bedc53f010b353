/*
 * Asks the service to deduct from the user's balance on a background thread and hands the result
 * back on the main thread. postData is passed to ApiClient.request unchanged, so the caller must
 * supply it already encoded and starting with "&". The parsed SdkUserData goes to the callback
 * even when its status is not "success".
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.selnetia.publishersdk.interfaces.BalanceDeductCallback;
import com.selnetia.publishersdk.messages.SdkUserData;

/**
 * Asks the service to deduct from the user's balance and hands the updated user data back on the
 * main thread.
 */
public class DeductBalanceTask extends AsyncTask<BalanceDeductCallback, Void, SdkUserData> {
    private final Context context;
    private final String path;
    private final String postData;
    private BalanceDeductCallback callback;

    public DeductBalanceTask(Context context, String path, String postData) {
        this.context = context;
        this.path = path;
        this.postData = postData;
    }

    @Override
    protected SdkUserData doInBackground(BalanceDeductCallback... callbacks) {
        callback = callbacks[0];
        try {
            // A null body from a failed request becomes a null result instead of a parse attempt.
            String rawJson = ApiClient.request(context, path, postData);
            return rawJson == null ? null : new Gson().fromJson(rawJson, SdkUserData.class);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(SdkUserData data) {
        // Callers get the data with success false when the service refuses, and null only when
        // nothing usable came back.
        callback.onResult(data != null && "success".equals(data.getStatus()), data);
    }
}
