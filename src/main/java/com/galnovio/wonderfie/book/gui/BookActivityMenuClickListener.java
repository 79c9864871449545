/*
 * Dispatches taps on the book screen's popup menu. Each item is a Map whose "name" label is
 * compared with localized resource strings to pick an action: home display, app widget display,
 * save to system, title edit or page edit. The menu is dismissed afterwards whatever was chosen.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galnovio.wonderfie.appwidget.AppWidgetPrefs;
import com.galnovio.wonderfie.book.cache.HomeBgBookTable;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.dialog.PopupMenu;
import com.galnovio.wonderfiebook.R;

import java.util.List;
import java.util.Map;

final class BookActivityMenuClickListener implements AdapterView.OnItemClickListener {
    final List menuItems;
    final PopupMenu popupMenu;
    final BookActivity activity;

    BookActivityMenuClickListener(BookActivity bookActivity, List list, PopupMenu popupMenu) {
        this.activity = bookActivity;
        this.menuItems = list;
        this.popupMenu = popupMenu;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Matching is by displayed text, so a label that differs from every resource string runs
        // no action and only closes the menu.
        String label = (String) ((Map) this.menuItems.get(position)).get("name");
        if (label.equals(this.activity.getString(R.string.wf_book_home_display))) {
            new HomeBgBookTable();
            HomeBgBookTable.addBook(this.activity.book.getId());
            Toast.makeText(this.activity.getApplicationContext(), R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
            this.activity.reportResourceEvent(R.string.ga_bookbasic_home_display);
        } else if (label.equals(this.activity.getString(R.string.wf_book_appwidget_display))) {
            // Widget mode 0 is set together with this book's id, which is stored as the widget's
            // album seq.
            AppWidgetPrefs.setMode(0);
            AppWidgetPrefs.setAlbumSeq(this.activity.book.getId());
            Toast.makeText(this.activity.getApplicationContext(), R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
            this.activity.reportResourceEvent(R.string.ga_bookbasic_appwidget_display);
        } else if (label.equals(this.activity.getString(R.string.wf_book_shelf_save_to_system))) {
            this.activity.saveToSystem();
            this.activity.reportResourceEvent(R.string.ga_savetosystem);
        } else if (label.equals(this.activity.getString(R.string.wf_book_shelf_edit_titleAndPms))) {
            this.activity.showEditTitleDialog();
        } else if (label.equals(this.activity.getString(R.string.wf_book_shelf_edit_page))) {
            // Only books with sub-type 0 open the page editor. Any other sub-type gets a dialog
            // with a single OK button and no listener.
            if (this.activity.book.getSubType() == 0) {
                this.activity.editPages();
            } else {
                ConfirmDialog confirmDialog = new ConfirmDialog(this.activity);
                confirmDialog.setMessageRes(R.string.wf_book_shelf_edit_error);
                confirmDialog.addConfirmButton(android.R.string.ok, null);
                confirmDialog.show();
            }
        }
        // Runs after every branch, including an unmatched label.
        this.popupMenu.dismiss();
    }
}
