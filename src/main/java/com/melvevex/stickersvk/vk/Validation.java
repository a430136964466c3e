/*
 * Shows a web page inside a dialog so the user can pass an account check, and reports back whether
 * the check succeeded. A worker thread calls show, which posts the dialog to the UI thread and
 * then polls shared flags until the dialog ends or five minutes pass. The page address comes from
 * the redirect_uri of the error object in the VkApi response. Dialog callbacks, the toolbar close
 * button and page navigation clear in_process, and isCancelled records how the dialog ended.
 */
package com.melvevex.stickersvk.vk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;

public class Validation extends DialogFragment {
    private ProgressBar pbLoading;
    private VkApi vk;
    /**
     * in_process stays true until some path closes the dialog. isCancelled starts true, and show
     * sets it to false, so an instance that show never set up reads as cancelled.
     */
    private boolean in_process = true, isCancelled = true, isDismissed=false;
    View layerTitle;
    private TextView tvPageLoadingTitle;

    // Открывает окно, ждет его закрытия и возвращает его
    public static Validation show(final Activity act, final VkApi vk) {
        // A one-element array lets the UI-thread lambda hand the new instance back to the waiting
        // thread.
        final Validation[] mVal = {null};
        // Returns null when there is no usable activity, so callers must check for null before
        // calling isCancelled.
        if (act == null || act.isFinishing()) return mVal[0];

        act.runOnUiThread(() -> {
            Validation val = new Validation();
            val.setRetainInstance(true);
            val.vk = vk;
            val.isCancelled = false;
            mVal[0] = val;
            // If the fragment cannot be shown, clearing in_process lets the wait loop below end at
            // once, with the result marked cancelled.
            try {val.show(((AppCompatActivity) act).getSupportFragmentManager(), "validation");}
            catch (Exception ignored) {val.isCancelled = true;val.in_process = false;}
        });

        long start = System.currentTimeMillis();
        // Blocks the calling thread in half-second sleeps, so this must not run on the UI thread.
        // It keeps waiting while the lambda has not run yet.
        while (mVal[0] == null || mVal[0].in_process) {
            Utils.sleep(500);
            Validation val = mVal[0];
            // After 300000 ms (5 × 60000), the dialog is forced closed and treated as cancelled.
            if(System.currentTimeMillis() - start > 5 * 60000) {
                if(val != null) {
                    val.isCancelled = true;
                    val.in_process = false;
                    if(!val.isDismissed && val.getDialog() != null && val.getDialog().isShowing()) {
                        CommonUtils.dismissDialog(val.getDialog());
                    }
                }
            }
        }
        return mVal[0];
    }

    @Override
    public void onCancel(DialogInterface dialog) {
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
        // Clears the stored dismiss message so a retained dialog is not dismissed when only its
        // view is torn down.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        isDismissed = true;
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        // Integer math: for a width of 1080, 1080/100 = 10, 10 × 4 = 40, which leaves 1040. The -1
        // height is MATCH_PARENT.
        width = width - (width / 100 * 4); // 96% ширины
        getDialog().getWindow().setLayout(width, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_vk_browserview, null);
        getDialog().setTitle(R.string.title_vk_validation);
        // Back and outside touches do not close the dialog, so only the toolbar button or the page
        // itself can end it.
        getDialog().setCancelable(false);
        getDialog().setOnCancelListener(dialog -> isCancelled = true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar t = view.findViewById(R.id.toolbar);
        t.setTitle(R.string.title_vk_validation);
        t.setNavigationIcon(UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.ic_close_black_36dp, R.color.title_text));
        t.setNavigationOnClickListener(v -> {
            isCancelled = true;
            in_process = false;
            dismiss();
        });

        layerTitle = view.findViewById(R.id.layerTitle);
        WebView mWebview = view.findViewById(R.id.webView);
        pbLoading = view.findViewById(R.id.prgPageLoading);
        tvPageLoadingTitle = view.findViewById(R.id.tvPageLoadingTitle);
        setupWebView(mWebview);


        try {
            // Opens the redirect_uri address from the API's error response. If the response has no
            // such field, the catch ends the wait as cancelled.
            mWebview.loadUrl(vk.getResponseAsObject().getJSONObject("error").getString("redirect_uri"));
        } catch (Exception e) {
            in_process = false;
            isCancelled = true;
            MyToast.toast(getActivity(), "Parse captcha error");
        }
    }

    private void setupWebView(WebView webView) {
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pbLoading.setVisibility(View.GONE);
                layerTitle.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Passes the newer callback's details to the older overload so both are handled in
                // one place.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                pbLoading.setVisibility(View.GONE);
                // Only failures on addresses containing "vk.com" show the error layer. Other
                // failed resources just hide the progress bar.
                if(failingUrl.contains("vk.com")) {
                    layerTitle.setVisibility(View.VISIBLE);
                    tvPageLoadingTitle.setText("Ошибка при загрузке страницы");
                    MyToast.toast(getActivity(), "Error reading captcha page");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pbLoading.setVisibility(View.VISIBLE);
                layerTitle.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // On success, only dismiss runs. onDismiss then clears in_process, and isCancelled
                // stays false.
                if (url.contains("#success=1")) {
                    dismiss();
                    return true;
                } else if (url.contains("#cancel=1")) {
                    isCancelled = true;
                    in_process = false;
                    dismiss();
                    return true;
                } else MyLog.log(url);
                // Returning false lets the WebView load every other address itself.
                return false;
            }
        });

    }

    /**
     * Read this after show returns: true means the user closed the dialog, the page cancelled,
     * setup failed or the wait timed out.
     */
    public boolean isCancelled() {
        return isCancelled;
    }

}
