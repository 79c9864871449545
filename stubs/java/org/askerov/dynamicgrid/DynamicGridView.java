// Stand-in: the drag-to-reorder grid (org.askerov.dynamicgrid, not served by any registry), under
// the called names. startEditMode(position) picks up that item; while the finger moves it swaps
// places with the item under it; lifting the finger drops it (listener c). In edit mode a tap on
// an item goes to the delete listener b instead of the item click listener.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {

    /** Told of a tap on an item while in edit mode. */
    public interface b {
        void a(int position);
    }

    /** Told when a dragged item is dropped. */
    public interface c {
        void a();
    }

    private boolean editMode;
    private int dragPosition = INVALID_POSITION;
    private boolean moved;
    private b deleteListener;
    private c dropListener;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void a(b listener) {
        this.deleteListener = listener;
    }

    public final void a(c listener) {
        this.dropListener = listener;
    }

    public final void startEditMode(int position) {
        editMode = true;
        dragPosition = position;
        moved = false;
    }

    public final void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
    }

    public final boolean isEditMode() {
        return editMode;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (editMode) {
            if (deleteListener != null) {
                deleteListener.a(position);
            }
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editMode && dragPosition != INVALID_POSITION) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    int target = pointToPosition((int) event.getX(), (int) event.getY());
                    ListAdapter adapter = getAdapter();
                    if (target != INVALID_POSITION && target != dragPosition && adapter instanceof org.askerov.dynamicgrid.b) {
                        ((org.askerov.dynamicgrid.b) adapter).reorderItems(dragPosition, target);
                        dragPosition = target;
                        moved = true;
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragPosition = INVALID_POSITION;
                    if (moved && dropListener != null) {
                        dropListener.a();
                    }
                    moved = false;
                    return true;
                default:
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
