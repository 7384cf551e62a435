/*
 * Shows the page whose "url" intent extra is loaded into a WebView, and lets the user copy that
 * URL or share it and a set of images. Network images are blocked until a page finishes loading.
 * Then injected JavaScript reports every img address through the "imagelistner" bridge into
 * imageUrls and makes each image open ShowWebImage on click. The title-bar menu can copy the URL
 * or download a fixed list of images to external storage and send them all in one multi-image
 * intent. doShare fills in missing share fields from the loaded URL, the collected images and the
 * page title. Lifecycle callbacks pass pause and resume to the WebView and null it on destroy.
 */
package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import cn.pedant.SafeWebViewBridge.InjectedChromeClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.HostJsScope;
import com.zenvivik.android.dialog.PostDetailDialog;
import com.zenvivik.android.dialog.ShareCardDialog;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 广告网页页面：用WebView加载传入的url。
 */
@SuppressLint("SetJavaScriptEnabled")
public class Advertisement extends BaseActivity {
	/**
	 * Assigned in onCreate before initWebView runs, because initWebView reads the "url" extra from
	 * it.
	 */
	private Intent intent;
	private CircleProgressBar progressBar;
	private ShareCardDialog shareDialog;
	private PostDetailDialog titleMenu;
	private ImageView rightButton;

	private WebView webView;
	String url;
	/**
	 * The four share fields change only through setShareInfo, and only when its URL contains one
	 * of the listed host strings.
	 */
	private String shareUrl = "";
	private String shareTitle = " ";
	private String shareDesc = " ";
	private String shareImage = "";

