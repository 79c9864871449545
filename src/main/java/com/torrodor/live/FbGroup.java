package com.torrodor.live;

/**
 * A Facebook group the user can post a live video to.
 */
public final class FbGroup {
    private String id;
    private String name;
    private String imageUrl;

    public FbGroup(String id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getImageUrl() {
        return imageUrl;
    }
}
