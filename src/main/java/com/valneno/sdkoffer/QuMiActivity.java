/*
 * Shows a full-screen WebView holding either an offer wall or a page passed in the launching
 * intent, and picks the mode from the intent's extras. In wall mode it builds a title bar with
 * close and refresh buttons above a white area that holds a loading panel and the hidden WebView.
 * It fills the WebView from HTML cached in preferences for up to ten minutes, from QuMiConnect, or
 * from a background load task. The WebView, context, layouts and loading text sit in static fields
 * so static showWall and helper classes can reach the latest instance, so onCreate must run first.
 * In wall mode an install receiver launches each newly added app, and the back key moves through
 * the stage values.
 */
package com.valneno.sdkoffer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renriria.download.AppUtils;
import com.renriria.download.PrefStore;

import java.util.Timer;

/**
 * 通过此activity加载服务器提供的广告页面
 */
@SuppressLint("SetJavaScriptEnabled")
public class QuMiActivity extends Activity {

	/**
	 * Static so showWall and the helper classes can reach it; each onCreate replaces it, so it
	 * always points at the most recently created instance's view.
	 */
	public static WebView webView = null;
	/**
	 * 广告页面路径
	 */
	static String pageUrl = null;

	ProgressBar pageProgressBar;
	TextView pageProgressText;
	/*
	 * 阶段性变量 stage=0 //第一次加载时的状态，如果是进行前台覆盖加载，则为1 stage=1 //前台加载完成时状态 stage=2
	 * //点击广告条之后跳转到下载或者其他页面之后赠送积分执行前的状态 stage=3 //积分赠送之后（此处可以不关注此状态）
	 */
	int stage = 0;

	/**
	 * Created and registered only in wall mode, which is why onDestroy checks it for null before
	 * unregistering.
	 */
	private PackageReceiverTest myReceiver;
	public static int todop = -1;

	/**
	 * In wall mode this is replaced by the URL_PARAMS extra and appended as the query of the wall
	 * URL.
	 */
	private String urlParams = "";
	final String TAPJOY_OFFERS = "QMOffers";
	/**
	 * includeMode and wallMode are set as opposites whenever extras exist; with no extras they
	 * keep these defaults, which means wall mode.
	 */
	boolean includeMode = false;
	final String LUYI = "luyiqmofferswebview";

	Handler mh = new Handler();
	Handler hd = new Handler();
	Timer t2;
	public static Context mcc;
	Timer t3;

	boolean wallMode = true;
	static TextView loadingText;
	
	public static Handler updatestate = new QuMiUiHandler();
	public static String fspath;
	public static String mURLParams;
	public static QuMiNotifier qumiNotifier;

