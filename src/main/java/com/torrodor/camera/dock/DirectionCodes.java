/*
 * Turns the relative position of two rectangle centers, a screen orientation and a camera flag
 * into a byte direction code of 37, 38, 39 or 40, with 0 meaning that no code applies. The four
 * static methods keep no state and do not call each other. Each one compares the center of
 * instruTextRectF with the center of turboRectF and picks a branch by whether its x and y are
 * larger or smaller. It then narrows the result by screenOrientation and by whether
 * usingFrontCamera is 0. Codes come in the pairs 37/39 and 38/40, and the camera flag picks or
 * swaps within a pair. An orientation outside 0, 90, 180 and 270 gives 0 in all four methods.
 */
package com.torrodor.camera.dock;

import android.graphics.RectF;

/**
 * DirectionCodes.java
 * <p>
 * 依兩個矩形中心點的相對位置、螢幕方向與鏡頭參數，計算移動方向代碼（37～40，0 表示無）。
 */
public final class DirectionCodes {

    /**
     * Puts the text center in one of four quadrants around the turbo center using strict
     * comparisons, so a tie on either axis leaves code at 0 and skips the swap. Orientations 0 and
     * 90 share one table and 180 and 270 share the mirrored one. For example, larger x with
     * smaller y gives 37 at 0 or 90 and 39 at 180 or 270.
     */
    public static byte computeHorizontalDirection(RectF instruTextRectF, RectF turboRectF,
                                                  int screenOrientation, int usingFrontCamera) {
        byte code = 0;

        if (instruTextRectF.centerX() > turboRectF.centerX()
                && instruTextRectF.centerY() < turboRectF.centerY()) {
            switch (screenOrientation) {
                case 0:
                    code = 37;
                    break;
                case 90:
                    code = 37;
                    break;
                case 180:
                    code = 39;
                    break;
                case 270:
                    code = 39;
                    break;
                default:
                    break;
            }
        } else {
            if ((instruTextRectF.centerX() > turboRectF.centerX()
                    && instruTextRectF.centerY() > turboRectF.centerY())) {
                switch (screenOrientation) {
                    case 0:
                        code = 38;
                        break;
                    case 90:
                        code = 38;
                        break;
                    case 180:
                        code = 40;
                        break;
                    case 270:
                        code = 40;
                        break;
                    default:
                        break;
                }
            } else {
                if (instruTextRectF.centerX() < turboRectF.centerX()
                        && instruTextRectF.centerY() < turboRectF.centerY()) {
                    switch (screenOrientation) {
                        case 0:
                            code = 40;
                            break;
                        case 90:
                            code = 40;
                            break;
                        case 180:
                            code = 38;
                            break;
                        case 270:
                            code = 38;
                            break;
                        default:
                            break;
                    }
                } else {
                    if (instruTextRectF.centerX() < turboRectF.centerX()
                            && instruTextRectF.centerY() > turboRectF.centerY()) {
                        switch (screenOrientation) {
                            case 0:
                                code = 39;
                                break;
                            case 90:
                                code = 39;
                                break;
                            case 180:
                                code = 37;
                                break;
                            case 270:
                                code = 37;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // The swap runs only when usingFrontCamera is exactly 0 and exchanges 37 with 39 and 38
        // with 40. Example: a text center of (200, 100) against a turbo center of (100, 200) at
        // orientation 0 takes the first branch and gives 37, which becomes 39 here.
        if (code != 0) {
            if (usingFrontCamera == 0) {
                switch (code) {
                    case 37:
                        code = 39;
                        break;
                    case 38:
                        code = 40;
                        break;
                    case 39:
                        code = 37;
                        break;
                    case 40:
                        code = 38;
                        break;
                }
            }
        }
        return code;
    }


    /**
     * Yields only 37 or 39, or 0 for an unknown orientation. Orientations 0 and 180 compare
     * centerY with opposite mappings, and 90 and 270 compare centerX with opposite mappings.
     * Because each else branch takes ties, equal centers still produce a code.
     */
    public static byte computeVerticalDirection(RectF instruTextRectF, RectF turboRectF,
                                                int screenOrientation, int usingFrontCamera) {
        int code = 0;

        switch (screenOrientation) {
            case 0:
                if (instruTextRectF.centerY() < turboRectF.centerY()) {
                    code = 37;
                } else {
                    code = 39;
                }
                break;
            case 90:
                // Example: at orientation 90, a text centerX of 50 against a turbo centerX of 80
                // gives 39, which the swap below turns into 37 when usingFrontCamera is 0.
                if (instruTextRectF.centerX() < turboRectF.centerX()) {
                    code = 39;
                } else {
                    code = 37;
                }
                break;
            case 180:
                if (instruTextRectF.centerY() < turboRectF.centerY()) {
                    code = 39;
                } else {
                    code = 37;
                }
                break;
            case 270:
                if (instruTextRectF.centerX() < turboRectF.centerX()) {
                    code = 37;
                } else {
                    code = 39;
                }
                break;
            default:
                break;
        }

        // Only 37 and 39 are listed because no other nonzero value can reach this point.
        if ((code != 0) && (usingFrontCamera == 0)) {
            switch (code) {
                case 37:
                    code = 39;
                    break;
                case 39:
                    code = 37;
                    break;
            }
        }
        // code is kept as an int and narrowed once at the end; every value it can hold fits in a
        // byte.
        return (byte) code;
    }

    /**
     * Returns a code only for orientations 0 and 270; 90, 180 and any other value give 0 in every
     * quadrant, and so does a tie on either axis. Within a quadrant the camera flag picks one code
     * of a pair. For example, larger x with smaller y at orientation 0 gives 40 when
     * usingFrontCamera is 0 and 38 otherwise.
     */
    public static byte computeDiagonalDirection(RectF instruTextRectF, RectF turboRectF,
                                                int screenOrientation, int usingFrontCamera) {
        if (instruTextRectF.centerX() > turboRectF.centerX()
                && instruTextRectF.centerY() < turboRectF.centerY()) {
            if (screenOrientation == 0) {
                if (usingFrontCamera == 0) {
                    return 40;
                }
                return 38;
            }
            if (screenOrientation == 270) {
                // Some branches test for a nonzero flag rather than 0, so the order within a pair
                // differs between quadrants and orientations; this quadrant at 270 gives 39 for a
                // nonzero flag and 37 for 0.
                if (usingFrontCamera != 0) {
                    return 39;
                }
                return 37;
            }
            return 0;
        } else if (instruTextRectF.centerX() > turboRectF.centerX()
                && instruTextRectF.centerY() > turboRectF.centerY()) {
            if (screenOrientation == 0) {
                if (usingFrontCamera != 0) {
                    return 39;
                }
                return 37;
            }
            if (screenOrientation == 270) {
                if (usingFrontCamera != 0) {
                    return 40;
                }
                return 38;
            }
            return 0;
        } else if (instruTextRectF.centerX() < turboRectF.centerX()
                && instruTextRectF.centerY() < turboRectF.centerY()) {
            if (screenOrientation == 0) {
                if (usingFrontCamera == 0) {
                    return 39;
                }
                return 37;
            }
            if (screenOrientation == 270) {
                if (usingFrontCamera == 0) {
                    return 40;
                }
                return 38;
            }
            return 0;
        } else if (instruTextRectF.centerX() < turboRectF.centerX()
                && instruTextRectF.centerY() > turboRectF.centerY()) {
            if (screenOrientation == 0) {
                if (usingFrontCamera != 0) {
                    return 40;
                }
                return 38;
            }
            if (screenOrientation == 270) {
                if (usingFrontCamera == 0) {
                    return 39;
                }
                return 37;
            }
            return 0;
        }
        // Reached when the two centers share an x value or a y value.
        return 0;
    }


    /**
     * Follows the same pattern as computeDiagonalDirection, but orientations 0 and 180 share one
     * table and 270 has its own, while 90 and unknown orientations give 0. Example: a text center
     * of (50, 300) against a turbo center of (100, 200) has smaller x and larger y, and at
     * orientation 180 with usingFrontCamera 0 it returns 40.
     */
    public static byte computeOppositeDiagonalDirection(RectF instruTextRectF, RectF turboRectF,
                                                        int screenOrientation, int usingFrontCamera) {
        if (instruTextRectF.centerX() > turboRectF.centerX()
                && instruTextRectF.centerY() < turboRectF.centerY()) {
            if (screenOrientation == 0 || screenOrientation == 180) {
                if (usingFrontCamera == 0) {
                    return 38;
                }
                return 40;
            }
            if (screenOrientation == 270) {
                if (usingFrontCamera != 0) {
                    return 39;
                }
                return 37;
            }
            return 0;
        } else if (instruTextRectF.centerX() > turboRectF.centerX()
                && instruTextRectF.centerY() > turboRectF.centerY()) {
            if (screenOrientation == 0 || screenOrientation == 180) {
                if (usingFrontCamera == 0) {
                    return 39;
                }
                return 37;
            }
            if (screenOrientation == 270) {
                if (usingFrontCamera == 0) {
                    return 38;
                }
                return 40;
            }
            return 0;
        } else if (instruTextRectF.centerX() < turboRectF.centerX()
                && instruTextRectF.centerY() < turboRectF.centerY()) {
            if (screenOrientation == 0 || screenOrientation == 180) {
                if (usingFrontCamera != 0) {
                    return 39;
                }
                return 37;
            }
            if (screenOrientation == 270) {
                if (usingFrontCamera == 0) {
                    return 40;
                }
                return 38;
            }
            return 0;
        } else if (instruTextRectF.centerX() < turboRectF.centerX()
                && instruTextRectF.centerY() > turboRectF.centerY()) {
            if (screenOrientation == 0 || screenOrientation == 180) {
                if (usingFrontCamera == 0) {
                    return 40;
                }
                return 38;
            }
            if (screenOrientation == 270) {
                if (usingFrontCamera == 0) {
                    return 39;
                }
                return 37;
            }
            return 0;
        }
        // Reached on a tie in x or y, whatever the orientation.
        return 0;
    }
}
