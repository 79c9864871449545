package com.torrodor.camera.dock;

import android.graphics.Rect;

/*
 * RectPair 類別表示一對矩形（first 和 second），
 * toString 只傳回 first 的字串。
 * */
public final class RectPair {
    /**
     * Both start as empty Rects, so neither field is null until reassigned.
     */
    public Rect first = new Rect();
    public Rect second = new Rect();

    @Override
    public String toString() {
        String text = this.first.toString();
        return text;
    }
}
