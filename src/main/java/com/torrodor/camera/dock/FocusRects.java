/*
 * Converts detected face rectangles and sensor rectangles into view coordinates, and builds the
 * square tracking, focus, metering and exposure frames of the preview. The face mappers read
 * android.hardware.Camera.Face rects, optionally mirror x by negating it, then pass the result
 * through a caller-supplied Matrix. The Rect mappers mirror x as 640 minus x instead. Every public
 * frame factory calls computePreviewRect, which sizes a square from the shorter preview side,
 * offsets it by stored midpoints, then optionally stretches it to the full width or height.
 * computeFocusOffsets compares a face rect against such a frame and returns step counts for how
 * far the face lies outside it. All methods are static and keep no state between calls.
 */
package com.torrodor.camera.dock;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera.Face;

import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.PreferenceStore;

import java.util.ArrayList;

/**
 * Stateless helpers that map camera face and detection rects through a
 * matrix and compute the tracking frame rectangles of the preview.
 */
public final class FocusRects {

    /**
     * Returns a new RectF, mirrored around zero when sensorRotation is non-zero. Example: centerX
     * 200 and width 100 give 150..250 unmirrored and -250..-150 mirrored. Half sizes use integer
     * division, so a width of 101 still adds only 50 on each side.
     */
    public static RectF mapFaceRect(Face face, int sensorRotation, Matrix matrix) {
        RectF rectF = new RectF();
        float left, right;
        if (sensorRotation == 0) {
            left = face.rect.centerX() - (face.rect.width() / 2);
            right = face.rect.centerX() + (face.rect.width() / 2);
        } else {
            left = -face.rect.centerX() - (face.rect.width() / 2);
            right = -face.rect.centerX() + (face.rect.width() / 2);
        }
        rectF.set(left,
                face.rect.centerY() - (face.rect.height() / 2),
                right,
                face.rect.centerY() + (face.rect.height() / 2));
        // Matrix.mapRect replaces the rect with the bounds of its four mapped corners, so the
        // result comes out sorted even when left exceeds right or the matrix flips an axis.
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Spans both faces. Horizontally it runs from the outer edge of the face with the smaller
     * centerX to the outer edge of the other face; vertically it does the same using centerY. When
     * the centers are equal, face2 is treated as the first face.
     */
    public static RectF mapFacePairRect(Face face1, Face face2, int sensorRotation, Matrix matrix) {
        RectF rectF = new RectF();
        float left;
        float right;
        float top;
        float bottom;
        if (face1.rect.centerX() < face2.rect.centerX()) {
            if (sensorRotation == 0) {
                left = face1.rect.centerX() - (face1.rect.width() / 2);
                right = face2.rect.centerX() + (face2.rect.width() / 2);
            } else {
                // Mirrored edges come out reversed, with left greater than right. Example: face1
                // at centerX 100 and face2 at 300, both 100 wide, give left -50 and right -350,
                // which is the span 50..350 negated. mapRect then sorts it into -350..-50.
                left = -face1.rect.centerX() + (face1.rect.width() / 2);
                right = -face2.rect.centerX() - (face2.rect.width() / 2);
            }
        } else {
            if (sensorRotation == 0) {
                left = face2.rect.centerX() - (face2.rect.width() / 2);
                right = face1.rect.centerX() + (face1.rect.width() / 2);
            } else {
                left = -face2.rect.centerX() + (face2.rect.width() / 2);
                right = -face1.rect.centerX() - (face1.rect.width() / 2);
            }
        }
        // The vertical extent is never mirrored: top is the upper face's top edge and bottom is
        // the lower face's bottom edge.
        if (face1.rect.centerY() < face2.rect.centerY()) {
            top = face1.rect.centerY() - (face1.rect.height() / 2);
            bottom = face2.rect.centerY() + (face2.rect.height() / 2);
        } else {
            top = face2.rect.centerY() - (face2.rect.height() / 2);
            bottom = face1.rect.centerY() + (face1.rect.height() / 2);
        }
        rectF.set(left, top, right, bottom);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Bounding box of all faces, mirrored the same way as mapFaceRect when sensorRotation is
     * non-zero. A list with a single face uses that face's own edges.
     */
    public static RectF mapFacesRect(ArrayList<Face> faces, int sensorRotation, Matrix matrix) {
        RectF rectF = new RectF();
        // 5000 and 0 are the starting values for the running minimum of left/top and the running
        // maximum of right/bottom; a face edge beyond them replaces them.
        float left = 5000, top = 5000, right = 0, bottom = 0;
        if (faces == null || faces.size() < 2) {
            Face face = faces.get(0);
            if (sensorRotation == 0) {
                left = face.rect.centerX() - (face.rect.width() / 2);
                right = face.rect.centerX() + (face.rect.width() / 2);
                top = face.rect.centerY() - (face.rect.height() / 2);
                bottom = face.rect.centerY() + (face.rect.height() / 2);
            } else {
                left = -face.rect.centerX() - (face.rect.width() / 2);
                right = -face.rect.centerX() + (face.rect.width() / 2);
                top = face.rect.centerY() - (face.rect.height() / 2);
                bottom = face.rect.centerY() + (face.rect.height() / 2);
            }
        } else {
            // Each face is mirrored before the comparisons, so the minimum and maximum are taken
            // in mirrored coordinates.
            for (int i = 0; i < faces.size(); i++) {
                Face face = faces.get(i);
                if (sensorRotation == 0) {
                    if (left > face.rect.centerX() - (face.rect.width() / 2)) {
                        left = face.rect.centerX() - (face.rect.width() / 2);
                    }
                    if (right < face.rect.centerX() + (face.rect.width() / 2)) {
                        right = face.rect.centerX() + (face.rect.width() / 2);
                    }
                } else {
                    if (left > -face.rect.centerX() - (face.rect.width() / 2)) {
                        left = -face.rect.centerX() - (face.rect.width() / 2);
                    }
                    if (right < -face.rect.centerX() + (face.rect.width() / 2)) {
                        right = -face.rect.centerX() + (face.rect.width() / 2);
                    }
                }
                if (top > face.rect.centerY() - (face.rect.height() / 2)) {
                    top = face.rect.centerY() - (face.rect.height() / 2);
                }
                if (bottom < face.rect.centerY() + (face.rect.height() / 2)) {
                    bottom = face.rect.centerY() + (face.rect.height() / 2);
                }
            }
        }
        rectF.set(left, top, right, bottom);
        matrix.mapRect(rectF);
        return rectF;
    }

    // ---- preview / focus / metering / exposure rect factories ----

    private static RectF computePreviewRect(Context context, boolean metering,
                                            int previewWidth, int previewHeight, int rotation,
                                            boolean oriAdjuestHeight, boolean oriAdjuestWidht,
                                            float ratio) {
        RectF previewRect;
        // The square frame is sized from the shorter preview side; for a 640x480 preview, minSize
        // is 480.
        float minSize = Math.min(previewWidth, previewHeight);
        // DeviceInfo.manufacturer is compared case-insensitively. Lenovo and Asus add 0.1 to the
        // ratio the caller passed, and Samsung adds 0.05.
        if (DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo")
                || DeviceInfo.manufacturer.equalsIgnoreCase("Asus")) {
            ratio += 0.1;
        } else if (DeviceInfo.manufacturer.equalsIgnoreCase("samsung")) {
            ratio += 0.05;
        }
        // Side length of the square: minSize times the adjusted ratio plus the stored frame size
        // ratio. Example: minSize 480, adjusted ratio 0.25 and a stored ratio of 0 give 120.
        float size = minSize * (ratio + PreferenceStore.getFaceTrackingFrameSizeRatio(context));
        float x;
        float y;
        // Tracking frames (metering false) read the plain midpoint preferences, while metering and
        // exposure frames read the Stick variants. Both are fractions that minSize scales into
        // pixel offsets from the preview center.
        if (!metering) {
            // Rotation selects the axis mapping. Rotation 0 uses the H pair directly and 180
            // negates it. Rotation 90, and any other value, uses the V pair with x and y swapped
            // and one sign flipped, so 270 falls into the final else.
            if (rotation == 0) {
                x = PreferenceStore.getFaceTrackingMidpointHX(context) * minSize;
                y = PreferenceStore.getFaceTrackingMidpointHY(context) * minSize;
            } else if (rotation == 90) {
                y = PreferenceStore.getFaceTrackingMidpointVX(context) * minSize;
                x = -PreferenceStore.getFaceTrackingMidpointVY(context) * minSize;
            } else if (rotation == 180) {
                x = -PreferenceStore.getFaceTrackingMidpointHX(context) * minSize;
                y = -PreferenceStore.getFaceTrackingMidpointHY(context) * minSize;
            } else {
                y = -PreferenceStore.getFaceTrackingMidpointVX(context) * minSize;
                x = PreferenceStore.getFaceTrackingMidpointVY(context) * minSize;
            }
        } else {
            if (rotation == 0) {
                x = PreferenceStore.getFaceTrackingMidpointStickHX(context) * minSize;
                y = PreferenceStore.getFaceTrackingMidpointStickHY(context) * minSize;
            } else if (rotation == 90) {
                y = PreferenceStore.getFaceTrackingMidpointStickVX(context) * minSize;
                x = -PreferenceStore.getFaceTrackingMidpointStickVY(context) * minSize;
            } else if (rotation == 180) {
                x = -PreferenceStore.getFaceTrackingMidpointStickHX(context) * minSize;
                y = -PreferenceStore.getFaceTrackingMidpointStickHY(context) * minSize;
            } else {
                y = -PreferenceStore.getFaceTrackingMidpointStickVX(context) * minSize;
                x = PreferenceStore.getFaceTrackingMidpointStickVY(context) * minSize;
            }
        }
        // previewWidth / 2 is integer division done before the float offsets are added, so an odd
        // width of 641 centers at 320. Example: a 640x480 preview with zero offsets and size 120
        // gives 260,180 to 380,300.
        float left = previewWidth / 2 + x - (size / 2);
        float top = previewHeight / 2 + y - (size / 2);
        float right = previewWidth / 2 + x + (size / 2);
        float bottom = previewHeight / 2 + y + (size / 2);
        // At rotation 0 and 180, a false oriAdjuestHeight stretches the frame across the full
        // width and a false oriAdjuestWidht across the full height. In the other rotations the two
        // flags release the opposite axes. With both flags false, the frame is the whole preview.
        if (rotation == 0 || rotation == 180) {
            if (!oriAdjuestHeight) {
                left = 0;
                right = previewWidth;
            }
            if (!oriAdjuestWidht) {
                top = 0;
                bottom = previewHeight;
            }
        } else {
            if (!oriAdjuestHeight) {
                top = 0;
                bottom = previewHeight;
            }
            if (!oriAdjuestWidht) {
                left = 0;
                right = previewWidth;
            }
        }
        previewRect = new RectF(left, top, right, bottom);
        return previewRect;
    }

    /**
     * Square tracking frame with ratio 0.1 plus the config ratio. With atOtherSide false, the
     * frame spans the full preview height at rotation 0/180 and the full width otherwise.
     */
    public static RectF getPreviewRect(Context context, boolean atOtherSide, PreviewConfig config) {
        return computePreviewRect(context, false,
                config.getWidth(), config.getHeight(), config.getRotation(),
                true, atOtherSide, 0.1f + config.getRatio());
    }

    /**
     * Passes the same arguments as getPreviewRect, so both return equal rectangles for the same
     * inputs.
     */
    public static RectF getPreviewRectWithMargin(Context context, boolean atOtherSide,
                                                 PreviewConfig config) {
        return computePreviewRect(context, false,
                config.getWidth(), config.getHeight(), config.getRotation(),
                true, atOtherSide, 0.1f + config.getRatio());
    }

    /**
     * With both flags true, the frame stays square on both axes. The 0.15 base makes it larger
     * than the tracking frame; for example, a config ratio of 0.15 gives 0.30 of the shorter side
     * before manufacturer and preference adjustments.
     */
    public static RectF getLargeFocusRect(Context context, PreviewConfig config) {
        return computePreviewRect(context, false,
                config.getWidth(), config.getHeight(), config.getRotation(),
                true, true, 0.15f + config.getRatio());
    }

    /**
     * Same as getLargeFocusRect but with a 0.03 base; for example, a config ratio of 0.15 gives
     * 0.18 of the shorter side.
     */
    public static RectF getSmallFocusRect(Context context, PreviewConfig config) {
        return computePreviewRect(context, false,
                config.getWidth(), config.getHeight(), config.getRotation(),
                true, true, 0.03f + config.getRatio());
    }

    /**
     * Metering frame built from the Stick midpoints, with ratio 0.1 plus two thirds of the config
     * ratio; for example, 0.15 gives 0.2.
     */
    public static RectF getMeteringRect(Context context, int orientation, PreviewConfig config) {
        boolean adjustViewWidth;
        boolean adjustViewHeight;
        // The condition is true when orientation and the config rotation fall in different groups,
        // one in {0,180} and the other not. In that case only the height flag is set; otherwise
        // only the width flag is set. Example: orientation 0 with rotation 90 keeps the square's
        // vertical extent and stretches the frame across the full width.
        if (orientation == 0 || orientation == 180
                ? config.getRotation() != 0 && config.getRotation() != 180
                : config.getRotation() == 0 || config.getRotation() == 180) {
            adjustViewHeight = true;
            adjustViewWidth = false;
        } else {
            adjustViewHeight = false;
            adjustViewWidth = true;
        }
        return computePreviewRect(context, true,
                config.getWidth(), config.getHeight(), config.getRotation(),
                adjustViewHeight, adjustViewWidth,
                0.1f + (config.getRatio() / 1.5f));
    }

    /**
     * Performs the same computation as getMeteringRect, so exposure and metering frames coincide
     * for the same inputs.
     */
    public static RectF getExposureRect(Context context, int orientation, PreviewConfig config) {
        boolean adjustViewWidth;
        boolean adjustViewHeight;
        if (orientation == 0 || orientation == 180
                ? config.getRotation() != 0 && config.getRotation() != 180
                : config.getRotation() == 0 || config.getRotation() == 180) {
            adjustViewHeight = true;
            adjustViewWidth = false;
        } else {
            adjustViewHeight = false;
            adjustViewWidth = true;
        }
        return computePreviewRect(context, true,
                config.getWidth(), config.getHeight(), config.getRotation(),
                adjustViewHeight, adjustViewWidth,
                0.1f + (config.getRatio() / 1.5f));
    }

    /**
     * Returns {x, y} step counts, each 0 when the face center lies inside the frame along that
     * axis. The y entry is computed only when exposure_locked is true and stays 0 otherwise.
     */
    public static int[] computeFocusOffsets(boolean exposure_locked, int DISPLAY_WIDHT,
                                            int DISPLAY_HEIGHT, float PreviewTop,
                                            PreviewConfig config, RectF faceRect,
                                            RectF previewRect) {
        int x_offset = 0;
        int y_offset = 0;
        int rotation = config.getRotation();
        if (rotation == 0 || rotation == 180) {
            // The test uses the frame's own centerY, so only the face's horizontal position
            // decides. RectF.contains also returns false for an empty frame, which produces a
            // non-zero offset.
            if (!previewRect.contains(faceRect.centerX(), previewRect.centerY())) {
                x_offset = computeOffsetSteps(DISPLAY_WIDHT,
                        Math.abs(faceRect.centerX() - previewRect.centerX()), PreviewTop);
            }
            if (!previewRect.contains(previewRect.centerX(), faceRect.centerY())) {
                y_offset = computeOffsetIfEnabled(
                        Math.abs(faceRect.centerY() - previewRect.centerY()),
                        exposure_locked, DISPLAY_HEIGHT, PreviewTop);
            }
        } else {
            // In the rotated orientations the axes are swapped.
            if (!previewRect.contains(previewRect.centerX(), faceRect.centerY())) {
                // In this branch the vertical distance feeds x_offset, scaled by DISPLAY_HEIGHT,
                // and the horizontal distance feeds y_offset, scaled by DISPLAY_WIDHT.
                x_offset = computeOffsetSteps(DISPLAY_HEIGHT,
                        Math.abs(faceRect.centerY() - previewRect.centerY()), PreviewTop);
            }
            if (!previewRect.contains(faceRect.centerX(), previewRect.centerY())) {
                y_offset = computeOffsetIfEnabled(
                        Math.abs(faceRect.centerX() - previewRect.centerX()),
                        exposure_locked, DISPLAY_WIDHT, PreviewTop);
            }
        }
        return new int[]{x_offset, y_offset};
    }

    /**
     * Gates the second offset: when exposure is not locked it returns 0 without computing any
     * steps.
     */
    private static int computeOffsetIfEnabled(float distance, boolean exposure_locked,
                                              int dimension, float previewTop) {
        return exposure_locked ? computeOffsetSteps(dimension, distance, previewTop) : 0;
    }

    /**
     * Converts a pixel distance into a step count of at least 1 by dividing by a stride of
     * previewTop times dimension and rounding. Example: previewTop 0.1 and dimension 1000 give a
     * stride of 100; distance 250 rounds to 3, and distance 30 rounds to 0, which is raised to 1.
     */
    private static int computeOffsetSteps(int dimension, float distance, float previewTop) {
        // A zero or negative previewTop returns the minimum of one step before any stride is
        // computed.
        if (previewTop <= 0) return 1;
        float stride = previewTop * dimension;
        // A non-positive dimension gives a stride of zero or below; that case also falls back to 1
        // instead of dividing.
        int steps = (stride > 0) ? Math.round(distance / stride) : 1;
        return steps > 0 ? steps : 1;
    }

    /**
     * When sensorRotation is true, x is mirrored as 640 minus x, which leaves left greater than
     * right. Example: left 100 and right 200 become 540 and 440, and mapRect sorts them into
     * 440..540 after mapping.
     */
    public static RectF mapSensorRect(Rect sensorRect, boolean sensorRotation, Matrix matrix) {
        RectF rectF = new RectF();
        float left, right;
        if (sensorRotation) {
            left = 640 - sensorRect.left;
            right = 640 - sensorRect.right;
        } else {
            left = sensorRect.left;
            right = sensorRect.right;
        }
        rectF.set(left, sensorRect.top, right, sensorRect.bottom);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Same mapping as mapSensorRect, with the mirror chosen by an int code instead of a boolean.
     */
    public static RectF mapRectByRotation(Rect sensorRect, int rotation, Matrix matrix) {
        RectF rectF = new RectF();
        float left, right;
        // Only rotation == 1 mirrors horizontally.
        if (rotation == 1) {
            left = 640 - sensorRect.left;
            right = 640 - sensorRect.right;
        } else {
            left = sensorRect.left;
            right = sensorRect.right;
        }
        rectF.set(left, sensorRect.top, right, sensorRect.bottom);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Rect counterpart of mapFacePairRect that uses the actual left and right edges instead of
     * center and half width. Any rotation other than 0 mirrors x as 640 minus x, and equal centers
     * treat face2 as the first rect.
     */
    public static RectF mapRectPairBounds(Rect face1, Rect face2, int rotation, Matrix matrix) {
        RectF rectF = new RectF();
        float left;
        float right;
        float top;
        float bottom;
        if (face1.centerX() < face2.centerX()) {
            if (rotation == 0) {
                left = face1.left;
                right = face2.right;
            } else {
                left = 640 - face1.left;
                right = 640 - face2.right;
            }
        } else {
            if (rotation == 0) {
                left = face2.left;
                right = face1.right;
            } else {
                left = 640 - face2.left;
                right = 640 - face1.right;
            }
        }
        if (face1.centerY() < face2.centerY()) {
            top = face1.top;
            bottom = face2.bottom;
        } else {
            top = face2.top;
            bottom = face1.bottom;
        }
        rectF.set(left, top, right, bottom);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Bounding box over Rects; a list with fewer than two entries uses its single rect directly.
     */
    public static RectF mapRectsBounds(ArrayList<Rect> faces, int rotation, Matrix matrix) {
        RectF rectF = new RectF();
        float left = 5000, top = 5000, right = 0, bottom = 0;
        if (faces == null || faces.size() < 2) {
            Rect face = faces.get(0);
            if (rotation == 0) {
                left = face.left;
                right = face.right;
                top = face.top;
                bottom = face.bottom;
            } else {
                left = 640 - face.left;
                right = 640 - face.right;
                top = face.top;
                bottom = face.bottom;
            }
        } else {
            for (int i = 0; i < faces.size(); i++) {
                Rect face = faces.get(i);
                if (left > face.left) {
                    left = face.left;
                }
                if (right < face.right) {
                    right = face.right;
                }
                if (top > face.top) {
                    top = face.top;
                }
                if (bottom < face.bottom) {
                    bottom = face.bottom;
                }
            }
            // Mirroring once after the loop is enough because 640 minus x reverses order, so the
            // mirrored minimum and maximum swap roles. Example: a union of 100..300 becomes left
            // 540 and right 340, which mapRect sorts into 340..540.
            if (rotation != 0) {
                left = 640 - left;
                right = 640 - right;
            }
        }
        rectF.set(left, top, right, bottom);
        matrix.mapRect(rectF);
        return rectF;
    }
}
