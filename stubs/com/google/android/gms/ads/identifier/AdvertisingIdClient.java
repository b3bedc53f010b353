/*
 * STAND-IN for Google Play services' AdvertisingIdClient, which no reachable registry serves. Only
 * the members the SDK calls: getAdvertisingIdInfo(Context) and the info's getId(). The id is a
 * random one made once per process, as a device keeps one. On the test and example class path only.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(ID);
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
