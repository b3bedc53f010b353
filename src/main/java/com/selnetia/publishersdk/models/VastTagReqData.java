/*
 * Mutable request state for one provider's VAST tag in a backfill. The provider and tag address
 * are fixed at construction, while done, success and content start as false, false and null and
 * are set as the request ends. VastTagHelper counts a tag as complete only when it is done,
 * successful and holding non-empty content, and as pending while done is false.
 */
package com.selnetia.publishersdk.models;

/**
 * The request state of one VAST provider of a backfill.
 */
public class VastTagReqData {
    private String provider;
    private String vastTagUrl;
    private boolean done;
    private boolean success;
    private String content;

    public VastTagReqData(String provider, String vastTagUrl) {
        this.provider = provider;
        this.vastTagUrl = vastTagUrl;
    }

    public String getVastTagUrl() {
        return vastTagUrl;
    }

    public boolean isRequestDone() {
        return done;
    }

    public void setRequestDone(boolean done) {
        this.done = done;
    }

    public boolean isRequestSuccess() {
        return success;
    }

    public void setRequestSuccess(boolean success) {
        this.success = success;
    }

    public String getVastTagContent() {
        return content;
    }

    public void setVastTagContent(String content) {
        this.content = content;
    }
}
