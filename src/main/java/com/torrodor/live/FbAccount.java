package com.torrodor.live;

/**
 * A Facebook page the user manages; a live video on it is posted with the page's own token.
 */
public final class FbAccount {
    private String id;
    private String token;
    private String name;
    private String imageUrl;

    public FbAccount(String id, String token, String name, String imageUrl) {
        this.id = id;
        this.token = token;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public final String getId() {
        return id;
    }

    /**
     * The page's access token.
     */
    public final String getToken() {
        return token;
    }

    public final String getName() {
        return name;
    }

    public final String getImageUrl() {
        return imageUrl;
    }
}
