/*
 * Holds one apn_mstr row in memory; MessageStore.fromCursor fills the package-private fields
 * directly, while code in other packages reads them only through the public getters.
 */
package com.galnovio.wonderfie.apn.data;

public final class ApnMessage {
    int seq;// apn_seq
    String memberSeq;// apn_mem_seq
    String alert;// apn_alert
    String category;// apn_category
    String type;// apn_type
    String request;// apn_req
    String subtype;// apn_subtype
    long time;// apn_time
    boolean read;// apn_isread

    public final String getAlert() {
        return alert;
    }

    public final String getType() {
        return type;
    }

    public final boolean isRead() {
        return read;
    }

    /**
     * Changes only this object; the stored row keeps its apn_isread value.
     */
    public final void markRead() {
        this.read = true;
    }

    public final int getSeq() {
        return seq;
    }

    public final long getTime() {
        return time;
    }

}