	/** 保存当前页面中全部图片的地址(该方法只能保存默认页面的image) */
	private List<String> imageUrls = Collections.synchronizedList(new ArrayList<String>());
	ArrayList<String> imageList = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertisement);
		initTitleBar();
		intent = this.getIntent();
		initWebView();
		bindRightButton();
	}

	/**
	 * 关联titlebar的右按钮
	 */
	private void bindRightButton() {
		rightButton = (ImageView)findViewById(R.id.top_right);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTitleMenu();
			}
		});
	}

	/**
	 * 显示右上的菜单项。
	 */
	public void showTitleMenu() {
		// The menu is built once on first use and reused on later clicks.
		if (titleMenu==null) {
			//初始化菜单;
			titleMenu = new PostDetailDialog(this, R.style.ThreadSuccessDialog, new PostDetailDialog.ItemClickListener() {
				@Override
				public void onItemClick(View v) {
					switch (v.getId()) {
					case R.id.ll_titile_popup_item1:
						// 复制链接
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
							ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							c.setPrimaryClip(ClipData.newPlainText("text", url));
						}else{
							ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							c.setText(url);
						}
						showShortToast("复制成功");
						break;
					case R.id.ll_titile_popup_item4:
						//分享图片到朋友圈
						shareImagesToTimeline();
						break;
					default : break;
					}
					titleMenu.dismiss();
				}
			},"复制链接");
			//菜单显示在右上角
			WindowManager.LayoutParams parentPra = titleMenu.getWindow().getAttributes();
			// TOP and RIGHT use separate bits, so adding them gives the same result as OR-ing them
			// and anchors the dialog at the top right.
			parentPra.gravity=Gravity.TOP+Gravity.RIGHT;
		}
		titleMenu.show();
	}
	/**
	 * Downloads each listed image as a Bitmap, saves it, and starts the send intent only once
	 * every download has succeeded or failed.
	 */
	private void shareImagesToTimeline(){
		String[] mUrls = {
				"http://h.hiphotos.baidu.com/image/pic/item/503d269759ee3d6da2e686014a166d224e4adedc.jpg",
				"http://c.hiphotos.baidu.com/image/pic/item/0b46f21fbe096b63fc8d589a05338744eaf8ac67.jpg",
				"http://f.hiphotos.baidu.com/image/pic/item/a08b87d6277f9e2f0a3228741530e924b899f342.jpg",

				"http://a.hiphotos.baidu.com/image/pic/item/0d338744ebf81a4cd1641bdadd2a6059252da64b.jpg",

				"http://e.hiphotos.baidu.com/image/h%3D300/sign=06de610617178a82d13c79a0c601737f/6c224f4a20a446238d0f3ea89122720e0df3d737.jpg",
				"http://d.hiphotos.baidu.com/image/h%3D300/sign=24798285972f070840052c00d926b865/d8f9d72a6059252d77858dce3d9b033b5ab5b96e.jpg",
				"http://a.hiphotos.baidu.com/image/pic/item/2934349b033b5bb5693ab8343fd3d539b700bc0f.jpg",

				"http://f.hiphotos.baidu.com/image/h%3D300/sign=9df1f0af5ee736d147138a08ab514ffc/241f95cad1c8a786ece8f47d6d09c93d71cf5086.jpg",
				"http://c.hiphotos.baidu.com/image/h%3D300/sign=99aaabab06b30f242a9aea03f894d192/a8014c086e061d95e85837f272f40ad163d9cada.jpg"
		};

		final List<File> files = new ArrayList<>();
		// A one-element array lets every anonymous callback share and increment the same
		// completion count.
		final int[] done = {0};
		for (int i = 0; i < mUrls.length; i++) {
			// Copied into a final local so each callback saves under its own file name.
			final int index = i;
			Glide.with(Advertisement.this).load(mUrls[i]).asBitmap().into(new SimpleTarget<Bitmap>() {
				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					// A failed load goes through the success path with a null bitmap, so it still
					// counts toward completion.
					onResourceReady(null, null);
				}

				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
					File file = resource != null ? saveBitmap(resource,index) : null;
					if (file != null) {
						// Files are added in completion order, so the attached images may not
						// follow the URL order.
						files.add(file);
					}
					// The count reaches mUrls.length (nine) only after the last callback. The
					// intent is then posted one second later.
					if (++done[0] == mUrls.length) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent();
								// An explicit component aims the intent at another app's timeline
								// share screen. If that app is not installed, the
								// ActivityNotFoundException is printed and nothing else happens.
								ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
								intent.putExtra("Kdescription","123456");
								intent.setComponent(comp);
								intent.setAction(Intent.ACTION_SEND_MULTIPLE);
								intent.setType("image/*");
								ArrayList<Uri> imageList = new ArrayList<Uri>();
								for (File file :files) {
									imageList.add(Uri.fromFile(file));
								}
								intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,imageList);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						}, 1000);
					}
				}
			});
		}
	}
	/**
	 * Writes the bitmap as nine_test_<position>.jpg, replacing any earlier file at that position.
	 * Returns null when external storage is not mounted or the file cannot be opened.
	 */
	public File saveBitmap(Bitmap mBitmap,int position) {
		File file = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String filePath = Environment.getExternalStorageDirectory() + "/kaoderweimingpian/";
			File fileDir = new File(filePath);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			
			file = new File(filePath, "nine_test_" + position + ".jpg");
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				// Screens narrower than 1080 px use quality 96 and wider ones 90; a 720 px screen,
				// for example, saves at 96.
				if (getScreenWidth() < 1080){
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 96, out);
				}else{
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Returning null here keeps the path out of the shared list; out is still null, so
				// the close block below is skipped.
				file = null;
			}
			if (out != null) {
				// If flush or close fails, close is tried once more and any error from that retry
				// is ignored.
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						out.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return file;
	}
	/**
	 * Each platform button shares the given fields to its platform and closes the dialog; the
	 * title view only closes it.
	 */
	public void showShareDialog(final String title, final String desc,final String image,final String url) {
		shareDialog = new ShareCardDialog(this, new ShareCardDialog.ClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_title:
					shareDialog.dismiss();
					break;
				case R.id.weixin:
					doShare(SHARE_MEDIA.WEIXIN,title, desc,image,url);
						shareDialog.dismiss();
					break;
				case R.id.pengyouquan:
					doShare(SHARE_MEDIA.WEIXIN_CIRCLE,title, desc,image,url);
						shareDialog.dismiss();
					break;
				case R.id.qq:
					doShare(SHARE_MEDIA.QQ,title, desc,image,url);
						shareDialog.dismiss();
					break;
				case R.id.sina:
					doShare(SHARE_MEDIA.SINA,title, desc,image,url);
						shareDialog.dismiss();
					break;
				case R.id.qqkongjian:
					doShare(SHARE_MEDIA.QZONE,title, desc,image,url);
						shareDialog.dismiss();
					break;

				}
			};
		}, "advertisement");
		shareDialog.show();
	}

	/**
	 * Blank arguments fall back to page data. A null or empty url uses the loaded address, and a
	 * blank title uses the WebView's current title.
	 */
	private void doShare(SHARE_MEDIA type, String title, String desc, String image, String url) {
		String newUrl = "";
		if (url == null || url.equals("") ) {
			newUrl = this.url;
		} else {
			newUrl = url;
		}
		ShareAction shareAction = new ShareAction(this);
		UMWeb web = new UMWeb(newUrl);
		if (image == null || image.trim().equals("")) {
			// With no image given, the middle collected image is used as the thumbnail; five
			// collected images pick index 2. With none collected, the launcher icon is used.
			if (imageUrls.size() > 0) {
				web.setThumb(new UMImage(this, imageUrls.get(imageUrls.size() /2) ));
			}else{
				web.setThumb(new UMImage(this, R.drawable.ic_launcher_icon));
			}
		} else {
			web.setThumb(new UMImage(this, image));
		}

		if (title != null &&!title.trim().equals("")) {
			web.setTitle(title);
		}else{
			web.setTitle(webView.getTitle());
		}
		if (desc != null && !desc.trim().equals("")) {
			web.setDescription(desc);
		} else {
			// A blank description becomes two spaces instead of being left unset.
			web.setDescription("  ");
		}
		// The share callbacks are empty, so the result, an error or a cancellation is not reported
		// back.
		shareAction.setPlatform(type).setCallback(new UMShareListener() {

					@Override
					public void onStart(SHARE_MEDIA share_media) {

					}

					@Override
					public void onResult(SHARE_MEDIA share_media) {

					}

					@Override
					public void onError(SHARE_MEDIA share_media, Throwable throwable) {

					}

					@Override
					public void onCancel(SHARE_MEDIA share_media) {

					}
				}).withMedia(web).share();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed and the field set to null, so the null checks in onResume,
		// onPause and onPageFinished skip it afterwards. Any exception here is swallowed.
		try {
			if (webView != null) {
				webView.removeAllViews();
				webView.removeAllViews();
				webView.destroy();
				webView = null;
				setContentView(R.layout.view_null);
			}
		} catch (Exception e) {
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	/**
	 * 初始化WebView
	 */
	@SuppressLint("NewApi")
	private void initWebView() {
		// When the extra is missing or empty, loadPage loads nothing and the progress spinner
		// stays hidden.
		url = intent.getStringExtra("url");

		webView = (WebView) findViewById(R.id.webView);
		progressBar = (CircleProgressBar) findViewById(R.id.loadingImageView);
		progressBar.setColorSchemeResources(R.color.newblue, R.color.newred);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// On API levels below 17 the built-in "searchBoxJavaBridge_" interface is removed.
		// Exceptions and Errors are both caught, so a failure here does not stop setup.
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webView.removeJavascriptInterface("searchBoxJavaBridge_");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		// setDisplayZoomControls is called only on API 11 and later.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			settings.setDisplayZoomControls(false);
		}
		settings.setSupportZoom(false);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
			// Images stay blocked so the page text loads first; onPageFinished lifts the block.
			settings.setBlockNetworkImage(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				progressBar.stop();
				//页面加载完成后再加载图片
				if (webView != null && view.getSettings().getBlockNetworkImage()) {
					view.getSettings().setBlockNetworkImage(false);
				}
				// Runs after every finished load, so the image list always reflects the most
				// recent page.
				collectImageUrls();
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				progressBar.setVisibility(View.GONE);
				progressBar.stop();
			}
		});
		webView.setWebChromeClient(new InjectedChromeClient("native", HostJsScope.class));
		//在js中调用本地java方法
		webView.addJavascriptInterface(new ImageJsBridge(this), "imagelistner");
		loadPage();
	}
	public void setShareInfo(String shareTitle, String shareDesc,String shareImage, String shareUrl) {
		if (shareUrl.contains("kaoder.com")||shareUrl.contains("kaodianer.com")||shareUrl.contains("kejianniu.com")||shareUrl.contains("kaoder.cn")||shareUrl.contains("kaodianer.net")) {
			this.shareTitle = shareTitle;
			this.shareDesc = shareDesc;
			this.shareImage = shareImage;
			this.shareUrl = shareUrl;
		}
	}

	/**
	 * 遍历得到的集合，将其中重复的图片url删除。
	 */
	private ArrayList<String> distinctImageUrls() {
		// Keeps the first copy of each address in its original order: [a, b, a, c] gives [a, b,
		// c].
		ArrayList<String> list = new ArrayList<String>();


		Set<String> set = new HashSet<String>();
		// Bridge calls add to imageUrls from another thread, and iterating a synchronized list
		// requires holding its lock.
		synchronized (imageUrls) {
			for (String imgUrl : imageUrls) {
				if (set.add(imgUrl)) {
					list.add(imgUrl);
				}
			}
		}
		return list;
	}

	/**
	 * 收集页面中的图片地址，并为图片设置点击事件。
	 */
	private void collectImageUrls() {
		// The list is cleared before the script runs, so the new page's addresses replace the old
		// ones.
		imageUrls.clear();
		// 利用JavaScript收集imageUrl
		webView.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); "
				+ "var clicksrc = '';"
				+ "for(var i=0;i<objs.length;i++){"

				+ "if(objs[i].attributes['orgsrc']){clicksrc = objs[i].attributes['orgsrc'].nodeValue}else{clicksrc = objs[i].src;}"
				+"window.imagelistner.readImageUrl(clicksrc); "
				+ "objs[i].onclick=function(){"
				

				+ "if(this.attributes['orgsrc']){" + " window.imagelistner.openImage(this.attributes['orgsrc'].nodeValue); "
				+ "}else{ window.imagelistner.openImage(this.src); }"

				+"  }"
				+"  }"
				+ "})()");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
			try {
				webView.getClass().getMethod("onPause").invoke(webView,(Object[])null);
			} catch(Exception e) {
				System.out.println("文章详情播放视频Exception："+e.getMessage());
			}
		}
	}

	/**
	 * 加载url，缺少协议时补上http://
	 */
	private void loadPage() {
		if (url != null && !"".equals(url)) {
			if (!url.startsWith("http")) {
				url = "http://" + url;
				webView.loadUrl(url);
			} else {
				webView.loadUrl(url);
			}
			progressBar.setVisibility(View.VISIBLE);
			progressBar.start();

		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through the WebView's history first and falls through to the default
		// behaviour only when there is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class ImageJsBridge {  //定义JS需要调用的方法
		private Context context;
		public ImageJsBridge(Context context){
			this.context = context;
		}
		@JavascriptInterface  //申明被JS调用的方法
		public void readImageUrl(String imageUrl){
			// Called once per img by the injected script, so the same address can be added more
			// than once.
			imageUrls.add(imageUrl);
		}
		@JavascriptInterface
		public void openImage(String imageUrl){
			ArrayList<String> list = distinctImageUrls();

			// Stays 0 if the clicked address is not in the list. Otherwise it becomes the
			// address's position in the deduplicated list: in [a, b, c], a click on b gives 1.
			int click = 0;// 点击的是第几张

			for (String str : list) {// str是集合元素
				click = str.equals(imageUrl) ? list.indexOf(imageUrl) : click;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// ShowWebImage receives the deduplicated list under "list_image" and the starting
			// position under "index", both inside a Bundle under "bundle".
			bundle.putStringArrayList("list_image", list);
			bundle.putInt("index", click);
			intent.putExtra("bundle", bundle);
			intent.setClass(context, ShowWebImage.class);
			context.startActivity(intent);
		}
	}

}
