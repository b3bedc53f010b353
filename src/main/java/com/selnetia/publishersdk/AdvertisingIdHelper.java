package com.selnetia.publishersdk;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads the device's advertising id from Google Play services, looked up by class name so that
 * the library needs Play services only on the device. Call it off the main thread.
 */
public class AdvertisingIdHelper {

    public static String getAdvertisingId(Context context) {
        String id = "";
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Method getId = info.getClass().getMethod("getId");
            Object value = getId.invoke(info);
            if (value != null) {
                id = value.toString();
            }
        } catch (Throwable ex) {
            return "";
        }
        context.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("shared_user_aid", id).commit();
        return id;
    }
}
