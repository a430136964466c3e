/*
 * Shows a VK web page in a dialog and blocks a background caller until the page signals success,
 * cancel or failure, or the user closes it. show() stores the activity and start URL, posts the
 * dialog to the UI thread, then polls in_process every 500 ms. Every way the dialog ends clears
 * that flag. The WebView client reads the redirect URL fragment and, on success, stores the access
 * token and user id before dismissing. Callers read isCancelled(), isFailed, accessToken and
 * userId on the returned instance once show() returns.
 */
package com.melvevex.stickersvk.vk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.utils.Analytics;

public class AuthConfirmDialog extends DialogFragment {
	private ProgressBar             pbLoading;
	private TextView                tvPageLoadingTitle;
	private View                    layerTitle;
	private WebView wWeb;
	private Activity mActivity;
	private String redirect_url;
	
	/**
	 * Starts true and is cleared by every exit path: cancel, dismiss, the close icon, a failed
	 * show, or a cancel or fail redirect. The wait loop in show() ends only when it turns false.
	 */
	private boolean in_process = true;
	/**
	 * Starts true, so an instance whose show() returned early still reads as cancelled. show()
	 * sets it false just before posting the dialog.
	 */
	private boolean isCancelled = true;
	private boolean isDismissed = false;
	public boolean isFailed = false;
	
	public String accessToken = "";
	public String userId = "";

	
	/**
	 * show() sleeps until the dialog ends, so it runs on a new thread here.
	 */
	public static void test(Activity ctx) {
		final AuthConfirmDialog instance = new AuthConfirmDialog();
		new Thread(() -> show(ctx, instance, "https://m.vk.com")).start();
	}

	/**
	 *
	 * @param act - activity
	 * @param verifyDialog - instance
	 * @param redirect_url - url
	 * @return instance AuthConfirmDialog, use: isCancelled()
	 */
	public static AuthConfirmDialog show(Activity act, final AuthConfirmDialog verifyDialog, String redirect_url) {
		// With no usable activity the instance comes back unchanged, still cancelled and with
		// empty token fields.
		if(act == null || act.isFinishing())
			return verifyDialog;
			
		verifyDialog.mActivity = act;
		verifyDialog.redirect_url = redirect_url;
		verifyDialog.isCancelled = false;
		
		// Must be called off the UI thread, since the loop below sleeps the caller. The cast and
		// the fragment transaction sit inside the try, so a non-AppCompatActivity or a failed show
		// ends the wait as cancelled.
		act.runOnUiThread(() -> {
				try {
					verifyDialog.show(((AppCompatActivity)act).getSupportFragmentManager(), "validation");
				}catch (Exception e) {
					verifyDialog.isCancelled = true;
					verifyDialog.in_process = false;
				}
		});
		
		while(verifyDialog == null || verifyDialog.in_process) {
			Utils.sleep(500);
		}
		
		return verifyDialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancel marks the result cancelled, while a plain dismiss below only ends the wait. That
		// is how a token grant, which dismisses, keeps isCancelled() false.
		in_process = false;
		isCancelled = true;
		isDismissed = true;
		super.onCancel(dialog);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		in_process = false;
		isDismissed = true;
		super.onDismiss(dialog);
	}
	
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
			isDismissed = true;
		super.onDestroyView();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Width is the screen width less 4 percent using integer division. A 1080 px screen gives
		// 1080/100 = 10, 10*4 = 40, so 1040 px.
		Display display = getActivity().getWindowManager().
				getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int _w = size.x;
		int w = _w - ((_w / 100) * 4);

		getDialog().getWindow().setLayout(w, WindowManager.LayoutParams.MATCH_PARENT);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_vk_browserview, null);
		getDialog().setTitle("Авторизация ВКонтакте");
		// Back press and outside touches cannot cancel, so the toolbar close icon is the user's
		// way out.
		getDialog().setCancelable(false);
		getDialog().setOnCancelListener(dialog -> isCancelled = true);
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		Toolbar mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
		mToolbar.setTitle(R.string.title_authorization_verify);
		mToolbar.setNavigationIcon(UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.ic_close_black_36dp, R.color.title_text));
		mToolbar.setNavigationOnClickListener(view -> {
			isCancelled = true;
			in_process = false;
			dismiss();
		});

		layerTitle = v.findViewById(R.id.layerTitle);
		wWeb = (WebView) v.findViewById(R.id.webView);
		pbLoading = (ProgressBar) v.findViewById(R.id.prgPageLoading);
		tvPageLoadingTitle = (TextView) v.findViewById(R.id.tvPageLoadingTitle);

		setupWebView(wWeb);
		wWeb.loadUrl(redirect_url);
	}
	
	private void setupWebView(WebView web) {
		web.setWebChromeClient(new WebChromeClient());
		final WebSettings set = web.getSettings();
		set.setJavaScriptEnabled(true);
		set.setDefaultTextEncodingName("utf-8");

		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				pbLoading.setVisibility(View.GONE);
				layerTitle.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			   onReceiveErrorCustom(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				onReceiveErrorCustom(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			}

			// Both error callbacks funnel here. The error text appears only when the failing URL
			// contains "vk.com"; other failures just hide the spinner and are logged.
			private void onReceiveErrorCustom(WebView view, int errorCode, String description, String failingUrl) {
				pbLoading.setVisibility(View.GONE);
				if(failingUrl.contains("vk.com")) {
					layerTitle.setVisibility(View.VISIBLE);
					tvPageLoadingTitle.setText("Ошибка при загрузке страницы");
				}
				MyLog.log("loadPageError: " + errorCode + " " + description + " " + failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pbLoading.setVisibility(View.VISIBLE);
				tvPageLoadingTitle.setText("загрузка страницы...ждите");
				layerTitle.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The part after the first '#' is split on '&', and each pair on its first '='
				// only. For "...#success=1&access_token=abc&user_id=42" this gives token "abc" and
				// id "42". If either is missing, the URL is still swallowed but the dialog stays
				// open.
				if(url.contains("#success=1")) {
					String[] split = url.split("#")[1].split("&");
					String token = "";
					String id = "";
					for(String param : split) {
						String[] tmp = param.split("=", 2);
						if(tmp.length > 1) {
							if(tmp[0].equals("access_token"))
								token = tmp[1];
							else if(tmp[0].equals("user_id"))
								id = tmp[1];
						}
					}

					if(!token.isEmpty() && !id.isEmpty()) {
						onTokenGranted(token, id);
					}

					return true;
				}else if (url.contains("#cancel=1") || url.contains("#fail=1")) { //отмена
					isCancelled = true;
					in_process = false;
					// Both redirects end the wait as cancelled; isFailed tells a fail from a
					// cancel.
					isFailed = url.contains("#fail=1");
					dismiss();
					return true;
				}
				return false;
			}
		});
	}

	private void onTokenGranted(String token, String userId) {
		// Fields are stored before dismiss(), whose onDismiss clears in_process, so the waiting
		// thread sees them when it wakes.
		this.accessToken = token;
		this.userId = userId;

		MyToast.toastL(mActivity, R.string.toast_auth_success);
		dismiss();

		Analytics.sendReport("Auth", "dialog verification success");
	}
	
	public boolean isCancelled() {
		return isCancelled;
	}
}
