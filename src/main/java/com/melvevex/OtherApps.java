/*
 * Fetches a remote JSON list of promoted apps on a background thread, filters it against this
 * device, and shows the result in a dialog list. load() decides whether to fetch at all, using
 * call counts and a show interval kept in Sets, then starts the load runnable. The runnable
 * rebuilds the shared apps list and posts showApps through the handler. ListCustomAdapter reads
 * that same list to draw the rows and to route clicks by position. showForce sets isForce for
 * good, which skips both the throttling and the delays.
 */
package com.melvevex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Flavors;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.utils.Huawei;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OtherApps {

	private Runnable load = new Runnable() {
		public void run() {

			// An automatic run waits 4.5 s on the worker thread before fetching, while a forced
			// run fetches at once.
			if(!isForce)
				Utils.sleep(4500);

			try {
				String url = "https://apps-config.example/apps.json";
				String resp = NetUtils.getRequest(url);
				if(mActivity.isFinishing())
					return;
				JSONObject json = new JSONObject(resp);

				// The interval is saved here and read by the next automatic load(). With a default
				// of 25 days, that gate is 600 hours.
				Sets.set("apps.freq", json.optInt("show_freq_days", 25));
				boolean isRu = CommonUtils.isRuLang();
				// getString throws when the key is missing, so the outer catch drops the whole
				// load. Items fall back to the non-English field when title_en or text_en is
				// absent.
				final String dialogTitle = json.getString(isRu?"dialog_title":"dialog_title_en");
				final String dialogText = json.getString(isRu?"dialog_text":"dialog_text_en");

				int version = json.getInt("version");

				if(Sets.getInteger("apps.version", 0) == version) //already loaded current version
					return;

				JSONArray arr = json.optJSONArray("items");
				if(arr == null)
					return;

				boolean isHuawei = Huawei.isHuaweiRelease();
				apps.clear();

				for (int i = 0; i < arr.length(); i++) {
					AdApp app = new AdApp();
					JSONObject obj = arr.getJSONObject(i);
					if (isHuawei && !obj.optBoolean("huawei_support", false))
                        continue;
					// An item that is not marked visible is kept only when its visible_for array
					// contains "vkstickers".
					if(!obj.optBoolean("visible", false)) {//visible_for

							boolean isVIsible = false;
							if(obj.has("visible_for")){
								JSONArray ar = obj.getJSONArray("visible_for");
                                for (int j = 0; j < ar.length(); j++) {
									if(ar.getString(j).equals("vkstickers")) {
                                        isVIsible = true;
                                        break;
                                    }
								}
							}
						if(!isVIsible)
                            continue;
					}

					app.title = isRu || !obj.has("title_en") ? obj.getString("title") : obj.getString("title_en");
					app.text  = isRu || !obj.has("text_en") ? obj.getString("text") : obj.getString("text_en");
					app.image = obj.getString("image");
					app.url   = obj.getString("url");
					app.bundle= obj.getString("bundle");
					if(app.bundle.equals("com.melvevex.stickersvk"))
						continue;

					// When requared is present, at least one of the listed packages must be
					// installed, or the item is skipped.
					if(obj.has("requared")){
						JSONArray ar = obj.getJSONArray("requared");
						boolean isVIsible = false;
						for (int j = 0; j < ar.length(); j++) {
							if(isAppInstalled(mActivity, ar.getString(j))){
								isVIsible = true;
								break;
							}
						}
						if(!isVIsible)
                            continue;
					}

					// Apps that are already installed are hidden, except in a forced run, which
					// lists every item that passed the filters.
					if(!isAppInstalled(mActivity, app.bundle) || isForce)
                        apps.add(app);
				}

				// The video entry is added only for the appodeal ad type. The interstitial entry
				// is added for any non-empty ad type. Neither is added on Huawei releases.
				if(Sets.getBoolean("db_enabled", true)) {
					//Video ad
					if (!isHuawei && AdHelper.type().equals("appodeal")) {
						AdApp ad = new AdApp();
						ad.title = "Посмотреть видео";
						ad.text = "Рекомендуем!";
						ad.image = "https://i6.imageban.ru/out/2017/03/25/7924808a92e21d59dd78238866d726da.png";
						ad.url = "video";
						ad.bundle = "video";
						apps.add(ad);
					}

					//Interstitial ad
					if (!isHuawei && !AdHelper.type().equals("")) {
						AdApp ad = new AdApp();
						ad.title = "Посмотреть ещё";
						ad.text = "Посмотреть рекомендуемые приложения";
						ad.image = "https://i3.imageban.ru/out/2017/03/24/5d567f591043c9d7dbe128d0af023f04.png";
						ad.url = "interstitial";
						ad.bundle = "interstitial";
						apps.add(ad);
					}
				}

				// The list is cleared before each load, so repeated loads on one instance replace
				// the entries already there.
				if(apps.size() > 0)
					handler.postDelayed(() -> showApps(dialogTitle, dialogText), isForce?0:1500);
				else if(isForce)
                    new MyToast(mActivity).showOnUiThread("Список пуст", false);

			}catch (Exception e){
				// Any JSON, network or parse failure ends up here. Only a forced run tells the
				// user.
				e.printStackTrace();
				if(isForce)
					MyToast.toast(mActivity, "Load promotional apps error");
			}

		}
	};


	ArrayList<AdApp> apps = new ArrayList<AdApp>();
	private Activity mActivity;
    private boolean isForce = false;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the instance.
     * showApps must run there to build views.
     */
    Handler handler;

	public OtherApps(Activity act){
		mActivity = act;
        handler = new Handler();
	}

	/**
	 * isForce is never reset, so every later load() on this instance also skips the throttling.
	 */
	public void showForce(){
		isForce = true;
        Analytics.sendReport("OtherApps", "Force");
		new MyToast(mActivity).show(R.string.toast_loading_otherapps_list, false);
		load();

		if(AdHelper.type().equals("appodeal"))
			AdHelper.initializeVideo(mActivity);
	}

	public void load(){

		//при случайном запуске
		if(!isForce) {

			if(!Sets.getBoolean("db_enabled", true))
				return;

			//показ не раньше третьего вызова
			int sessionCallCount = Sets.getInteger("apps.callcount", 0);
			// The count is stored only while it is below 5, so it settles at 4. Trace: calls 1 and
			// 2 return, calls 3 and 4 go on to the time check, and from then on the computed value
			// is 5 and the step is skipped.
			sessionCallCount++;
			if(sessionCallCount < 5) {
				Sets.set("apps.callcount", sessionCallCount);
				if (sessionCallCount < 3)
					return;
			}

			int freq = Sets.getInteger("apps.freq", 25);
			// With no stored timestamp, lastShow is 0, so diff is huge and the first eligible call
			// passes.
			long lastShow = Sets.getLong("apps.ts", 0);
			long diff = System.currentTimeMillis() - lastShow;
			int diff_hours = (int) (((diff / 1000) / 60) / 60);
			if (diff_hours < freq * 24)
				return;
		}

		// The timestamp is stored before the fetch, so a failed or empty load still starts a new
		// waiting period.
		Sets.set("apps.ts", System.currentTimeMillis());
		new Thread(load).start();
	}

	private void showApps(String dialogTitle, String dialogText){
		if(mActivity.isFinishing())
			return;
		// isDestroyed exists only from API 17, so older versions rely on the isFinishing check
		// alone.
		if(Build.VERSION.SDK_INT >= 17 && mActivity.isDestroyed())
			return;

		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setTitle(dialogTitle);
		dialog.setMessage(dialogText);
		LinearLayout ll = new LinearLayout(mActivity);
		ll.setOrientation(LinearLayout.VERTICAL);
		dialog.setView(ll);
		final AlertDialog alert = dialog.show();
		
		int px_padd = UIUtils.getPixelsFromDp(8);
		ll.setPadding(px_padd, 0, px_padd, 0);
		ListView lv = new ListView(mActivity);
		lv.setPadding(0, 0, 0, px_padd);
		ListCustomAdapter adapter = new ListCustomAdapter(mActivity);
		lv.setAdapter(adapter);
		ll.addView(lv);

		// Positions map straight into apps, because the adapter draws that list. The ad entries
		// are recognised by their url markers rather than by bundle.
		lv.setOnItemClickListener((parent, view, position, id) -> {
			final AdApp app = apps.get(position);
			final String url = app.url;
			if(url.equals("video"))
				AdHelper.showAdVideo(mActivity);
			else if(url.equals("interstitial")) {
				AdHelper.showInterstitial(mActivity);
				alert.dismiss();
			}else {
				// AppGallery is tried first on Huawei unless the bundle is "none". If it fails to
				// open, the URL is opened instead.
				if(Huawei.isHuaweiRelease() && !app.bundle.equals("none") && Huawei.openAppInAppGallery(mActivity, app.bundle))
					return;
				Utils.openUrl(url, mActivity);
			}
		});
	}

	/**
	 * Проверить, установлено ли приложение с указанным именем пакета
	 * @param context - контекст
	 * @param bundle /com.example.xyzapp/
	 * @return /boolean/
	 */
	private static boolean isAppInstalled(Context context, String bundle) {
		try {
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// and that exception becomes false.
			context.getPackageManager().getApplicationInfo(bundle, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	


	private class ListCustomAdapter extends ArrayAdapter<AdApp>{

		private final LayoutInflater inflater;
		private ImageCache imageCache;

		public ListCustomAdapter(Context context) {
			// No items are passed to the superclass. getCount and getView read the outer apps list
			// instead, so the superclass's own storage stays empty.
			super(mActivity, R.layout.item_apps_list);
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The image cache is given this adapter so that it can refresh rows once images finish
			// loading.
			imageCache = new ImageCache(context).withAdapterToRefresh(this);
			
		}
		
		@Override
		public int getCount() {
			return apps.size();
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(convertView == null) {
				v = inflater.inflate(R.layout.item_apps_list, parent, false);

				// The badge is hidden only when a row is first inflated. Recycled rows keep the
				// state they had when they were created.
				if(!Flavors.isAppstoreVersion())
					v.findViewById(R.id.adBadge).setVisibility(View.GONE);
			}
			
			TextView title = (TextView) v.findViewById(com.vk.sdk.R.id.title);
			TextView text = (TextView) v.findViewById(com.vk.sdk.R.id.text);
			ImageView im = (ImageView) v.findViewById(com.vk.sdk.R.id.image);
			
			AdApp ad = apps.get(position);
			title.setText(ad.title);
			text.setText(ad.text);
			// Shows a cached image or starts loading it.
			imageCache.setImageOrLoad(im, ad.image, 0);
			
			return v;
		}

	}
	
	private class AdApp{
		public String title;
		public String text;
		public String image;
		public String url;
		public String bundle;
	}

}
