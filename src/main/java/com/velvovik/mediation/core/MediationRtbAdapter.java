package com.velvovik.mediation.core;

/** An adapter that can bid from the client. */
public abstract class MediationRtbAdapter extends MediationAdapterBase {
    private volatile boolean clientRtbDisabled;

    /** Set once the SDK bids for the adapter on the server; the client bid is then skipped. */
    public boolean isClientRtbDisabled() {
        return clientRtbDisabled;
    }

    public void setClientRtbDisabled(boolean disabled) {
        clientRtbDisabled = disabled;
    }
}
