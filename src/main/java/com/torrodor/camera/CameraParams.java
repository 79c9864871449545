/*
 * Describes one camera, front or not, as a fixed set of width/height pairs and turns them into
 * ordered candidate lists of objects of class a for the caller to choose from. A Builder writes
 * the pairs into the arrays of a single instance. getPrimaryCandidates and getCandidates then read
 * those pairs back, converting each one through toSize, which yields null for any pair left unset.
 * The object can also travel inside a Parcel: writeToParcel and the Parcel constructor handle the
 * flag and all thirteen arrays in one fixed order, so the two must always be changed together.
 */
package com.torrodor.camera;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.camera.a.a;

import java.util.ArrayList;

public class CameraParams implements Parcelable {
    private boolean frontCamera;

    /**
     * Every size field is a two-element array stored as [w, h], the way the Builder setters write
     * them. An array the Builder never touches stays {0, 0}, which toSize reports as null. No code
     * here replaces these arrays, so each one keeps length 2.
     */
    private int[] primarySize = new int[2];
    private int[] secondarySize = new int[2];
    private int[] tertiarySize = new int[2];

    private int[] nonPortraitPrimarySize = new int[2];
    private int[] nonPortraitSecondarySize = new int[2];
    private int[] nonPortraitTertiarySize = new int[2];

    private int[] portraitPrimarySize = new int[2];
    private int[] portraitSecondarySize = new int[2];
    private int[] portraitTertiarySize = new int[2];
    private int[] portraitQuaternarySize = new int[2];

    private int[] videoPrimarySize = new int[2];
    private int[] videoSecondarySize = new int[2];

    private int[] defaultSize = new int[2];

    /**
     * Reached only through Builder, which then fills the arrays of this instance in place.
     */
    private CameraParams(boolean front) {
        this.frontCamera = front;
    }

    private CameraParams(Parcel source) {
        // The read order must mirror writeToParcel exactly, field by field. readIntArray fills the
        // existing length-2 arrays, and Parcel rejects data whose stored array length differs.
        this.frontCamera = source.readInt() == 1;
        source.readIntArray(this.primarySize);
        source.readIntArray(this.secondarySize);
        source.readIntArray(this.tertiarySize);

        source.readIntArray(this.nonPortraitPrimarySize);
        source.readIntArray(this.nonPortraitSecondarySize);
        source.readIntArray(this.nonPortraitTertiarySize);

        source.readIntArray(this.portraitPrimarySize);
        source.readIntArray(this.portraitSecondarySize);
        source.readIntArray(this.portraitTertiarySize);
        source.readIntArray(this.portraitQuaternarySize);

        source.readIntArray(this.videoPrimarySize);
        source.readIntArray(this.videoSecondarySize);

        source.readIntArray(this.defaultSize);    
    }

    public final boolean isFrontCamera() {
        return frontCamera;
    }

    /**
     * Always returns three entries: primary, then secondary, then tertiary. An unset pair stays in
     * the list as null, so positions never shift.
     */
    public final ArrayList<a> getPrimaryCandidates() {
        ArrayList<a> sizes = new ArrayList<>();
        sizes.add(toSize(this.primarySize));
        sizes.add(toSize(this.secondarySize));
        sizes.add(toSize(this.tertiarySize));
        return sizes;
    }

    /**
     * Picks one group by the two flags. Portrait with video gives the two video pairs plus the
     * default pair. Portrait without video gives the four portrait pairs. Non-portrait gives the
     * three non-portrait pairs, whatever videoPref is; for example, getCandidates(false, true)
     * returns three entries from the non-portrait group.
     */
    public final ArrayList<a> getCandidates(boolean portraitPref, boolean videoPref) {
        ArrayList<a> sizes = new ArrayList<>();
        if (portraitPref) {
            if (videoPref) {
                sizes.add(toSize(this.videoPrimarySize));
                sizes.add(toSize(this.videoSecondarySize));
                // Non-null only when the Builder called useDefaultSize; otherwise this third entry
                // is null.
                sizes.add(toSize(this.defaultSize));
            } else {
                sizes.add(toSize(this.portraitPrimarySize));
                sizes.add(toSize(this.portraitSecondarySize));
                sizes.add(toSize(this.portraitTertiarySize));
                sizes.add(toSize(this.portraitQuaternarySize));
            }
        } else {
            sizes.add(toSize(this.nonPortraitPrimarySize));
            sizes.add(toSize(this.nonPortraitSecondarySize));
            sizes.add(toSize(this.nonPortraitTertiarySize));
        }
        return sizes;
    }

