/*
 * Builds and runs a share picker for either a book card (mode 0: title, summary, remote image,
 * link) or a local photo (mode 1). The static factories choose the mode and attach a resultHandler
 * that forwards Facebook content to the MemberLoginBaseActivity. show() builds the option list
 * from the platforms MemberUtils reports as available and orders it by locale. A tap dismisses the
 * dialog, and handleShareItem dispatches on the item's type string to WeChat, LINE, Weibo, QQ,
 * Twitter, Instagram, WhatsApp or Facebook, then logs an analytics event. The hosting activity
 * must forward onActivityResult so that the Weibo and QQ sessions created by a tap can finish.
 */
package com.galnovio.wonderfie.member.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.social2.GooglePlusSession;
import com.galnovio.wonderfie.member.social2.QqSession;
import com.galnovio.wonderfie.member.social2.TwitterLogin;
import com.galnovio.wonderfie.member.social2.WeChatShare;
import com.galnovio.wonderfie.member.social2.WeiboSession;
import com.galnovio.wonderfie.member.social2.WhatsAppShare;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfiemember.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShareDialog {
	/**
	 * Local image path. In a book share, a URL passed as localImage is replaced by a hashed path
	 * under the image cache directory.
	 */
	String imagePath;
	String linkUrl;
	String title;
	/**
	 * Set by the factories. The book handler expects msg.obj to be a Bundle of feed fields.
	 */
	MessageHandler resultHandler;
	/**
	 * Decides the content of every share path and which options appear: Instagram only in mode 1,
	 * Qzone only in other modes.
	 */
	int shareMode = 0;//0-book card 1-picture
	Dialog dialog;
	/**
	 * Hosts the dialog, launches the share intents, and its UI thread receives results from
	 * background work.
	 */
	Activity activity;
	/**
	 * Kept across show() calls because the adapter holds this same list object.
	 */
	private List<Map<String, Object>> items;
	private SimpleAdapter adapter;
	private ListView listView;
	private String link;
	private String description;
	private WeiboSession sinaShare;
	private QqSession qqShare;
	private GooglePlusSession googlePlusShare;
	/**
	 * Analytics label; each constructor sets either the book or the photo string.
	 */
	private String gaLabel = "";
	private String summary;
	/**
	 * Remote image URL, used as the Facebook picture and the QQ link image.
	 */
	private String imageUrl;

	/**
	 * Book-card constructor.
	 */
	private ShareDialog(Activity activity, String title, String summary, String imageUrl, String localImage, String shareUrl, String imageCacheDir) {
		Context context = WFApp.getInstance();
		this.gaLabel = context.getString(R.string.ga_member_share_book);
		this.shareMode = 0;
		this.activity = activity;
		this.title = title;
		this.summary = summary;
		this.imageUrl = imageUrl;
		this.imagePath = localImage;
		// A value that URLUtil accepts as a URL becomes FileStorage.buildHashedPath(imageCacheDir,
		// url); any other value is kept as given.
		if (URLUtil.isValidUrl(this.imagePath)){
			this.imagePath = FileStorage.buildHashedPath(imageCacheDir, this.imagePath);
		}
		this.linkUrl = shareUrl;
	}

	/**
	 * Photo constructor. Only imagePath is set, so title, summary, linkUrl and imageUrl stay null.
	 */
	private ShareDialog(Activity activity, String imagePath) {
		Context context = WFApp.getInstance();
		this.gaLabel = context.getString(R.string.ga_member_share_photo);
		this.activity = activity;
		this.imagePath = imagePath;
		this.shareMode = 1;
	}

	/**
	 * Book-mode factory. Its handler casts msg.obj to a Bundle and passes it to shareFacebookFeed;
	 * handleShareItem builds that Bundle for the fb item.
	 */
	public static ShareDialog createBookShare(final MemberLoginBaseActivity activity, String title, String summary, String imageUrl, String localImage, String shareUrl, String imageCacheDir) {
		ShareDialog share = new ShareDialog(activity, title, summary, imageUrl, localImage, shareUrl, imageCacheDir);
		share.resultHandler = new MessageHandler() {
			@Override
			public void handle(Message msg) {
				Bundle params = (Bundle)msg.obj;
				activity.shareFacebookFeed(params);
			}
		};
		return share;
	}

	public static ShareDialog createPhotoShare(final MemberLoginBaseActivity activity, String imagePath) {
		ShareDialog share = new ShareDialog(activity, imagePath);
		// Expects msg.obj to be a Bitmap, which is handed to shareFacebookPhoto.
		share.resultHandler = new MessageHandler() {
			@Override
			public void handle(Message msg) {
				Bitmap bitmap = (Bitmap)msg.obj;
				activity.shareFacebookPhoto(bitmap);
			}
		};
		return share;
	}

	public void setDescription(String text) {
		this.description = text;
	}


	public void setLink(String text) {
		this.link = text;
	}


	/**
	 * Replaces the path directly, without the URL-to-cache mapping that the book constructor
	 * applies.
	 */
	public void setImagePath(String text) {
		this.imagePath = text;
	}


	/**
	 * Each call creates a new Dialog and ListView but reuses the items list and the adapter.
	 */
	public void show() {
		this.dialog = new Dialog(this.activity, R.style.ShareDialogTheme);
		View v = LayoutInflater.from(this.activity).inflate(R.layout.dialog_share, null);
		// The dialog is 60% of the screen width; for example, 1080 px gives 648. Height -2 is
		// WRAP_CONTENT.
		int width = (int)((double)DeviceInfo.getScreenWidth(this.activity) * 0.6D);
		this.dialog.setContentView(v, new ViewGroup.LayoutParams(width, -2));

		this.listView = ((ListView)v.findViewById(R.id.share_list));
		// The dialog closes before the chosen share runs. position indexes the adapter's items.
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				dialog.dismiss();
				ShareDialog.this.handleShareItem(position);
			}
		});
		// WeChat entries, when present, always come first, ahead of both locale-ordered groups.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		if ((MemberUtils.isWeChatAvailable()) && (MemberUtils.isWeChatAvailable())) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("img", Integer.valueOf(R.drawable.share_wechat));
			item.put("name", this.activity.getString(R.string.wf_member_share_wechat));
			item.put("type", "wechat");
			items.add(item);
			item = new HashMap<String, Object>();
			item.put("img", Integer.valueOf(R.drawable.share_wechat_group));
			item.put("name", this.activity.getString(R.string.wf_member_share_wechatgroup));
			item.put("type", "wechat_group");
			items.add(item);
		}
		// In a Chinese locale the Weibo and QQ options come before the global ones; other locales
		// get the reverse order. Both helpers append to the list they receive and return it.
		if (DeviceInfo.isChineseLocale()) {
			items = addChinaOptions(items);
			items = addGlobalOptions(items);
		} else {
			items = addGlobalOptions(items);
			items = addChinaOptions(items);
		}

		// The adapter is bound to this.items, so the list is refilled in place. On a second show()
		// the old entries are cleared and notifyDataSetChanged refreshes the adapter.
		if (this.items == null) {
			this.items = new ArrayList<Map<String, Object>>();
		} else {
			this.items.clear();
		}
		this.items.addAll(items);
		if (this.adapter == null) {
			// Only img and name are displayed; type stays in each map for handleShareItem to read.
			this.adapter = new SimpleAdapter(WFApp.getInstance(), this.items, R.layout.item_share, new String[] { "img", "name" }, new int[] { R.id.share_item_icon, R.id.share_item_name });
		} else {
			this.adapter.notifyDataSetChanged();
		}

		this.listView.setAdapter(this.adapter);

		// The cancel row is hidden, leaving only the platform list.
		Button cancelButton = (Button)v.findViewById(R.id.cancel_button);
		v.findViewById(R.id.cancel_divider).setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);

		this.dialog.show();
	}

	/**
	 * Appends Facebook, LINE, Instagram, Twitter and WhatsApp in that order. LINE is always added,
	 * Instagram only in photo mode, and the others only when MemberUtils reports them available or
	 * enabled.
	 */
	private List<Map<String, Object>> addGlobalOptions(List<Map<String, Object>> items) {
		if (MemberUtils.isFacebookAvailable()) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("img", Integer.valueOf(R.drawable.share_fb));
			item.put("name", this.activity.getString(R.string.wf_member_share_fb));
			item.put("type", "fb");
			items.add(item);
		}
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("img", Integer.valueOf(R.drawable.share_line));
		item.put("name", this.activity.getString(R.string.wf_member_share_line));
		item.put("type", "line");
		items.add(item);
		if (this.shareMode == 1) {
			item = new HashMap<String, Object>();
			item.put("img", Integer.valueOf(R.drawable.share_instagram));
			item.put("name", this.activity.getString(R.string.wf_member_share_instagram));
			item.put("type", "instagram");
			items.add(item);
		}
		if (MemberUtils.isTwitterAvailable()) {
			item = new HashMap<String, Object>();
			item.put("img", Integer.valueOf(R.drawable.share_twitter));
			item.put("name", this.activity.getString(R.string.wf_member_share_twitter));
			item.put("type", "twitter");
			items.add(item);
		}
		if (MemberUtils.isWhatsAppEnabled()) {
			item = new HashMap<String, Object>();
			item.put("img", Integer.valueOf(R.drawable.share_whatsapp));
			item.put("name", this.activity.getString(R.string.wf_member_share_whatsapp));
			item.put("type", "whatsapp");
			items.add(item);
		}
		return items;
	}

	/**
	 * Appends Weibo and QQ when each is available. Qzone follows QQ only outside photo mode, so a
	 * photo share offers QQ alone.
	 */
	private List<Map<String, Object>> addChinaOptions(List<Map<String, Object>> items) {
		if (MemberUtils.isSinaLoginAvailable()) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("img", Integer.valueOf(R.drawable.share_sina));
			item.put("name", this.activity.getString(R.string.wf_member_share_sina));
			item.put("type", "sina");
			items.add(item);
		}
		if (MemberUtils.isQqAvailable()) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("img", Integer.valueOf(R.drawable.share_qq));
			item.put("name", this.activity.getString(R.string.wf_member_share_qq));
			item.put("type", "qq");
			items.add(item);
			if (this.shareMode != 1) {
				item = new HashMap<String, Object>();
				item.put("img", Integer.valueOf(R.drawable.share_qzone));
				item.put("name", this.activity.getString(R.string.wf_member_share_qzone));
				item.put("type", "qzone");
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Reads the type key of the tapped entry and runs the matching path. The analytics event at
	 * the end is sent for every type, including paths that show an error or do nothing.
	 */
	public void handleShareItem(int position) {
		String type = ((Map<String, Object>)this.adapter.getItem(position)).get("type").toString();
		Context context = WFApp.getInstance();
		if (type.equals("fb")) {
			// Photo mode loads the bitmap on a new thread behind a progress indicator;
			// PhotoShareTask posts the result back to the UI thread.
			if (shareMode == 1) {
				WFApp.getInstance().showProgress(this.activity, "", false);
				Thread thread = new Thread(new PhotoShareTask(this));
				thread.start();
			} else {
				// Book mode hands the feed fields to resultHandler on this thread. caption is
				// empty and description is the summary plus the link.
				Bundle params = new Bundle();
				params.putString("caption", "");
				params.putString("description", getShareText());
				params.putString("picture", imageUrl);
				params.putString("name", title);
				params.putString("link", linkUrl);
				if (this.resultHandler != null) {
					Message msg = new Message();
					msg.obj = params;
					resultHandler.handle(msg);
				}
			}
		} else if (type.equals("wechat")) {
			this.shareWechat(false);
		} else if (type.equals("wechat_group")) {
			this.shareWechat(true);
		} else if (type.equals("line")) {
			this.shareLine();
		} else if (type.equals("gplus")) {
			// nothing is shared for Google+
		} else if (type.equals("sina")) {
			// A new WeiboSession is created for each tap, and its login receives a
			// WeiboShareCallback that sends the content. The session is kept so onActivityResult
			// can reach it.
			this.sinaShare = new WeiboSession();
			this.sinaShare.login(this.activity, new WeiboShareCallback(this));
		} else if (type.equals("instagram")) {
			try {
				// Targets the Instagram package explicitly; outside photo mode no type or stream
				// is set. Any exception while starting, such as no activity to handle the intent,
				// shows the Instagram error dialog.
				Intent share = new Intent("android.intent.action.SEND");
				share.setPackage("com.instagram.android");
				if (this.shareMode == 1) {
					Uri uri = getLocalImageUri();
					if (uri != null) {
						share.setType("image/*");
						share.putExtra("android.intent.extra.STREAM", uri);
					}
				}
				this.activity.startActivity(share);
			} catch (Exception e) {
				e.printStackTrace();
				this.showError(this.activity.getString(R.string.wf_member_share_instagram_error));
			}
		} else if (type.equals("qq")) {
			// A QQ photo share sends the local path; a link share sends the title, share text,
			// link and remote image URL.
			this.qqShare = new QqSession();
			if (this.shareMode == 1) {
				this.qqShare.shareImage(this.activity, this.imagePath);
			} else {
				this.qqShare.shareLink(this.activity, this.title, this.getShareText(), this.linkUrl, this.imageUrl);
			}
		} else if (type.equals("qzone")) {
			this.qqShare = new QqSession();
			if (this.shareMode == 1) {
				this.qqShare.shareImageToQzone(this.activity, this.imagePath);
			} else {
				this.qqShare.shareLinkToQzone(this.activity, this.title, this.getShareText(), this.linkUrl, this.imagePath);
			}
		} else if (type.equals("twitter")) {
			// The Twitter login receives a callback that holds both this dialog and the login
			// object.
			TwitterLogin twitterLogin = new TwitterLogin();
			twitterLogin.login(this.activity, new TwitterLoginCallback(this, twitterLogin));
		} else if (type.equals("whatsapp")) {
			// Book mode sends the share text. Photo mode sends the file only when imagePath names
			// an existing regular file, so a missing file leaves success false and shows the
			// WhatsApp error.
			boolean success = false;
			if (this.shareMode == 0) {
				success = WhatsAppShare.shareText(activity, getShareText());
			} else {
				File imageFile = new File(this.imagePath);
				if (imageFile.isFile())
					success = WhatsAppShare.shareFile(activity, Uri.fromFile(imageFile), "");
			}
			if (!success){
				showError(this.activity.getString(R.string.wf_member_share_whatsapp_error));
			}
		}
		Analytics.getInstance().trackEvent(context.getString(R.string.ga_member_share), this.gaLabel, type);
	}

	/**
	 * isGroup distinguishes the two WeChat entries. Book mode sends a webpage card that uses
	 * imagePath as its picture; photo mode sends the image alone.
	 */
	private void shareWechat(boolean isGroup) {
		WeChatShare shareCard = new WeChatShare();
		if (this.shareMode == 0) {
			shareCard.shareWebpage(this.activity, isGroup, this.linkUrl, this.title, this.summary, this.imagePath);
		} else {
			shareCard.shareImage(this.activity, isGroup, this.imagePath);
		}
	}

	/**
	 * Shows a one-button confirm dialog over the activity; the OK button has no listener.
	 */
	private void showError(String error) {
		ConfirmDialog dialog = new ConfirmDialog(this.activity);
		dialog.setMessageText(error);
		dialog.addConfirmButton(android.R.string.ok, null);
		dialog.show();
	}

	/**
	 * First scans the installed packages for LINE and shows the LINE error if it is absent.
	 * Otherwise it builds a SEND intent and searches the activities that resolve it for a LINE
	 * activity whose name is the select-chat launcher or contains SelectChat. Any exception while
	 * building or starting the intent is only printed.
	 */
	private void shareLine() {
		boolean lineInstalled = false;
		List<ApplicationInfo> packages = activity.getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo info : packages) {
			if (info.packageName.equals("jp.naver.line.android")) {
				lineInstalled = true;
				break;
			}
		}
		if (!lineInstalled) {
			showError(activity.getString(R.string.wf_member_share_line_error));
			return;
		}

		try {
			Intent mIntent = new Intent(Intent.ACTION_SEND);
			if (shareMode == 1) {
				Uri imgUri = getLocalImageUri();
				if (imgUri != null) {
					mIntent.setType("image/*");
					mIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
				}
			} else {
				mIntent.setType("text/plain");
				mIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
			}
			// The first matching LINE activity is used.
			List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(mIntent, 0);
			boolean classFound = false;
			for (int i = 0; i < resInfo.size(); i++) {
				if ("jp.naver.line.android".equals(resInfo.get(i).activityInfo.packageName)) {
					if ("jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity".equals(resInfo.get(i).activityInfo.name)
							|| resInfo.get(i).activityInfo.name.contains("SelectChat")) {
						mIntent.setClassName(resInfo.get(i).activityInfo.packageName, resInfo.get(i).activityInfo.name);
						classFound = true;
						break;
					}
				}
			}
			// When no activity matched, the fixed launcher class is set anyway; if starting it
			// fails, the catch prints the error.
			if (!classFound)
				mIntent.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
			activity.startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs the path and wraps imagePath in a file-scheme URI for the receiving app.
	 */
	private Uri getLocalImageUri() {
		AppLog.info(this.getClass(), "m_localImage:" + this.imagePath);
		File file = new File(this.imagePath);
		return Uri.fromFile(file);
	}

	/**
	 * Callable from any thread. It posts to the UI thread, dismisses the app-wide progress
	 * indicator, then shows a long toast; the Weibo result handlers call it.
	 */
	final void showToast(final String message) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WFApp.getInstance().dismissProgress();
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Summary, two spaces, then the link. For example, summary "A tale" and link "L" give "A tale
	 * L".
	 */
	final String getShareText() {
		return this.summary + "  " + this.linkUrl;
	}

	/**
	 * Forwards the result to each session that a tap has created; any session still null is
	 * skipped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (this.sinaShare != null)
			this.sinaShare.onActivityResult(requestCode, resultCode, data);
		if (this.googlePlusShare != null)
			this.googlePlusShare.onActivityResult(requestCode, resultCode);
		if (this.qqShare != null)
			this.qqShare.onActivityResult(requestCode, resultCode, data);
	}
}
