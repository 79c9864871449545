/*
 * Backs a three-column book shelf grid in which each row shows a cover, a title, an optional
 * cloud-status icon and, depending on mode, a mark icon or a checkbox; an optional footer cell
 * sized like a real item can follow the books. The cover size is computed once in the constructor
 * from the screen width and reused for every inflated row. Selection state lives in selectedBooks,
 * which selectByIds, addSelected or selectAll fill and row click listeners update, and each click
 * change is reported to the MessageHandler given to setListener. getView reads mode on every bind,
 * so a mode change shows on the next redraw.
 */
package com.galnovio.wonderfie.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public final class BookShelfAdapter extends BaseAdapter {
    /**
     * Must be an Activity, because the constructor casts it to read the screen width.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<MyBook> books;
    /**
     * Checkbox of the row currently checked in single-select mode, kept so that a new pick can
     * uncheck it.
     */
    private CheckBox checkedBox;

    private MessageHandler listener;

    private int mode = 0;  // 0:默认; 1:显示图标; 2:多选; 3:单选。
    /**
     * Books currently selected. getView tests entries with contains, so the list should hold the
     * same instances as the books list.
     */
    private List<MyBook> selectedBooks;

    private int itemWidth;
    private int itemHeight;

    /**
     * Row position checked in single-select mode, or -1 when none is checked. It is first set from
     * selectedBooks while binding, then by clicks.
     */
    private int selectedPosition = -1;
    /**
     * Covers load from the default book directory, except for book type 1, which uses
     * localImageLoader rooted at BookDao.getBookDir(1). Both loaders show a light grey fill.
     */
    private ImageLoaderWrapper imageLoader;
    private ImageLoaderWrapper localImageLoader;

    private boolean rendered = false;  // 已绘制过非首项的标识
    /**
     * When true, getCount adds one position past the books, and getView renders that position as
     * the footer cell.
     */
    private boolean showFooter = false;

    public BookShelfAdapter(Context context, List<MyBook> books) {
        this.context = context;
        this.books = books;
        this.inflater = LayoutInflater.from(context);

        // Six 15dp paddings and three 1dp gaps are taken off the screen width, the rest is split
        // into three, and the cover keeps a 640:960 ratio. At 1080 px and 3 px per dp this gives
        // 1080 − 270 − 9 = 801, so itemWidth is 267 and itemHeight is (int)(256320 / 640f) = 400.
        int imageRegionPadding = CommonUtils.dpToPx(context, 15.0F);
        int imageWidth = DeviceInfo.getActivityScreenWidth((Activity) context) - imageRegionPadding * 6 - CommonUtils.dpToPx(context, 1.0F) * 3;
        itemWidth = imageWidth / 3;
        itemHeight = (int)((itemWidth * 960) / 640f);

        ColorDrawable backgroundImageDrawable = new ColorDrawable(Color.parseColor("#e7e7e7"));
        this.imageLoader = new ImageLoaderWrapper(BookDao.getDefaultBookDir(), backgroundImageDrawable, (byte) 0);
        this.localImageLoader = new ImageLoaderWrapper(BookDao.getBookDir(1), backgroundImageDrawable, (byte) 0);
    }

    public void setListener(MessageHandler listener) {
        this.listener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }


    /**
     * Replaces the selection with a fresh list of the adapter's own books whose ids appear in
     * selectedBookIds. A null id list leaves the selection empty rather than unchanged, and ids
     * with no matching shelf book are ignored.
     */
    public void selectByIds(List<Integer> selectedBookIds) {
        this.selectedBooks = new ArrayList<MyBook>();

        if (selectedBookIds == null) {
            return;
        }

        if (this.books != null) {
            int size = this.books.size();
            MyBook book = null;
            for (int i = 0; i < size; i++) {
                book = this.books.get(i);
                if (book != null && selectedBookIds.contains(book.getId())) {
                    this.selectedBooks.add(book);
                }
            }
        }
    }

    /**
     * Adds the shelf's own instance with tmpBook's id, not tmpBook itself, so later contains
     * checks in getView match. It stops at the first match, and nothing is added when no shelf
     * book has that id.
     */
    public void addSelected(MyBook tmpBook) {
        if (this.books != null) {
            int size = this.books.size();
            MyBook book = null;
            for (int i = 0; i < size; i++) {
                book = this.books.get(i);
                if (book != null && tmpBook.getId() == book.getId()) {
                    getSelectedBooks().add(book);
                    break;
                }
            }
        }
    }

    /**
     * The selection becomes every book on the shelf, in shelf order, replacing any earlier
     * selection.
     */
    public void selectAll() {
        if (this.selectedBooks == null) {
            this.selectedBooks = new ArrayList<MyBook>();
        }
        this.selectedBooks.clear();
        this.selectedBooks.addAll(this.books);
    }

    public void clearSelected() {
        if (this.selectedBooks != null) {
            this.selectedBooks.clear();
        }
    }

    /**
     * Creates the list lazily, so callers get a live, non-null list that they can change directly.
     */
    public List<MyBook> getSelectedBooks() {
        if (this.selectedBooks == null) {
            this.selectedBooks = new ArrayList<MyBook>();
        }
        return this.selectedBooks;
    }

    @Override
    public int getCount() {
        // With the footer on, the count is one more than the book list: 5 books give 6 positions,
        // and position 5 has no item.
        int size = books != null ? books.size() : 0;
        return this.showFooter ? size + 1 : size;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or beyond the list size, including the footer position, return null.
        if (books != null && books.size() > position) {
            return books.get(position);
        }
        return null;
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Type 0 is a book row and type 1 is the footer, so the two layouts are recycled separately.
     * Any position whose item is null gets the footer type, whether it is the footer slot or a
     * null entry in the list.
     */
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item != null) {
            return 0;
        } else {
            return 1;
        }
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (this.getItemViewType(position) == 0) {
            ViewHolder holder = null;
            if (view == null) {
                // The cover's layout size is fixed only when the row is first inflated; recycled
                // rows keep that size.
                view = inflater.inflate(R.layout.book_shelf_item, parent, false);
                holder = new ViewHolder();
                holder.container = (LinearLayout) view.findViewById(R.id.ll_container);
                holder.cover = (ImageView) view.findViewById(R.id.iv_cover);
                holder.cover.getLayoutParams().width = itemWidth;
                holder.cover.getLayoutParams().height = itemHeight;
                holder.title = (TextView) view.findViewById(R.id.tv_name);
                holder.selectIcon = (ImageView) view.findViewById(R.id.iv_mark);
                holder.checkBox = (CheckBox) view.findViewById(R.id.cb_select);
                holder.statusIcon = (ImageView) view.findViewById(R.id.iv_status);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (position != 0) {
                rendered = true;
            }

            // Until a non-first position has been drawn, position 0 is bound only when the parent
            // has no children yet; otherwise the view is returned as inflated or recycled. Once
            // rendered is true, every row is bound.
            if (rendered || (parent.getChildCount() == position)) {
                // Mode 1 shows the mark icon, and every other mode hides it.
                if (this.mode != 1) {
                    holder.selectIcon.setVisibility(View.GONE);
                } else {
                    holder.selectIcon.setVisibility(View.VISIBLE);
                }

                final MyBook book = (MyBook) getItem(position);

                if (this.mode == 2 || this.mode == 3) {
                    holder.checkBox.setVisibility(View.VISIBLE);

                    if (this.mode == 2) {
                        // In multi-select, a row's checked state comes from its book's membership
                        // in selectedBooks.
                        if (book != null && this.selectedBooks != null && this.selectedBooks.contains(book)) {
                            holder.checkBox.setChecked(true);
                        } else {
                            holder.checkBox.setChecked(false);
                        }
                    } else {
                        // In single-select, the first bound row whose book is in selectedBooks
                        // claims selectedPosition while it is still -1, so only one row starts
                        // checked. After that, only the position decides.
                        holder.checkBox.setButtonDrawable(R.drawable.basic_checkbox_style_blank);
                        if (this.selectedBooks != null && this.selectedBooks.contains(book)) {
                            if (this.selectedPosition == -1) {
                                this.checkedBox = holder.checkBox;
                                this.selectedPosition = position;
                            }
                        }
                        if (this.selectedPosition == position) {
                            holder.checkBox.setChecked(true);
                        } else {
                            holder.checkBox.setChecked(false);
                        }
                    }
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                if (book == null) {
                    holder.container.setVisibility(View.GONE);
                    holder.container.setClickable(false);
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                    AppLog.info(this.getClass(), position + ",nbr:" + book.getAlbumNbr());
                    // A book with an album number that is not downloaded is drawn at half opacity.
                    // A book with no album number, or one already downloaded, is fully opaque.
                    if (TextUtils.isEmpty(book.getAlbumNbr()) || book.isDownloaded()) {
                        holder.cover.setAlpha(1.0f);
                    } else {
                        holder.cover.setAlpha(0.5f);
                    }
                    // The cloud icon shows only for synced books while a member is logged in.
                    if (MemberSession.getInstance().isLoggedIn() && book.isSynced()) {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.book_ic_list_status_cloud);
                    } else {
                        holder.statusIcon.setVisibility(View.GONE);
                    }
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(book.getTitle());

                    // Uses the book's default image when it has no front picture.
                    String coverImg = book.getFrontPic();
                    if (TextUtils.isEmpty(coverImg)) {
                        coverImg = book.getDefaultImage();
                    }

                    if (book.getBookType() == 1) {
                        localImageLoader.display(coverImg, holder.cover);
                    } else {
                        imageLoader.display(coverImg, holder.cover);
                    }
                }

                // The listener is reattached on each bind, so it captures this row's book,
                // position and checkbox.
                if (this.mode == 2 || this.mode == 3) {
                    final CheckBox checkBox = holder.checkBox;
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The checkbox is toggled first, and its new state decides whether the
                            // book is added or removed.
                            checkBox.toggle();

                            if (mode == 2) {
                                if (selectedBooks == null) {
                                    selectedBooks = new ArrayList<MyBook>();
                                }
                                if (checkBox.isChecked()) {
                                    selectedBooks.add(book);
                                } else {
                                    selectedBooks.remove(book);
                                }

                                // In multi-select, each click sends a message carrying the clicked
                                // book, whether that book was added or removed.
                                if (listener != null) {
                                    Message msg = new Message();
                                    msg.obj = book;
                                    listener.handle(msg);
                                }
                            } else {
                                if (checkBox.isChecked()) {
                                    // Checking a row in single-select unchecks the previously
                                    // checked box, then records this row and reports its book.
                                    if (checkedBox != null) {
                                        checkedBox.toggle();
                                    }
                                    checkedBox = checkBox;
                                    selectedPosition = position;
                                    if (listener != null) {
                                        Message msg = new Message();
                                        msg.obj = book;
                                        listener.handle(msg);
                                    }
                                } else {
                                    // Unchecking the current row clears the single selection and
                                    // reports a message whose obj is null.
                                    selectedPosition = -1;
                                    checkedBox = null;
                                    if (listener != null) {
                                        Message msg = new Message();
                                        msg.obj = null;
                                        listener.handle(msg);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Outside the two selection modes, the row container takes no clicks.
                    holder.container.setClickable(false);
                }
            }
        } else {
            // The footer height is set only at inflation. It copies the first child's height, or,
            // when the parent is empty, uses itemHeight plus 29dp plus the default padding.
            if (view == null) {
                view = inflater.inflate(R.layout.book_shelf_footer, parent, false);

                View previous = parent.getChildAt(0);
                if (previous != null) {
                    view.getLayoutParams().height = previous.getHeight();
                } else {
                    view.getLayoutParams().height = itemHeight + CommonUtils.dpToPx(context, 29.0F) + CommonUtils.getDefaultPaddingPx(context);
                }
            }
        }
        return view;
    }

    /**
     * Holds one book row's child views so that recycled rows skip findViewById.
     */
    final class ViewHolder{
        LinearLayout container;
        ImageView cover;
        TextView title;
        ImageView selectIcon;
        CheckBox checkBox;
        ImageView statusIcon;
    }
}
