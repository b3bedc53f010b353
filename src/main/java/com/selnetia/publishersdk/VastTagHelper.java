package com.selnetia.publishersdk;

import com.selnetia.publishersdk.models.VastTagReqData;

import java.util.ArrayList;

/**
 * Sorts the provider requests of a VAST backfill.
 */
public class VastTagHelper {

    /**
     * The requests that are done, succeeded and brought content.
     */
    public ArrayList<VastTagReqData> getCompletedTags(ArrayList<VastTagReqData> tags) {
        ArrayList<VastTagReqData> completed = new ArrayList<>();
        if (tags != null) {
            for (VastTagReqData tag : tags) {
                if (tag.isRequestDone() && tag.isRequestSuccess() && tag.getVastTagContent() != null && !tag.getVastTagContent().isEmpty()) {
                    completed.add(tag);
                }
            }
        }
        return completed;
    }

    /**
     * The requests that are not done yet.
     */
    public ArrayList<VastTagReqData> removeFinished(ArrayList<VastTagReqData> tags) {
        ArrayList<VastTagReqData> pending = new ArrayList<>();
        if (tags != null) {
            for (VastTagReqData tag : tags) {
                if (!tag.isRequestDone()) {
                    pending.add(tag);
                }
            }
        }
        return pending;
    }

    public boolean hasTags(ArrayList<VastTagReqData> tags) {
        return tags != null && !tags.isEmpty();
    }
}
