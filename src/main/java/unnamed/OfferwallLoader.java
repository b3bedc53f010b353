/*
 * Fetches the offerwall answer on a background thread and hands it to an OfferwallCallback on the
 * main thread. Only the first callback passed to execute is used.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.selnetia.publishersdk.interfaces.OfferwallCallback;
import com.selnetia.publishersdk.messages.OfferwallResponse;

/**
 * Asks the service for the offerwall and hands the answer back on the main thread.
 */
public class OfferwallLoader extends AsyncTask<OfferwallCallback, Void, OfferwallResponse> {
    private final Activity activity;
    private OfferwallCallback callback;

    public OfferwallLoader(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected OfferwallResponse doInBackground(OfferwallCallback... callbacks) {
        callback = callbacks[0];
        try {
            // No extra post data is sent; the request body carries only the stored app key and
            // external id.
            String rawJson = ApiClient.request(activity, "Offers/sdk_offerwall", null);
            return rawJson == null ? null : new Gson().fromJson(rawJson, OfferwallResponse.class);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(OfferwallResponse response) {
        // The response may be non-null with success false when the service returns another status.
        callback.onResult(response != null && "success".equals(response.getStatus()), response);
    }
}
