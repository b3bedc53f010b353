package unnamed;

import android.util.Base64;

/**
 * Encodes ids for the identifier sent with a conversion: URL-safe Base64 of the UTF-8 bytes.
 */
public class IdEncoder {
    public static String encode(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            return Base64.encodeToString(value.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception ex) {
            return "";
        }
    }
}
