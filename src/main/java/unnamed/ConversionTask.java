/*
 * Reports an installed offer app to the service on a background thread and hands back the answer
 * on the main thread. The parameter map is form-encoded into "&key=value" pairs, posted through
 * ApiClient.request after the stored app key and external id, and parsed as a ResponseMessage. Any
 * failure on the way, from encoding to the HTTP request to parsing, ends as a null response, which
 * is reported as no success and no message.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.selnetia.publishersdk.interfaces.ConversionCallback;
import com.selnetia.publishersdk.messages.ResponseMessage;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Reports an installed offer app to the service and hands its answer back on the main thread.
 */
public class ConversionTask extends AsyncTask<ConversionCallback, Void, ResponseMessage> {
    private final Context context;
    private final String path;
    private final Map<String, String> postData;
    private ConversionCallback callback;

    public ConversionTask(Context context, String path, Map<String, String> postData) {
        this.context = context;
        this.path = path;
        this.postData = postData;
    }

    @Override
    protected ResponseMessage doInBackground(ConversionCallback... callbacks) {
        // Only the first callback passed to execute is used, and it is kept for onPostExecute;
        // executing with none throws outside the try.
        callback = callbacks[0];
        try {
            StringBuilder data = new StringBuilder();
            // Each pair is appended as "&key=value", matching ApiClient's rule that the extra post
            // data starts with "&". For example, {pkg: "a b"} becomes "&pkg=a+b". A null key or
            // value makes encode throw, which turns into a null result.
            for (Map.Entry<String, String> param : postData.entrySet()) {
                data.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            String rawJson = ApiClient.request(context, path, data.toString());
            return rawJson == null ? null : new Gson().fromJson(rawJson, ResponseMessage.class);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ResponseMessage response) {
        // Only an exact "success" status counts as success; other statuses still pass on their
        // message.
        boolean success = response != null && "success".equals(response.getStatus());
        callback.onResult(success, response != null ? response.getMessage() : null);
    }
}
