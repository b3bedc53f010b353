package com.selnetia.publishersdk.messages;

/**
 * The service's offerwall answer: the address of the offerwall page.
 */
public class OfferwallResponse extends ResponseMessage {
    private String offerwall_url;

    public String getOfferwall_url() {
        return offerwall_url;
    }
}
