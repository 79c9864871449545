/*
 * An immutable value holding one chat comment's text and author; the constructor sets all five
 * fields, and only the message, user name and photo URL have getters.
 */
package com.torrodor.live;

/**
 * One chat comment of a live video (Facebook comment or YouTube chat message).
 */
public final class FbComment {
    private String id;
    private String message;
    private String userId;
    private String userName;
    private String photoUrl;

    /**
     * Arguments are stored as given, so a null passes through to the matching getter unchanged.
     */
    public FbComment(String id, String message, String userId, String userName, String photoUrl) {
        this.id = id;
        this.message = message;
        this.userId = userId;
        this.userName = userName;
        this.photoUrl = photoUrl;
    }

    public final String getMessage() {
        return message;
    }

    public final String getUserName() {
        return userName;
    }

    public final String getPhotoUrl() {
        return photoUrl;
    }
}
