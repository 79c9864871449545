/*
 * Holds one member's id, display name, photo, vip string and timestamp, and can be passed between
 * Android components as a Parcelable. Parceling writes the five fields in a fixed order, and the
 * private Parcel constructor reads them back in that same order. getCurrentUser fills an instance
 * from the logged-in member session, or returns null when nobody is logged in.
 */
package com.galnovio.wonderfie.member.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.member.MemberSession;

public class User implements Parcelable {

    private String userId;
    private String userName;
    private String photo;
    private String vip;
    private long timestamp;

    public User() {

    }
    public final String getUserId() {
        return this.userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 特殊用户
     */
    public final boolean isSpecialUser() {
        // Compares the id case-insensitively with three fixed ids. A null userId gives false,
        // because equalsIgnoreCase returns false for a null argument.
        return "7pt02tri6".equalsIgnoreCase(this.userId) || "7ps047wf7".equalsIgnoreCase(this.userId) || "7pu02te1c".equalsIgnoreCase(this.userId);
    }

    public final String getUserName() {
        return this.userName;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final String getPhoto() {
        return this.photo;
    }

    public final void setPhoto(String photo) {
        this.photo = photo;
    }

    public final void setVip(String vip) {
        this.vip = vip;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel stores values without names, so this order must match the reads in the private
        // constructor; moving one line on only one side shifts every later value.
        dest.writeString(this.userId);
        dest.writeString(this.userName);
        dest.writeString(this.photo);
        dest.writeString(this.vip);
        dest.writeLong(this.timestamp);
    }

    /**
     * The Parcelable framework looks up this static field by name to rebuild instances, so it must
     * stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    private User(Parcel source) {
        this.userId = source.readString();
        this.userName = source.readString();
        this.photo = source.readString();
        this.vip = source.readString();
        this.timestamp = source.readLong();
    }

    public static User getCurrentUser() {
        if (!MemberSession.getInstance().isLoggedIn()) {
            return null;
        }

        User user = new User();
        // Only id, photo and name come from the session; vip stays null and timestamp stays 0.
        user.setUserId(MemberSession.getInstance().getUserNbr());
        user.setPhoto(MemberSession.getInstance().getMemInfoValue("photo"));
        user.setUserName(MemberSession.getInstance().getMemInfoValue("name"));
        return user;
    }

}
