package com.galnovio.wonderfie.loader;

/**
 * 载入请求数据
 */
public final class LoadRequest {
    private String key;
    private Object payload;
    /**
     * Both flags default to false. A plain request is therefore fetched synchronously and shows no
     * progress.
     */
    private boolean cacheable = false;
    private boolean force = false;
    private boolean completed;

    public LoadRequest() {
        super();
        this.completed = false;
    }

    /**
     * This constructor leaves key null and completed false.
     */
    public LoadRequest(Object payload){
        this.payload = payload;
    }

    public final String getKey() {
        return key;
    }
    /**
     * Used as the progress key when a forced, cacheable request is shown.
     */
    public final void setKey(String key) {
        this.key = key;
    }
    public final boolean isCompleted() {
        return completed;
    }
    public final void markCompleted() {
        this.completed = true;
    }
    public final Object getPayload() {
        return payload;
    }
    public final void setPayload(Object payload) {
        this.payload = payload;
    }
    public final boolean isCacheable() {
        return cacheable;
    }
    public final void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }
    public final boolean isForce() {
        return force;
    }
    public final void setForce(boolean force) {
        this.force = force;
    }
}
