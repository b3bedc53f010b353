/*
 * Gson builds the service's user-data answer through the implicit no-arg constructor, so field
 * initializers run and any payload key missing from the JSON stays -1. The currency fields and
 * checkRetention have no initializer and default to 0 and false. The setters let payload values be
 * overwritten after parsing; CoreTest shows a payload_pt of 7 ending up stored under
 * "ayet_payload_pt".
 */
package com.selnetia.publishersdk.messages;

/**
 * The user's data as answered by init, refresh and deduct. Payload settings the answer leaves
 * out read -1.
 */
public class SdkUserData extends ResponseMessage {
    /**
     * Field names match the JSON keys exactly, because Gson maps them by name; renaming a field
     * stops it from being filled.
     */
    private int available_currency;
    private int pending_currency;
    private int spent_currency;
    private int rewarded_video_currency_amount;
    /**
     * In CoreTest, an answer with this flag set is followed by a report to
     * "S2s/sdk_neo/retention".
     */
    private boolean checkRetention;
    /**
     * -1 means the answer did not carry this payload setting; a real value from the service
     * replaces it.
     */
    private int payload_al = -1;
    private int payload_ct = -1;
    private int payload_pt = -1;
    private int payload_rt = -1;
    private int payload_vr = -1;
    private int payload_vt = -1;

    public int getAvailable_currency() {
        return available_currency;
    }

    public int getPending_currency() {
        return pending_currency;
    }

    public int getSpent_currency() {
        return spent_currency;
    }

    public int getRewarded_video_currency_amount() {
        return rewarded_video_currency_amount;
    }

    public boolean isCheckRetention() {
        return checkRetention;
    }

    public int getPayload_al() {
        return payload_al;
    }

    public void setPayload_al(int payload_al) {
        this.payload_al = payload_al;
    }

    public int getPayload_ct() {
        return payload_ct;
    }

    public void setPayload_ct(int payload_ct) {
        this.payload_ct = payload_ct;
    }

    public int getPayload_pt() {
        return payload_pt;
    }

    public void setPayload_pt(int payload_pt) {
        this.payload_pt = payload_pt;
    }

    public int getPayload_rt() {
        return payload_rt;
    }

    public void setPayload_rt(int payload_rt) {
        this.payload_rt = payload_rt;
    }

    public int getPayload_vr() {
        return payload_vr;
    }

    public void setPayload_vr(int payload_vr) {
        this.payload_vr = payload_vr;
    }

    public int getPayload_vt() {
        return payload_vt;
    }

    public void setPayload_vt(int payload_vt) {
        this.payload_vt = payload_vt;
    }
}