    private static a toSize(int[] size) {
        // A pair counts as set only when both values are positive, so {0, 0}, {640, 0} and {-1,
        // 480} all become null.
        if (size[0] <= 0 || size[1] <= 0) {
            return null;
        }
        return new a(size[0],size[1]);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 1 or 0, matching the == 1 test applied when the Parcel is read
        // back.
        dest.writeInt(this.frontCamera ? 1 : 0);
        dest.writeIntArray(this.primarySize);
        dest.writeIntArray(this.secondarySize);
        dest.writeIntArray(this.tertiarySize);

        dest.writeIntArray(this.nonPortraitPrimarySize);
        dest.writeIntArray(this.nonPortraitSecondarySize);
        dest.writeIntArray(this.nonPortraitTertiarySize);

        dest.writeIntArray(this.portraitPrimarySize);
        dest.writeIntArray(this.portraitSecondarySize);
        dest.writeIntArray(this.portraitTertiarySize);
        dest.writeIntArray(this.portraitQuaternarySize);

        dest.writeIntArray(this.videoPrimarySize);
        dest.writeIntArray(this.videoSecondarySize);

        dest.writeIntArray(this.defaultSize);
    }

    public static final Parcelable.Creator<CameraParams> CREATOR
            = new Parcelable.Creator<CameraParams>() {
        @Override
        public CameraParams createFromParcel(Parcel in) {
            return new CameraParams(in);
        }

        @Override
        public CameraParams[] newArray(int size) {
            return new CameraParams[size];
        }
    };

    public static final class Builder {
        /**
         * Every setter writes straight into this one instance rather than into a copy.
         */
        private final CameraParams params;
        
        public Builder(boolean front) {
            this.params = new CameraParams(front);
        }

        public final Builder setPrimarySize(int w, int h) {
            this.params.primarySize[0] = w;
            this.params.primarySize[1] = h;
            return this;
        }

        public final Builder setSecondarySize(int w, int h) {
            this.params.secondarySize[0] = w;
            this.params.secondarySize[1] = h;
            return this;
        }

        public final Builder setTertiarySize(int w, int h) {
            this.params.tertiarySize[0] = w;
            this.params.tertiarySize[1] = h;
            return this;
        }

        public final Builder setNonPortraitPrimarySize(int w, int h) {
            this.params.nonPortraitPrimarySize[0] = w;
            this.params.nonPortraitPrimarySize[1] = h;
            return this;
        }

        public final Builder setNonPortraitSecondarySize(int w, int h) {
            this.params.nonPortraitSecondarySize[0] = w;
            this.params.nonPortraitSecondarySize[1] = h;
            return this;
        }

        public final Builder setNonPortraitTertiarySize(int w, int h) {
            this.params.nonPortraitTertiarySize[0] = w;
            this.params.nonPortraitTertiarySize[1] = h;
            return this;
        }

        public final Builder setPortraitPrimarySize(int w, int h) {
            this.params.portraitPrimarySize[0] = w;
            this.params.portraitPrimarySize[1] = h;
            return this;
        }

        public final Builder setPortraitSecondarySize(int w, int h) {
            this.params.portraitSecondarySize[0] = w;
            this.params.portraitSecondarySize[1] = h;
            return this;
        }

        public final Builder setPortraitTertiarySize(int w, int h) {
            this.params.portraitTertiarySize[0] = w;
            this.params.portraitTertiarySize[1] = h;
            return this;
        }

        public final Builder setPortraitQuaternarySize(int w, int h) {
            this.params.portraitQuaternarySize[0] = w;
            this.params.portraitQuaternarySize[1] = h;
            return this;
        }

        public final Builder useDefaultSize() {
            this.params.defaultSize[0] = 640;
            this.params.defaultSize[1] = 480;
            return this;
        }

        /**
         * Returns the same object the setters change. Calling a setter after build therefore
         * alters the built instance, and a second build returns that same instance.
         */
        public final CameraParams build() {
            return this.params;
        }
    }
}
