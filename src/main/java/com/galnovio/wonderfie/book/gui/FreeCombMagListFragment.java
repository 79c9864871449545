/*
 * Loads the pages of a free combined magazine, shows them as images in a reorderable grid where
 * the user can add, delete, reorder and pick pages, and saves the result as a new book or as an
 * edit of an existing one. onActivityCreated reads the host activity's intent extras, may pick a
 * random default title on a background thread, then after 200 ms loads the page data through
 * MagBookTask and wires up the grid and buttons. imagePaths, tempList and fillInPictures hold one
 * entry per page: adding a page appends to each, and the reorder result replaces all three
 * together. The host drives the fragment through MessageHandler callbacks,
 * getStateBundle/restoreState, stopEditing, exitEditIfActive and finishWithResult.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.book.action.MagBookTask;
import com.galnovio.wonderfie.book.adapter.ImageGridAdapter;
import com.galnovio.wonderfie.book.cache.BookTagCache;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailStore;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineRecord;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;

// 分享免费合刊Magazine、编辑图片顺序、保存
public class FreeCombMagListFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Layout resource id handed to BaseFragment for this fragment's view.
	 */
	@Override
	protected final int getContentLayoutId() {
		return R.layout.fragment_free_comb_mag_list;
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; runs the delayed initial
	 * load, the scroll to a newly added page and the scroll after restoreState.
	 */
	private Handler handler = new Handler();

	/**
	 * callback gets the argument Bundle once pages load; itemListener fires on every grid tap;
	 * editListener fires when a long-press enters edit mode; finishListener fires only when
	 * endEditMode stops an active edit mode.
	 */
	private MessageHandler callback, itemListener, editListener, finishListener;
	/**
	 * Created lazily by getDataService and reused for the page load, add and reorder requests;
	 * saveMagazine builds its own MagBookTask instead.
	 */
	private MagBookTask dataService;
	private ArrayList<MagDetailItem> magDetailList;
	/**
	 * Per-page data: an image path, its template item and its fill-in picture at matching
	 * positions, filled from the load result.
	 */
	List<String> imagePaths;
	ArrayList<FillInPicture> fillInPictures;
	ArrayList<MagDetailItem> tempList;
	DynamicGridView gridView;
	ImageGridAdapter adapter;
	/**
	 * Written by the naming thread or from an existing book's title and read when the name dialog
	 * opens; if still null or empty then, the dialog falls back to a string resource.
	 */
	String defaultName;
	/**
	 * Non-null only when the load result has a "myBook" entry, i.e. an existing book is edited;
	 * this skips the name dialog on save, ends with finishWithResult and sets "openLeft" to false.
	 */
	private MyBook myBook;
	Magazine magazine;
	/**
	 * Set true when a different grid item is tapped, on add, and on done during edit mode; only
	 * finishReordering clears it, and the host reads it through isReordering.
	 */
	boolean reordering = false;
	/**
	 * Page paths of the book being edited; deleteTempFiles leaves these files in place.
	 */
	private ArrayList<String> oldImages = new ArrayList<>();
	/**
	 * -1 while no tag has been picked; replaced by the tag selection result and sent with the save
	 * request.
	 */
	int tagSeq = -1;
	private String tagName;
	/**
	 * Set only when the name dialog shows its tag row, and cleared on confirm so a later tag
	 * result does not write into a dismissed dialog's view.
	 */
	TextView tagView;
	/**
	 * Page index from the intent extras (default 0), sent to callback in the first state Bundle.
	 */
	private int index;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Extras come from the host activity's intent, not fragment arguments, and are
		// dereferenced directly, so the launching intent must carry extras.
		final Bundle arguments = getActivity().getIntent().getExtras();
		magazine = arguments.getParcelable("magTemp");
		int albumSeq = arguments.getInt("album_seq", 0);
		index = arguments.getInt("index", 0);
		// An album_seq of 0 means a new book is being made, so a default title is chosen.
		if (albumSeq == 0) {
			reportResourceEvent(R.string.ga_freecombmag_make);
			// 取名
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Tries the default titles of this magazine's own record when seq is positive,
					// else falls back to the record with seq 1. Example: seq 7 with no titles
					// fetches record 1; seq 1 with no titles gets no fallback. The getActivity
					// checks stop lookups once the fragment has detached.
					int seq = magazine.getSeq();
					String defaultTitle = null;
					MagazineRecord magazineRecord;
					if (seq > 0 && getActivity() != null &&
							(magazineRecord = MagDetailStore.fetchInfo((BaseActivity) getActivity(), seq)) != null) {
						defaultTitle = CommonUtils.randomJsonElement(magazineRecord.getDefaultTitles());
					}
					if (TextUtils.isEmpty(defaultTitle) && seq != 1 && getActivity() != null) {
						// 没有取到，使用 seq 为 1 的杂志的默认名称
						MagazineRecord record1 = MagDetailStore.fetchInfo((BaseActivity) getActivity(), 1);
						if (record1 != null) {
							defaultTitle = CommonUtils.randomJsonElement(record1.getDefaultTitles());
						}
					}
					// The title only reaches the name dialog if this thread finishes before the
					// user presses done.
					defaultName = defaultTitle;
				}
			}).start();
		}
		// The load is deferred 200 ms and returns early if the activity or view is gone by then.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null || getView() == null) {
					return;
				}
				// 获取图片
				LoadRequest request = new LoadRequest(arguments);
				request.setForce(true);
				request.setShowProgress(true);
				getDataService().load(2014101101, request, new ResponseCallback() {
					@Override
					public void onResult(LoadResult gsonResult) {
						if (getActivity() == null || getView() == null) {
							return;
						}
						// A result whose isSuccess() is true only shows its message and closes the
						// activity; the page data is read only on the other branch.
						if (gsonResult.isSuccess()) {
							Toast.makeText(getActivity(), gsonResult.getMessage(), Toast.LENGTH_SHORT).show();
							getActivity().finish();
							return;
						}
						// 成功获取图片信息和文本信息
						Map<String, Object> resultMap = (Map<String, Object>) gsonResult.getData();
						magDetailList = (ArrayList<MagDetailItem>) resultMap.get("magDetailList");
						imagePaths = (List<String>) resultMap.get("imageFinalPaths");
						tempList = (ArrayList<MagDetailItem>) resultMap.get("tempList");
						fillInPictures = (ArrayList<FillInPicture>) resultMap.get("fillInPicList");
						// 编辑已有书籍的情形
						if (resultMap.containsKey("myBook")) {
							myBook = (MyBook) resultMap.get("myBook");
							JSONArray array = myBook.getPages();
							for (int i = 0; i < array.length(); i++) {
								try {
									oldImages.add(array.getString(i));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							defaultName = myBook.getTitle();
						}
						// Page 选择默认对比刷新
						if (callback != null) {
							Message message = Message.obtain();
							message.obj = buildArguments(index);
							callback.handle(message);
						}
						gridView = getView().findViewById(R.id.grid_view);
						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Tapping a different item moves the selection and marks the order
								// as touched; itemListener still fires when the same item is
								// tapped again.
								if (adapter.getSelectedPosition() != position) {
									reordering = true;
									adapter.setSelectedPosition(position);
									adapter.notifyDataSetChanged();
								}
								if (itemListener != null) {
									itemListener.handle(null);
								}
							}
						});
						gridView.a(new FreeCombMagListFragmentDropListener(FreeCombMagListFragment.this));
						gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
								// Long-press switches the chrome to edit mode: normal bar hidden,
								// edit title and OK label shown, adapter mode 1, and the grid
								// starts edit mode at the pressed position.
								getView().findViewById(R.id.layout_normal_bar).setVisibility(View.GONE);
								((TextView) getView().findViewById(R.id.tv_page_count)).setText(R.string.wf_basic_edit);
								((Button) getView().findViewById(R.id.btn_done)).setText(android.R.string.ok);

								adapter.setMode(1);
								adapter.notifyDataSetChanged();

								gridView.startEditMode(position);
								if (editListener != null) {
									editListener.handle(null);
								}

								return true;
							}
						});
						gridView.a(new DynamicGridView.b() {
							@Override
							public void a(int position) {
								if (adapter != null) {
									// Removal is refused while the adapter holds two or fewer
									// items, so at least two pages remain; the position is
									// bounds-checked against getFinalList and only the adapter
									// loses the item, not imagePaths.
									if (adapter.getCount() <= 2) {
										Toast.makeText(getActivity(), R.string.wf_book_make_atleast, Toast.LENGTH_SHORT).show();
									} else {
										reportResourceEvent(R.string.ga_delete);
										List<Object> finalList = adapter.getFinalList();
										int size = finalList.size();
										if (position >= 0 && position < size) {
											adapter.removeItem(finalList.get(position));
											adapter.notifyDataSetChanged();
										}
									}
								}
							}
						});
						// Adapter is built only after all listeners are set, from the freshly
						// loaded imagePaths.
						setupAdapter();

						getView().findViewById(R.id.btn_add).setOnClickListener(FreeCombMagListFragment.this);
						// done
						getView().findViewById(R.id.btn_done).setOnClickListener(FreeCombMagListFragment.this);
						// back
						getView().findViewById(R.id.btn_back).setOnClickListener(FreeCombMagListFragment.this);

						// Shows the total page count for the loaded list.
						updatePageCount();
					}
				});
			}
		}, 200);

	}

	// 配置对比刷新回调
	public final void setCallback(MessageHandler callback) {
		this.callback = callback;
	}

	public final boolean isReordering() {
		return reordering;
	}

	public final void finishReordering() {
		this.reordering = false;
	}

	/**
	 * Packs all page state into one Bundle; imagePaths must be an ArrayList or the cast throws,
	 * and "openLeft" is true only for a new book.
	 */
	private Bundle buildArguments(int index) {
		Bundle bundle = new Bundle();
		// 模板
		bundle.putParcelableArrayList("magDetailList", magDetailList);
		bundle.putInt("index", index);
		// 图片
		bundle.putParcelableArrayList("details", tempList);
		bundle.putStringArrayList("images", (ArrayList<String>) imagePaths);
		bundle.putStringArrayList("oldImages", oldImages);
		bundle.putParcelableArrayList("fillInList", fillInPictures);
		bundle.putBoolean("openLeft", myBook == null);

		return bundle;
	}

	/**
	 * Needs setupAdapter to have run, i.e. the page load must have completed.
	 */
	public final Bundle getStateBundle() {
		return buildArguments(adapter.getSelectedPosition());
	}

	/**
	 * Counts imagePaths, not the adapter, so deletions made in edit mode show only after the
	 * reorder result replaces imagePaths; a null list counts as 0.
	 */
	private void updatePageCount() {
		int size = imagePaths != null ? imagePaths.size() : 0;

		TextView textView = getView().findViewById(R.id.tv_page_count);
		textView.setText(getString(R.string.wf_book_make_page_all, size));
	}

	public final void setItemListener(MessageHandler itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public final void setCallbacks(MessageHandler editListener, MessageHandler finishListener) {
		this.editListener = editListener;
		this.finishListener = finishListener;
	}

	public final void stopEditing() {
		endEditMode(true);
	}

	/**
	 * Bar and save label are restored even outside edit mode; a true flag rebuilds the adapter
	 * from imagePaths, dropping the old adapter and its selection, and finishListener fires only
	 * when edit mode was active.
	 */
	private void endEditMode(boolean shouldUpdateAdapter) {
		getView().findViewById(R.id.layout_normal_bar).setVisibility(View.VISIBLE);
		updatePageCount();

		((Button)getView().findViewById(R.id.btn_done)).setText(R.string.wf_basic_save);
		if (gridView != null && gridView.isEditMode()) {
			gridView.stopEditMode();
			if (shouldUpdateAdapter) {
				setupAdapter();
			}

			if (finishListener != null) {
				finishListener.handle(null);
			}
		}
	}

	private void setupAdapter() {
		adapter = new ImageGridAdapter(getActivity(), imagePaths);
		gridView.setAdapter(adapter);
	}

	private MagBookTask getDataService() {
		if (dataService == null) {
			dataService = new MagBookTask(getActivity());
		}
		return dataService;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Add loads one new page and appends its path, template and fill-in picture to whichever
		// lists exist and to the adapter, then after 100 ms selects the last position.
		if (id == R.id.btn_add) {
			reportResourceEvent(R.string.ga_add);
			reordering = true;
			Bundle extras = getActivity().getIntent().getExtras();
			LoadRequest request = new LoadRequest(extras);
			request.setForce(true);
			request.setShowProgress(true);
			getDataService().load(2015020501, request, new ResponseCallback() {
				@Override
				public void onResult(LoadResult gsonResult) {
					if (gsonResult.isSuccess()) {
						Toast.makeText(getActivity(), gsonResult.getMessage(), Toast.LENGTH_SHORT).show();
						return;
					}
					Map<String, Object> resultMap = (Map<String, Object>) gsonResult.getData();
					if (imagePaths != null) {
						imagePaths.add((String) resultMap.get("finalPath"));
					}
					if (tempList != null) {
						tempList.add((MagDetailItem) resultMap.get("template"));
					}
					if (fillInPictures != null) {
						fillInPictures.add((FillInPicture) resultMap.get("fillInPic"));
					}
					if (adapter != null) {
						adapter.addImage((String) resultMap.get("finalPath"));
						adapter.notifyDataSetChanged();
					}
					updatePageCount();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (gridView != null) {
								gridView.setSelection(tempList.size() - 1);
							}
						}
					}, 100);
				}
			});
		} else if (id == R.id.btn_done) {
			// Done outside edit mode saves: a new book first asks for name, tag and sharing in a
			// dialog, while an existing book saves at once with no name and sharing off.
			if (gridView == null || !gridView.isEditMode()) {
				if (myBook == null) {
					final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					View view = inflater.inflate(R.layout.dialog_book_name, null);
					confirmDialog.setCustomView(view);
					final EditText name = view.findViewById(R.id.et_book_name);
					// This local shadows the field; an empty or missing field value falls back to
					// wf_book_default_name.
					String defaultName = TextUtils.isEmpty(FreeCombMagListFragment.this.defaultName) ?
							getString(R.string.wf_book_default_name) : FreeCombMagListFragment.this.defaultName;
					name.setText(defaultName);
					name.setSelection(name.getText().toString().length());

					boolean status = false;
					if (myBook != null) {
						status = myBook.isAllowDownload();
					} else {
						// Tag row appears only when the tag cache has tags; tapping it opens
						// BookTagSelectActivity with the current tagSeq under request code 14110,
						// answered in onActivityResult.
						if (new BookTagCache().countTags() > 0) {
							LinearLayout tagLayout = view.findViewById(R.id.layout_tag);
							tagLayout.setVisibility(View.VISIBLE);
							LinearLayout selectTag = view.findViewById(R.id.layout_select_tag);
							tagView = view.findViewById(R.id.tv_tag_name);
							selectTag.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									// 初始化选择的标签id
									bundle.putInt("tag_seq", tagSeq);
									LaunchRequest request = new LaunchRequest();
									request.setExtras(bundle);
									request.setRequestCode(14110);
									openPage(request, BookTagSelectActivity.class);
								}
							});
						}
						// Sharing defaults to the member's public-profile setting when logged in.
						if (MemberSession.getInstance().isLoggedIn()) {
							status = MemberSession.getInstance().isPublicProfile();
						}
					}
					// Without login the sharing row is hidden, leaving the checkbox at its
					// default.
					if (!MemberSession.getInstance().isLoggedIn()) {
						view.findViewById(R.id.layout_share).setVisibility(View.GONE);
					}

					final CheckBox share = view.findViewById(R.id.cb_share);
					share.setChecked(status);
					confirmDialog.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
						@Override
						public void onConfirm() {
							tagView = null;
							saveMagazine(name.getText().toString(), share.isChecked());
						}
					});
					confirmDialog.show();
				} else {
					saveMagazine(null, false);
				}
			} else {
				// Done during edit mode sends the selection, the adapter's final order and the
				// three lists to the loader; its result replaces the lists, and edit mode ends
				// without rebuilding the adapter because it was already updated here, including
				// resetting it to mode 0.
				reportResourceEvent(R.string.ga_sequence);
				reordering = true;
				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put("index", adapter.getSelectedPosition());
				resultMap.put("finalList", adapter.getFinalList());
				resultMap.put("list", imagePaths);
				resultMap.put("tempList", tempList);
				resultMap.put("fillInPicList", fillInPictures);
				LoadRequest request = new LoadRequest(resultMap);
				request.setForce(true);
				request.setShowProgress(true);
				getDataService().load(2015020502, request, new ResponseCallback() {
					@Override
					public void onResult(LoadResult gsonResult) {
						Map<String, Object> resultMap = (Map<String, Object>) gsonResult.getData();
						imagePaths = (List<String>) resultMap.get("imageFinalPaths");
						tempList = (ArrayList<MagDetailItem>) resultMap.get("tempList");
						fillInPictures = (ArrayList<FillInPicture>) resultMap.get("fillInPicList");

						int idx = (int) resultMap.get("index");
						if (adapter != null) {
							adapter.setSelectedPosition(idx);
							adapter.setMode(0);
							adapter.notifyDataSetChanged();
						}
						endEditMode(false);
					}
				});
			}
		} else if (id == R.id.btn_back) {
			// Back is handed to the activity's own back handling.
			getActivity().onBackPressed();
		}
	}

	/**
	 * Replaces the three lists from a state Bundle and, when the adapter exists, pushes the new
	 * paths and selection into it; the scroll waits 100 ms.
	 */
	public final void restoreState(Bundle arguments) {
		fillInPictures = arguments.getParcelableArrayList("fillInList");
		tempList = arguments.getParcelableArrayList("tempList");
		imagePaths = arguments.getStringArrayList("images");
		final int position = arguments.getInt("index");
		if (adapter != null) {
			adapter.setSelectedPosition(position);
			adapter.setImagePaths(imagePaths);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (gridView != null) {
					gridView.smoothScrollToPosition(position);
				}
			}
		}, 100);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.info(getClass(), "onActivityResult");
		switch (requestCode) {
			case 14110:	// 选择标签
				if (resultCode == Activity.RESULT_OK && null != data) {
					Bundle extras = data.getExtras();
					if (null != extras) {
						reportResourceEvent(R.string.ga_freecombmag_select_tag);
						tagSeq = extras.getInt("tag_seq");
						tagName = extras.getString("name");
						if (tagView != null) {
							tagView.setText(tagName);
						}
					}
				}
				break;
		}
	}

	/**
	 * Builds the save request with every page list, tag, share flag and magazine; album_seq is the
	 * edited book's id or 0 for a new book, and type is always 0.
	 */
	private void saveMagazine(final String tempName, boolean isPublic) {
		Map<String, Object> saveParams = new HashMap<>();
		saveParams.put("images", imagePaths);
		saveParams.put("name", tempName);
		saveParams.put("tag_seq", tagSeq);
		saveParams.put("fillInList", fillInPictures);
		saveParams.put("details", tempList);
		saveParams.put("type", 0);
		saveParams.put("isSharePublic", isPublic);
		saveParams.put("magTemp", magazine);
		saveParams.put("album_seq", myBook != null ? myBook.getId() : 0);

		LoadRequest saveRequest = new LoadRequest(saveParams);
		saveRequest.setForce(true);
		saveRequest.setShowProgress(true);
		MagBookTask bookTask = new MagBookTask(getActivity());

		bookTask.load(20141192, saveRequest, new ResponseCallback() {
			@Override
			public void onResult(LoadResult gsonResult) {
				// Analytics is reported for every result; a new book then opens BookActivity with
				// the returned seq and finishes this page, while an edited book returns its state
				// to the caller.
				reportResourceEventWithExtra(R.string.ga_save, magazine.getSeq() + ":" + magazine.getName());
				Analytics.getInstance().trackEvent("album", "make", magazine.getSeq() + "");
				if (myBook == null) {
					Integer seq = (Integer) gsonResult.getData();

					Bundle book = new Bundle();
					book.putInt("album_seq", seq);
					LaunchRequest request = new LaunchRequest();
					request.setExtras(book);
					request.markFinished();
					openPage(request, BookActivity.class);
				} else {
					// edit mode
					finishWithResult();
				}
			}
		});
	}

	/**
	 * Returns the current state Bundle as RESULT_OK and closes the activity; needs the adapter to
	 * exist.
	 */
	public final void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtras(getStateBundle());
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * Deletes each file in imagePaths not listed in oldImages. Example: oldImages [a, b] and
	 * imagePaths [a, b, c] delete only c; a failed delete is ignored.
	 */
	public final void deleteTempFiles() {
		// 删除不在 oldImages 中的临时图片
		if (imagePaths != null) {
			int size = imagePaths.size();
			for (int i = 0; i < size; i++) {
				String path = imagePaths.get(i);
				if (oldImages != null && oldImages.contains(path)) {
					continue;
				}
				File f = new File(path);
				if (f.exists()) {
					f.delete();
				}
			}
		}
	}

	/**
	 * 当前是否处于排序模式，是则退出
	 */
	public final boolean exitEditIfActive() {
		// Returns true when it consumed an active edit mode, rebuilding the adapter from
		// imagePaths; false means the caller should go on with its normal handling.
		if (gridView != null && gridView.isEditMode()) {
			endEditMode(true);
			return true;
		}
		return false;
	}
}
