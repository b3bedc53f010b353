package com.selnetia.publishersdk.messages;

import java.util.Map;

/**
 * The service's video answer. Status is "fill", "nofill", "backfill" or "failed"; a backfill
 * names its providers with their VAST tag addresses.
 */
public class VideoResponseMessage extends ResponseMessage {
    private String click_id;
    private String video_cache_id;
    private String provider;
    private String preferred_orientation;
    private Map<String, String> providers;

    public String getClick_id() {
        return click_id;
    }

    public String getVideo_cache_id() {
        return video_cache_id;
    }

    public String getProvider() {
        return provider;
    }

    public String getPreferred_orientation() {
        return preferred_orientation;
    }

    public Map<String, String> getProviders() {
        return providers;
    }
}
