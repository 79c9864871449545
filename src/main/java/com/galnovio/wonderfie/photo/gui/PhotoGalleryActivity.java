/*
 * A full-screen pager over one album's photos, backed by the images list, which is shared by the
 * pager adapter, the title and the buttons. initData asks AlbumHandler for the album's list and
 * the start position of the requested file. The callback fills images and jumps the pager there.
 * Page changes and deletions refresh the "n/total" title through showPosition. Each bottom button
 * acts on the path under the current page, and a delete runs a second AlbumHandler load, then
 * prunes images and closes the viewer when none are left.
 */
package com.galnovio.wonderfie.photo.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.photo.album.AlbumHandler;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageEditLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Full-screen viewer for the photos of one album. Opened with "filepath", the photo shown first,
 * and "album_id"; a swipe moves between the album's photos. The bottom bar shares, edits, cuts out
 * or deletes the photo shown.
 */
public class PhotoGalleryActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager pager;
    private GalleryAdapter adapter;
    /**
     * Final and only changed in place with clear, addAll and remove, so the adapter always reads
     * the current contents.
     */
    private final List<ImageItem> images = new ArrayList<ImageItem>();
    private AlbumHandler albumHandler;

    @Override
    protected final int getLayoutId() {
        return R.layout.photo_gallery;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        pager = (ViewPager) findViewById(R.id.photo_gallery_pager);
        adapter = new GalleryAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the title in step with every swipe.
                showPosition();
            }
        });
        findViewById(R.id.photo_gallery_share).setOnClickListener(this);
        findViewById(R.id.photo_gallery_edit).setOnClickListener(this);
        findViewById(R.id.photo_gallery_cutout).setOnClickListener(this);
        findViewById(R.id.photo_gallery_delete).setOnClickListener(this);
        // Videos are listed too, so the positions match the grid PhotoActivity shows.
        albumHandler = new AlbumHandler(this);
        albumHandler.setShowAll(true);
    }

    @Override
    protected final void initData(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // With no start file there is nothing to look up, so the viewer closes at once.
        if (extras == null || extras.getString("filepath") == null) {
            finish();
            return;
        }
        Bundle payload = new Bundle();
        payload.putString("filepath", extras.getString("filepath"));
        // A missing album_id is sent as 0, Bundle.getInt's default.
        payload.putInt("album_id", extras.getInt("album_id"));
        LoadRequest request = new LoadRequest(payload);
        request.setForce(true);
        albumHandler.load(2014120501, request, new ResponseCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(LoadResult result) {
                // With no answer the pager keeps its empty list and the buttons do nothing.
                if (result == null || result.getData() == null) {
                    return;
                }
                Map<String, Object> data = (Map<String, Object>) result.getData();
                // Cleared first so that a repeated load replaces the list rather than appending a
                // second copy.
                images.clear();
                images.addAll((List<ImageItem>) data.get("imagelist"));
                // Called before setCurrentItem, so the pager knows the new page count when it
                // moves to the index.
                adapter.notifyDataSetChanged();
                // "index" is the position of the requested file in the list, and false skips the
                // scroll animation.
                pager.setCurrentItem((Integer) data.get("index"), false);
                // Needed because the pager only reports a page selection when the item changes.
                // When the start photo is at index 0 the pager is already there, onPageSelected
                // never fires, and the title would stay blank.
                showPosition();
            }
        });
    }

    /**
     * The title shows the position, e.g. "3/12".
     */
    final void showPosition() {
        if (images.isEmpty()) {
            setTitle2("");
        } else {
            // getCurrentItem is zero-based, so the first page of 12 shows "1/12".
            setTitle2((pager.getCurrentItem() + 1) + "/" + images.size());
        }
    }

    /**
     * Null while the list is still loading.
     */
    final String getCurrentPath() {
        int position = pager.getCurrentItem();
        // Before the list loads, images is empty and the current item is 0, so 0 >= 0 returns
        // null.
        if (position < 0 || position >= images.size()) {
            return null;
        }
        return images.get(position).getPath();
    }

    @Override
    public void onClick(View view) {
        // Read once and captured, so a delete confirmed later acts on the photo shown when the
        // button was pressed, even if the pager has moved since.
        final String path = getCurrentPath();
        if (path == null) {
            // Taps made before the list arrives are ignored.
            return;
        }
        int id = view.getId();
        if (id == R.id.photo_gallery_share) {
            sharePhoto(this, path);
        } else if (id == R.id.photo_gallery_edit) {
            ImageEditLauncher.openEdit(this, path);
        } else if (id == R.id.photo_gallery_cutout) {
            ImageEditLauncher.openGrabCut(this, path);
        } else if (id == R.id.photo_gallery_delete) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessageRes(R.string.photo_delete_msg);
            dialog.setCancelButton(android.R.string.cancel, null);
            dialog.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    deletePhoto(path);
                }
            });
            dialog.show();
        }
    }

    /**
     * Deletes the file and its media entry; the viewer moves on to the next photo and closes after
     * the last one.
     */
    final void deletePhoto(final String path) {
        List<String> paths = new ArrayList<String>();
        paths.add(path);
        LoadRequest request = new LoadRequest(paths);
        request.setForce(true);
        albumHandler.load(2014121501, request, new ResponseCallback() {
            @Override
            public void onResult(LoadResult result) {
                // The file still being there means the delete did not happen, so the list and
                // pager stay as they are.
                if (new File(path).exists()) {
                    return;
                }
                // Walks backwards so that a removal does not shift the next entry past the loop.
                // Every entry with that path is dropped, not just the first.
                for (int i = images.size() - 1; i >= 0; i--) {
                    if (path.equals(images.get(i).getPath())) {
                        images.remove(i);
                    }
                }
                // The pager keeps its index, which now holds the following photo. After deleting
                // the last of 5 (index 4), the pager clamps to index 3, the new last.
                adapter.notifyDataSetChanged();
                if (images.isEmpty()) {
                    // Removing the only photo leaves nothing to show, so the viewer closes.
                    finish();
                } else {
                    showPosition();
                }
            }
        });
    }

    /**
     * Offers the file to every app that takes an image, through the system chooser.
     */
    static void sharePhoto(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // A file: URI is built straight from the path.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        try {
            // The chooser is shown on every share, even when the user has set a default app for
            // images.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.photo_share_via)));
        } catch (Exception e) {
            // When no app can take the intent, the failure is only printed and the viewer stays as
            // it is.
            e.printStackTrace();
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_photo_gallery);
    }

    /**
     * One ImageView per photo, decoded at screen width. A video shows its thumbnail.
     */
    final class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so a page matches only
            // its own view.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a delete, so no page keeps a removed photo.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view is made for each page the pager asks for, with no reuse, and is decoded
            // on the calling thread.
            ImageView imageView = new ImageView(PhotoGalleryActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageItem item = images.get(position);
            // A video has no image of its own to decode, so its thumbnail path is used. A null
            // path leaves a blank page.
            String path = item.isVideo() ? item.getThumbnail() : item.getPath();
            if (path != null) {
                try {
                    // Scaled to the screen width so that a large photo is not decoded at full
                    // size.
                    Bitmap bitmap = BitmapUtils.decodeScaled(new File(path),
                            DeviceInfo.getActivityScreenWidth(PhotoGalleryActivity.this), 0);
                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    // A file that fails to decode still gets its blank page, so positions stay
                    // aligned with images.
                    e.printStackTrace();
                }
            }
            // The pager shows only the views the adapter has added to the container before
            // returning them.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the ImageView itself, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}