	/**
	 * Returns the last activity that ran onCreate, or null if none has run yet.
	 */
	public static Context getMcc() {
		return mcc;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// An includeUrl string selects the include page; without it the wall URL is built from
		// URL_PARAMS.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			if (bundle.getString("includeUrl") != null) {
				includeMode = true;
				pageUrl = bundle.getString("includeUrl");
				wallMode = false;
			} else {
				includeMode = false;
				wallMode = true;

				urlParams = bundle.getString("URL_PARAMS");
				// For example, URL_PARAMS "a=1&b=2" yields the fixed wall endpoint followed by
				// "?a=1&b=2"; a missing extra is concatenated as the text "null".
				pageUrl = "http://exp.offerwall.example/api/sdk/wallboard/indexNew?" + urlParams;
			}
		}

		// Only spaces are escaped, so "a b" loads as "a%20b"; every other character passes through
		// unchanged.
		pageUrl = pageUrl.replaceAll(" ", "%20");
		Bota.init();

		super.onCreate(savedInstanceState);

		layout = new LinearLayout(this);
		mcc = this;
		// 创建动画，角度值什么的根据自己就要设定好
		animation_rotate = new RotateAnimation(0, 360 * 60, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
		        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// 60 full turns (21600 degrees) over 15000 ms is about four turns a second, played once.
		animation_rotate.setRepeatCount(0);// 动画的重复次数
		animation_rotate.setDuration(15000);// 设置动画持续时间

		aninext = new RotateAnimation(0, -360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
		        0.5f);
		aninext.setRepeatCount(0);// 动画的重复次数
		// One reverse turn in half a second, played once.
		aninext.setDuration(500);// 设置动画持续时间

		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Built in both modes but registered only in wall mode; install broadcasts carry a
		// package: URI, so the filter needs this scheme to match them.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");

		// 文件存放路径
		fspath = AppUtils.getSaveDir(this);
		// Copied into statics so other classes can read them without a reference to this activity.
		mURLParams = Bota.getUrlParams();
		qumiNotifier = QmOs.notifier;

		webView = new WebView(this);

		// Set in both modes; only the chrome client differs between modes.
		webView.setWebViewClient(new QuMiWebViewClient(this));

		webView.setWebChromeClient(new WebChromeClient());
		// Window features have to be requested before setContentView, so this must stay ahead of
		// every content call below.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		if (wallMode) {

			// Replaces the plain chrome client set above with one that is given this activity, so
			// load progress can be reported back to it.
			webView.setWebChromeClient(new ProgressWebChromeClient(QuMiActivity.this, this));
		}

		webView.setVerticalScrollBarEnabled(false);

		// Network images are blocked for pages this WebView loads.
		webView.getSettings().setBlockNetworkImage(true);
		webView.getSettings().setRenderPriority(RenderPriority.HIGH);

		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setCacheMode(WebSettings.LOAD_NORMAL);

		if (wallMode) {

			myReceiver = new PackageReceiverTest(this);
			this.registerReceiver(myReceiver, filter);

			// Page scripts reach a WallboardBridge object under the name "wallboard"; this works
			// only because JavaScript was enabled above.
			webView.addJavascriptInterface(new WallboardBridge(), "wallboard");

			mlayout = new LinearLayout(this);

			mlayout.setOrientation(LinearLayout.VERTICAL);

			mtitle_layout = new RelativeLayout(this);
			mweb_layout = new RelativeLayout(this);

			WindowManager mWM = (WindowManager) getSystemService(WINDOW_SERVICE);
			// Title bar height follows the exact pixel width: 320 gives 48, 240 gives 32, 720
			// gives 100, 1080 gives 150, and any other width, such as 480 or 1440, gives 75.
			int width = mWM.getDefaultDisplay().getWidth();
			mtitle_layout.setGravity(Gravity.CENTER_VERTICAL);
			mtitle_layout.setPadding(0, 2, 0, 0);

			if (width == 320) {
				mtitle_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 48));
			} else if (width == 240) {
				mtitle_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 32));
			} else if (width == 720) {
				mtitle_layout
				        .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 100));
			} else if (width == 1080) {
				mtitle_layout
				        .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 150));
			} else {
				mtitle_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 75));
			}
			int background_color = Color.parseColor("#00a8ff");
			mtitle_layout.setBackgroundColor(background_color);

			ImageView mViewClose = new ImageView(this);

			BitmapDrawable closeBD;

			closeBD = new BitmapDrawable(getResources(), ImageAssets.getAsset(this, "q_of_return.png"));

			// setBackground exists only from API 16, so older devices use the deprecated
			// setBackgroundDrawable; the same split recurs for the refresh button and logo.
			if (android.os.Build.VERSION.SDK_INT < 16) {
				mViewClose.setBackgroundDrawable(closeBD);
			} else {
				mViewClose.setBackground(closeBD);
			}

			mViewClose.setOnClickListener(new CloseClickListener(this));

			mViewRefresh = new ImageView(this);
			BitmapDrawable refreshBD;
			refreshBD = new BitmapDrawable(getResources(), ImageAssets.getAsset(this, "q_of_refresh.png"));
			if (android.os.Build.VERSION.SDK_INT < 16) {
				mViewRefresh.setBackgroundDrawable(refreshBD);
			} else {
				mViewRefresh.setBackground(refreshBD);
			}
			mViewRefresh.setOnClickListener(new RefreshClickListener(this));

			// 中间的标题
			TextView midText = new TextView(this);
			midText.setText("免费获取积分");
			midText.setTextSize(18);
			midText.setTextColor(Color.WHITE);
			midText.setGravity(Gravity.CENTER);

			RelativeLayout.LayoutParams midTextParams = new RelativeLayout.LayoutParams(
			        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			midTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			RelativeLayout.LayoutParams mViewCloseLP;
			RelativeLayout.LayoutParams refreshLP;

			// Button sizes also follow exact width. For 720 the later assignments win, so close is
			// 45x50 and refresh is 56x50.
			if (width == 320) {
				mViewCloseLP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT);

				refreshLP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT);
			} else if (width == 240) {
				mViewCloseLP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT);

				refreshLP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT);
			} else if (width == 720) {
				mViewCloseLP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT);
				refreshLP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT);

				mViewCloseLP = new RelativeLayout.LayoutParams(45, 50);
				refreshLP = new RelativeLayout.LayoutParams(56, 50);

			} else if (width == 1080) {
				mViewCloseLP = new RelativeLayout.LayoutParams(68, 74);
				refreshLP = new RelativeLayout.LayoutParams(84, 74);
			} else if (width == 480) {
				mViewCloseLP = new RelativeLayout.LayoutParams(34, 37);
				refreshLP = new RelativeLayout.LayoutParams(42, 37);
			} else {
				// Widths that are not listed fall back by size: above 1080 (for example 1440) they
				// take the 1080 sizes, and below it (for example 540) they get 34x38 and 42x38.
				if(width > 1080){
					mViewCloseLP = new RelativeLayout.LayoutParams(68, 74);
					refreshLP = new RelativeLayout.LayoutParams(84, 74);
				}else{
					mViewCloseLP = new RelativeLayout.LayoutParams(34, 38);
					refreshLP = new RelativeLayout.LayoutParams(42, 38);
				}

			}
			mViewCloseLP.addRule(RelativeLayout.CENTER_VERTICAL);
			mViewCloseLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			// 标题右侧的刷新按钮

			refreshLP.addRule(RelativeLayout.CENTER_VERTICAL);
			refreshLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// The 30-pixel margins keep both buttons off the screen edges.
			mViewCloseLP.leftMargin = 30;
			refreshLP.rightMargin = 30;

			// 加到标题上
			mtitle_layout.addView(midText, midTextParams);
			mtitle_layout.addView(mViewClose, mViewCloseLP);
			mtitle_layout.addView(mViewRefresh, refreshLP);
			// 标题加载完成

			mweb_layout.setGravity(Gravity.CENTER_HORIZONTAL);
			mweb_layout.setPadding(0, 0, 0, 0);
			mweb_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			        LinearLayout.LayoutParams.FILL_PARENT));
			mweb_layout.setBackgroundColor(Color.WHITE);

			// 生成加载提示界面
			tishilayout = new RelativeLayout(this);
			tishilayout.setBackgroundColor(Color.WHITE);
			tishilayout.setGravity(Gravity.CENTER);

			RelativeLayout.LayoutParams tishilayoutlp;
			tishilayoutlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			        LinearLayout.LayoutParams.FILL_PARENT);

			// 初始加载旋转条
			LinearLayout progresslayout = new LinearLayout(this);
			progresslayout.setOrientation(LinearLayout.VERTICAL);
			progresslayout.setGravity(Gravity.CENTER);

			loadingProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
			RelativeLayout.LayoutParams loadingProgressParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT);
			loadingProgressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingProgressBar.setLayoutParams(loadingProgressParams);

			// The page progress bar and its text start invisible. They are added after the
			// WebView, so they draw above it when shown.
			pageProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
			pageProgressBar.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams pageProgressParams = new RelativeLayout.LayoutParams(
			        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			pageProgressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			pageProgressBar.setLayoutParams(pageProgressParams);

			pageProgressText = new TextView(this);
			pageProgressText.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams pageProgressTextParams = new RelativeLayout.LayoutParams(
			        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			pageProgressTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			pageProgressText.setGravity(Gravity.CENTER);
			pageProgressText.setLayoutParams(pageProgressTextParams);

			// 初始加载logo
			ImageView logoImageView = new ImageView(this);

			BitmapDrawable logoImage;
			logoImage = new BitmapDrawable(getResources(), ImageAssets.getAsset(this, "dglogo1.png"));

			if (android.os.Build.VERSION.SDK_INT < 16) {
				logoImageView.setBackgroundDrawable(logoImage);
			} else {
				logoImageView.setBackground(logoImage);
			}

			LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT);
			logoImageView.setLayoutParams(logoParams);

			// 加载提示文字
			LinearLayout loadingLayout = new LinearLayout(this);
			loadingLayout.setGravity(Gravity.CENTER);
			loadingText = new TextView(this);
			loadingText.setText("\n加载中,请稍后...");
			loadingText.setTextSize(18);
			loadingText.setTextColor(Color.BLACK);

			loadingLayout.addView(loadingText);

			LinearLayout.LayoutParams loadingLayoutParams = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			progresslayout.addView(loadingLayout, loadingLayoutParams);

			tishilayout.addView(progresslayout);

			mweb_layout.addView(tishilayout, tishilayoutlp);

			// The WebView starts invisible behind the loading panel; showWall makes it visible and
			// hides the panel once a body is available.
			webView.setVisibility(View.INVISIBLE);
			mweb_layout.addView(webView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			mweb_layout.addView(pageProgressBar);
			mweb_layout.addView(pageProgressText);
			// Starts at 50% while the text is still invisible.
			pageProgressText.setText("50%");

			mlayout.addView(mtitle_layout);
			mlayout.addView(mweb_layout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			setContentView(mlayout);

			String body = null;
			// 读取设定的value
			PrefStore ps = new PrefStore(this, "qmjfqsavetime");
			body = ps.getString("jftexts");
			long savedTime = ps.getLong("jftextstime");

			// A cached body is reused only when it is non-empty and was saved less than 600000 ms
			// (ten minutes) ago. For example, a body saved nine minutes ago is reused and mirrored
			// into QuMiConnect.wallBody, while one saved eleven minutes ago is fetched again
			// through getWallBody.
			if (body == null || body.equalsIgnoreCase("") || ((System.currentTimeMillis() - savedTime) > (1000 * 60 * 10))) {
				body = QuMiConnect.getWallBody();
			} else {
				QuMiConnect.wallBody = body;
			}
			if (body == null || body.equalsIgnoreCase("")) {

				// With no body, ActivityTextLoadTask runs on a background thread and stage stays
				// 0.
				Thread loadThread = new Thread(new ActivityTextLoadTask(this));
				loadThread.start();
			} else {

				webView.getSettings().setDefaultTextEncodingName("utf-8");
				// In wall mode the HTML body is loaded directly; pageUrl is not fetched on this
				// path.
				webView.loadDataWithBaseURL("", body, "text/html", "utf-8", null);

				AppUtils.onContentLoaded();

				// Stage 1 marks the wall as shown, so the next back press closes the activity.
				stage = 1;
			}

		} else {

			// Include mode loads the URL into a bare layout with no title bar, loading panel or
			// install receiver.
			webView.loadUrl(pageUrl);
			layout.addView(webView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			setContentView(layout);
		}
	}

	/**
	 * Uses the same ten-minute cache rule as onCreate. On success it also makes the WebView
	 * visible and hides the loading panel, using the statics set by the last wall-mode onCreate.
	 * Back calls it to return from stage 2.
	 */
	protected static void showWall() {

		String body = null;

		PrefStore ps = new PrefStore(mcc, "qmjfqsavetime");
		body = ps.getString("jftexts");
		long savedTime = ps.getLong("jftextstime");

		if (body == null || body.equalsIgnoreCase("") || ((System.currentTimeMillis() - savedTime) > (1000 * 60 * 10))) {
			body = QuMiConnect.getWallBody();
		} else {
			QuMiConnect.wallBody = body;

		}

		if (body == null || body.equalsIgnoreCase("")) {
			// 开启修改ui的线程
          Thread loadThread = new Thread(new ContextTextLoadTask());
          loadThread.start();
		} else {
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.setVisibility(View.VISIBLE);
			webView.loadDataWithBaseURL("", body, "text/html", "utf-8", null);
			AppUtils.onContentLoaded();

			tishilayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Always reloads on a background thread and skips the cache check in showWall.
	 */
	protected void refreshWall() {

		Thread loadThread = new Thread(new ActivityTextRefreshTask(this));
		loadThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Include mode never registers the receiver, so it may be null here.
		if (myReceiver != null) {
			this.unregisterReceiver(myReceiver);
		}
	}

	/**
	 * 回退键的处理
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back get the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (!wallMode) {
			finish();
			return true;
		}

		// Stage 1 closes the activity. Stage 2 reloads the wall and drops to 1, so a second back
		// press closes it. Stages 0 and 3 step back in the WebView history and always consume the
		// key, even when there is no history left.
		if (stage == 1) {
			finish();
			return true;
		} else if (stage == 2) {
			stage = 1;
			if (webView != null)
				showWall();
			return true;
		} else {
			if (webView != null)
				webView.goBack();
			return true;
		}
	}

	private LinearLayout layout;
	private LinearLayout mlayout;
	/**
	 * These layout statics are shared with showWall and the helper classes, and each wall-mode
	 * onCreate overwrites them.
	 */
	private static RelativeLayout mtitle_layout;
	static ImageView mViewRefresh;
	static RelativeLayout mweb_layout;
	private ProgressBar loadingProgressBar;
	static RelativeLayout tishilayout;
	static Animation animation_rotate;
	private static Animation aninext;

	/**
	 * Static nested class, so it keeps only the explicit activity reference, which it uses as the
	 * context for PrefStore.
	 */
	public static class PackageReceiverTest extends BroadcastReceiver {
		final QuMiActivity activity;

		public PackageReceiverTest(QuMiActivity a) {
			activity = a;
		}

		public void onReceive(Context context, Intent intent) {
			// 接收安装广播
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// The data string has the form "package:com.example.app"; dropping its first 8
				// characters leaves "com.example.app".
				String packageName = intent.getDataString();
				// 去掉 "package:" 前缀
				packageName = packageName.substring(8);

				// Returns null for apps with no launcher entry; then nothing is started, but the
				// install is still recorded below.
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

				if (launchIntent != null) {
					// The receiver's context is not an activity task, so starting an activity from
					// it requires NEW_TASK.
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(launchIntent);
				}
				PrefStore ps = new PrefStore(activity, "qumiads");
				// The key is "in" plus the package name, for example "incom.example.app", and the
				// value is 1.
				ps.put("in" + packageName, 1);
			}
		}
	}

}
