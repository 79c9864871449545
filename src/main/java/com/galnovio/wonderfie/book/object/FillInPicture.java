/*
 * Parcelable container for four lists: ImagePos entries plus lists of PinchWidget, MagDetailText
 * and MagDetailLayer. imagePositions works as a slot list. The count constructor or
 * resetImagePositions pre-fills it with nulls so setImagePos can write by index, while addImagePos
 * appends to the end. Both parcel paths handle the four lists in the same order. The nested
 * ImagePos stores an image id, an optional float matrix, a face rectangle, a base width and a
 * path, in one fixed order.
 */
package com.galnovio.wonderfie.book.object;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

import java.util.ArrayList;
import java.util.List;

public class FillInPicture implements Parcelable {

    List<ImagePos> imagePositions;
    List<PinchWidget> pinchWidgets;
    List<MagDetailText> textLayers;
    List<MagDetailLayer> detailLayers;

    public static final Parcelable.Creator<FillInPicture> CREATOR = new Parcelable.Creator<FillInPicture>() {
        public final FillInPicture createFromParcel(Parcel in) {
            return new FillInPicture(in);
        }

        public final FillInPicture[] newArray(int size) {
            return new FillInPicture[size];
        }
    };

    /**
     * Only imagePositions is created here; the other three lists stay null until their setters run
     * or the object is built from a Parcel.
     */
    public FillInPicture() {
        this.imagePositions = new ArrayList();
    }

    /**
     * Drops any earlier entries. For example, resetImagePositions(3) gives [null, null, null], so
     * setImagePos(2, p) succeeds while setImagePos(3, p) throws IndexOutOfBoundsException from
     * ArrayList.set.
     */
    public final void resetImagePositions(int count) {
        this.imagePositions = new ArrayList();
        for (int i = 0; i < count; i++) {
            this.imagePositions.add(null);
        }
    }

    /**
     * Like the no-arg constructor, this leaves pinchWidgets, textLayers and detailLayers null.
     */
    public FillInPicture(int count) {
        resetImagePositions(count);
    }

    /**
     * The index must already exist. On a list made by the no-arg constructor, every index throws
     * until entries are added.
     */
    public final void setImagePos(int idx, ImagePos imagePos) {
        this.imagePositions.set(idx, imagePos);
    }

    public final void addImagePos(ImagePos imagePos) {
        this.imagePositions.add(imagePos);
    }

    public FillInPicture(Parcel in) {
        // All four lists are created before readList fills them, so every list is non-null after
        // unparceling.
        this.imagePositions = new ArrayList();
        this.pinchWidgets = new ArrayList();
        this.textLayers = new ArrayList();
        this.detailLayers = new ArrayList();
        in.readList(imagePositions, getClass().getClassLoader());
        in.readList(pinchWidgets, getClass().getClassLoader());
        in.readList(textLayers, getClass().getClassLoader());
        in.readList(detailLayers, getClass().getClassLoader());
    }

    public final int getImagePosCount() {
        return imagePositions != null ? imagePositions.size() : 0;
    }

    public final ImagePos getImagePos(int index) {
        // Only the upper bound is guarded. With size 2, index 5 returns null, but a negative index
        // still throws. A slot that holds null also returns null, so callers cannot tell an empty
        // slot from a missing one.
        return (imagePositions != null && imagePositions.size() > index) ? imagePositions.get(index) : null;
    }

    public final List<ImagePos> getImagePositions() {
        return imagePositions;
    }

    public final void setPinchWidgets(List<PinchWidget> pinchWidgets) {
        this.pinchWidgets = pinchWidgets;
    }

    public final List<PinchWidget> getPinchWidgets() {
        return pinchWidgets;
    }

    public final List<MagDetailText> getTextLayers() {
        return textLayers;
    }

    public final void setTextLayers(List<MagDetailText> defaultText) {
        this.textLayers = defaultText;
    }

    public final List<MagDetailLayer> getDetailLayers() {
        return detailLayers;
    }

    public final void setDetailLayers(List<MagDetailLayer> magDetailLayers) {
        this.detailLayers = magDetailLayers;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(imagePositions);
        dest.writeList(pinchWidgets);
        dest.writeList(textLayers);
        dest.writeList(detailLayers);
    }

    public static class ImagePos implements Parcelable {

        private String imageId, path;
        private float[] matrix;
        private Rect faceRect;
        private int faceBaseWidth;

        public static final Parcelable.Creator<ImagePos> CREATOR = new Parcelable.Creator<ImagePos>() {
            public final ImagePos createFromParcel(Parcel in) {
                return new ImagePos(in);
            }

            public final ImagePos[] newArray(int size) {
                return new ImagePos[size];
            }
        };

        public final String getImageId() {
            return imageId;
        }

        public final void setImageId(String imageId) {
            this.imageId = imageId;
        }

        public final float[] getMatrix() {
            return matrix;
        }

        public final void setMatrix(float[] matrix) {
            this.matrix = matrix;
        }

        public final Rect getFaceRect() {
            return faceRect;
        }

        public final void setFaceRect(Rect faceRect) {
            this.faceRect = faceRect;
        }

        public final int getFaceBaseWidth() {
            return faceBaseWidth;
        }

        public final void setFaceBaseWidth(int faceBaseWidth) {
            this.faceBaseWidth = faceBaseWidth;
        }

        public final String getPath() {
            return path;
        }

        public final void setPath(String path) {
            this.path = path;
        }

        public ImagePos() {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imageId);
            // A 1/0 marker comes before the matrix so the reader knows whether a float array
            // follows.
            if (matrix != null) {
                dest.writeInt(1);
                dest.writeFloatArray(matrix);
            } else {
                dest.writeInt(0);
            }
            dest.writeParcelable(faceRect, flags);
            dest.writeInt(faceBaseWidth);
            dest.writeString(path);
        }

        public ImagePos(Parcel in) {
            this.imageId = in.readString();
            if (in.readInt() == 1) {
                // The reader allocates exactly 9 floats, and readFloatArray throws when the stored
                // length differs. Only a null matrix or a 9-element matrix survives a round trip.
                matrix = new float[9];
                in.readFloatArray(matrix);
            } else {
                matrix = null;
            }
            // faceRect may be null. writeParcelable stores it with its class name.
            this.faceRect = in.readParcelable(getClass().getClassLoader());
            this.faceBaseWidth = in.readInt();
            this.path = in.readString();
        }
    }
}
