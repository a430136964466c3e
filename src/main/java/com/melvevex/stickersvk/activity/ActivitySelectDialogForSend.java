/*
 * Lets the user pick a conversation or a friend in two tabs, then sends a sticker there as a VK
 * document attachment through messages.send. The item to send comes from the launching intent or
 * from saved state: a recent graffiti id, a favourite graffiti id, a shared external file, or a
 * set id plus a file name inside the stickers directory. A shared image from ACTION_SEND is turned
 * into a file path, or copied into the image cache, and storage permission is requested when
 * reading fails. A selection in either tab may be confirmed first; the code then shows a progress
 * dialog, uploads on a worker thread when needed, records the sticker in the database and sends
 * it, and on success it opens the conversation and finishes.
 */
package com.melvevex.stickersvk.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.fragments.BaseFragment;
import com.melvevex.stickersvk.fragments.FragmentDialogs;
import com.melvevex.stickersvk.fragments.FragmentFriends;
import com.melvevex.stickersvk.helpers.OpenFileHelper2;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.helpers.UploadHelper;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment.Graffiti;
import com.melvevex.stickersvk.vk.entities.VKMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class ActivitySelectDialogForSend extends ActivityExtended {

	private PagerAdapter mPagerAdapter;
	private BaseFragment mActiveFragment = null;

	private static final int ACTION_SEND_STICKER = 1;

	String stickerFile;
	String setId;
	private Uri mUri = null;
	String doc_title = null;

	/**
	 * Each id points to a graffiti that is already stored, so sending skips the upload; a nonzero
	 * graffiti_local_id wins over graffiti_added_id in every branch.
	 */
	private long
			graffiti_local_id =  0, //если это подарок с локального хранилища
			graffiti_added_id =  0; //если это добавлен в избранное

	private String mExternalFile = null; //путь к внешнему интернал шерред фаил

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys match the extras that onCreate reads, so a restored bundle goes through the
		// same branches; the sticker file name is saved under "stickerOrder".
		outState.putString("stickerOrder", stickerFile);
		outState.putString("set_id", setId);
		outState.putString("doc_title", doc_title);
		outState.putLong("graffiti_local_id", graffiti_local_id);
		outState.putLong("graffiti_added_id", graffiti_added_id);

		// The key is written only when a path is set, because onCreate uses containsKey to detect
		// the shared-file case.
		if (mExternalFile != null)
			outState.putString("share_external_file", mExternalFile);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UiHelper.applyNightModeStyle(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_dialog);
		UIUtils.setToolbarWithBackArrow(this, R.id.toolbar);

		setTitle(R.string.title_select_dialog);

		ViewPager pager = getView(R.id.pager);
		TabLayout tabLayout = getView(R.id.tabs);

		// After recreation the saved bundle replaces the intent extras. The checks form an else-if
		// chain, so the first nonzero id or present key picks the source: extras with
		// graffiti_local_id 5 ignore any stickerOrder.
		Bundle extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		if (extras.getLong("graffiti_local_id") != 0) {
			graffiti_local_id = extras.getLong("graffiti_local_id");
		} else if (extras.getLong("graffiti_added_id") != 0) {
			graffiti_added_id = extras.getLong("graffiti_added_id");
		}
		else if (extras.containsKey("share_external_file"))
		{
			mExternalFile = extras.getString("share_external_file");
		} else {
			stickerFile = extras.getString("stickerOrder");
			setId = extras.getString("set_id");
		}

		if (extras.containsKey("doc_title")) {
			doc_title = extras.getString("doc_title");
		}

		// setupWithViewPager takes the tab titles from PagerAdapter.getPageTitle.
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		pager.setAdapter(mPagerAdapter);
		tabLayout.setupWithViewPager(pager);

		Intent intent = getIntent();
		Bundle extras2 = intent.getExtras();

		// Check for Shared URIs
		String action = intent.getAction();
		// This reads the original intent on every onCreate, including after recreation, so a
		// shared stream is resolved again and replaces any restored mExternalFile.
		if (Intent.ACTION_SEND.equals(action) && extras2.containsKey(Intent.EXTRA_STREAM)) {

			Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (imageUri != null) {
				getSharedImageToSticker(imageUri);
			}
		}
	}

	/**
	 * Tries a direct path from OpenFileHelper2 first, then copies the content stream into the
	 * image cache. An unreadable path, or a "permission denied" failure, stores the URI in mUri
	 * and requests permission, and onRequestPermissionsResult calls this method again. If no path
	 * results, a not-found toast is shown and the activity finishes.
	 */
	private void getSharedImageToSticker(Uri imageUri)
	{
		mExternalFile = OpenFileHelper2.getPath(mContext, imageUri);
		// A resolved path that cannot be read is treated as a permission problem and does not fall
		// through to the stream copy.
		if (mExternalFile != null)
			if (!new File(mExternalFile).canRead()) {
				mUri = imageUri;
				requestPermission();
				return;
			}

		if (mExternalFile == null)
		{
			//если путь к файлу не получен, то пробуем еще один метод. стрим
			try {
				// The random prefix from 0 to 9998 varies the temp name, e.g.
				// "4213tmp_receive_image.img", so repeated shares seldom overwrite each other.
				File temp = new File(ImageCache.getImageCacheDir(mContext), new Random().nextInt(9999) + "tmp_receive_image.img");

				//пробуем считать его через стрим
				InputStream fileInputStream = getContentResolver().openInputStream(imageUri);

				OutputStream outStream = new FileOutputStream(temp);
				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				while ((length = fileInputStream.read(buffer)) > 0){
					outStream.write(buffer, 0, length);
				}
				fileInputStream.close();
				outStream.close();
				// Only a readable copy is used; otherwise mExternalFile stays null and the
				// not-found branch below runs.
				if (temp.canRead()) {
					//если получилость то шерим этот файл
					mExternalFile = temp.getAbsolutePath();
				}
			} catch (Exception e)
			{
				e.printStackTrace();

				// Only a permission failure leads to the permission request; other exceptions
				// reach the not-found toast.
				if (e.getMessage().toLowerCase().contains("permission denied")) {
					mUri = imageUri;
					requestPermission();
					return;
				}
			}
		}

		if (mExternalFile == null)
		{
			MyToast.toast(mContext, R.string.toast_error_file_not_found);
			finish();
		}
	}

	/**
	 * On API 23 and above, WRITE_EXTERNAL_STORAGE is requested, which also grants read access; the
	 * answer arrives in onRequestPermissionsResult. Below API 23 permissions are granted at
	 * install, so a failed read there ends the activity.
	 */
	void requestPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED
					)
			{
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						Const.ACTION_REQUEST_PERMISSION_API23);
			}
		} else {
			MyToast.toast(mContext, R.string.toast_error_file_not_found);
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array means the request was cancelled, and it is handled like a denial.
		// Without a stored URI there is nothing to retry, so the user is asked to share again.
		if (requestCode == Const.ACTION_REQUEST_PERMISSION_API23) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
				MyToast.toast(mContext, R.string.toast_error_file_not_found);
				finish();
			} else {
				if (mUri != null)
					getSharedImageToSticker(mUri);
				else {
					MyToast.toast(mContext, "Повторите отправку файла ещё раз");
					finish();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to the visible tab's fragment first. Both tabs then reload, since the
		// result may follow a login. The casts rely on index 0 being FragmentDialogs and index 1
		// FragmentFriends, as PagerAdapter.getItem creates them.
		if (mActiveFragment != null)
			mActiveFragment.onActivityResult(requestCode, resultCode, data);

		if (mPagerAdapter != null) {
			// Обновляем переписки и друзей, если была произведена авторизация

			if (mPagerAdapter.fragments[0] != null) {
				((FragmentDialogs)mPagerAdapter.fragments[0]).onLoggedIn();
			}
			if (mPagerAdapter.fragments[1] != null) {
				((FragmentFriends)mPagerAdapter.fragments[1]).onLoggedIn();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Callbacks:
	private Callback
	onUserSelect = new Callback() {
		@Override
		public void onCallback(Object obj, int status) {

			// The friends tab passes a user id String; onDialogSelect also passes a peer_id here.
			final String user_id = (String) obj;

			if (!Sets.getBoolean("setting.show_send_confirm", true)) {
				sendStickerToUser(user_id);
			} else {
				new AlertDialog.Builder(mContext)
				.setTitle(R.string.title_send_sticker)
				.setView(R.layout.dialog_with_checkbox)
				.setMessage(getString(R.string.confirm_send_sticker_to_user, VkUtils.getNameById(user_id)))
				.setNegativeButton(R.string.btnCancel, null)
				.setPositiveButton(R.string.btnSend, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Если была отмечена галочка, запоминаем выбор
						if (UIUtils.<CheckBox>getView((AlertDialog)dialog, R.id.checkBox).isChecked())
							Sets.set("setting.show_send_confirm", false);

						sendStickerToUser(user_id);
					}
				}).show();
			}
		}
	},

	onDialogSelect = new Callback() {

		@Override
		public void onCallback(Object obj, int flags) {
			final VKMessage dialog = (VKMessage) obj;
			if (!Sets.getBoolean("setting.show_send_confirm", true)) {
				sendStickerToDialog(dialog);
			} else {
				// Non-chat conversations reuse onUserSelect so the prompt shows the person's name;
				// that path sends by peer_id without the VKMessage, so the chat is opened by id.
				if (!dialog.isChat)
					onUserSelect.onCallback(dialog.peer_id, 0); // если в переписке не чат, то вызываем onUserSelect
				else
					new AlertDialog.Builder(mContext)
					.setTitle(R.string.title_send_sticker)
					.setView(R.layout.dialog_with_checkbox)
					.setNegativeButton(R.string.btnCancel, null)
					.setMessage(getString(R.string.confirm_send_sticker_to_chat, dialog.title))
					.setPositiveButton(R.string.btnSend, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog2, int which) {
							// Если была отмечена галочка, запоминаем выбор
							if (UIUtils.<CheckBox>getView((AlertDialog)dialog2, R.id.checkBox).isChecked())
								Sets.set("setting.show_send_confirm", false);

							sendStickerToDialog(dialog);
						}
					}).show();
			}

		}
	};

	//================

	private void sendStickerToUser(final String user_id) {

		// The progress dialog appears before branching; sendGraffitiTo's result callback closes
		// it.
		showLoadingDialog();

		// Stored graffiti are read on the calling thread and sent without upload; a recent one
		// first has saveRecentStickerId called with its local row id and owner.
		if (graffiti_local_id != 0) {
			Graffiti g = DBHelper.getInstance().getRecentSticker(graffiti_local_id);
			if (g == null) {
				MyToast.toastL(mContext, R.string.toast_error_file_not_found);
				finish();
			} else {
				DBHelper.getInstance().saveRecentStickerId(g.local_db_id, g.owner_id);
				sendGraffitiTo(g, user_id, null);
			}
		} else if (graffiti_added_id != 0) {
			Graffiti g = DBHelper.getInstance().getAddedGraffiti(graffiti_added_id);
			if (g == null) {
				MyToast.toastL(mContext, R.string.toast_error_file_not_found);
				finish();
			} else {
				sendGraffitiTo(g, user_id, null);
			}
		} else new Thread() {
			@Override
			public void run() {
				// Создание подарка
				final Graffiti a = createGraffitiFromSticker();

				if (a == null) {
					dismissDialog();
					return;
				}

				// Set stickers are saved under their set id and file name; external images under
				// set "custom" with key owner_id_id, e.g. "123_456". Unless
				// setting_autoadd_imagesticker is off, an external image is also added as a
				// sticker and added_stickers_changed is set.
				if (stickerFile != null)
					DBHelper.getInstance().saveStickerIdentifier(setId, stickerFile, a);
				else if (mExternalFile != null)
				{
					DBHelper.getInstance().saveStickerIdentifier("custom", a.owner_id + "_"+ a.id, a);

					if (Sets.getBoolean("setting_autoadd_imagesticker", true)) {
						DBHelper.getInstance().addExternalSticker(a);
						Sets.set("added_stickers_changed", true);
					}
				}

				sendGraffitiTo(a ,user_id, null);
			}

		}.start();
	}

	/**
	 * Holds the latest progress dialog; each showLoadingDialog call replaces the reference.
	 */
	ProgressDialog dialogLoading;

	private void dismissDialog() {
		// Posted to the UI thread because the upload worker calls it.
		onUiThread(() -> CommonUtils.dismissDialog(dialogLoading));
	}

	void showLoadingDialog() {
		// setCancelable(false) stops back presses from closing the dialog during the upload.
		assignAlertDialog(dialogLoading = new ProgressDialogBuilder(this)
				.setTitle(R.string.dialog_title_sending)
				.setMessage(R.string.text_loading_and_sending_sticker)
				.setIndeterminate(true)
				.setCancelable(false)
				.setNegativeButton(R.string.btnCancel, null)
				.show()
		);
	}

	/**
	 * Uses the same three sources as sendStickerToUser, but sends to the conversation's peer_id
	 * and passes the VKMessage so the chat can open from it.
	 */
	void sendStickerToDialog(final VKMessage dialog) {
		showLoadingDialog();

		if (graffiti_local_id != 0) {
			sendRecentG(dialog);
		} else if (graffiti_added_id != 0) {
			sendAddedGraffiti(dialog);
		} else new Thread() {
			@Override
			public void run() {
				Graffiti g = createGraffitiFromSticker();
				if (g == null) {
					finish();
				} else {

					if (stickerFile != null)
						DBHelper.getInstance().saveStickerIdentifier(setId, stickerFile, g);
					else if (mExternalFile != null) {
						DBHelper.getInstance().saveStickerIdentifier("custom", g.owner_id + "_"+ g.id, g);

						if (Sets.getBoolean("setting_autoadd_imagesticker", true)) {
							DBHelper.getInstance().addExternalSticker(g);
							Sets.set("added_stickers_changed", true);
						}
					}

					sendGraffitiTo(g, dialog.peer_id, dialog);
				}
			}
		}.start();
	}

	/**
	 * @param vkDialog используется для перехода в диалог; null, если отправка по user id
	 */
	private void sendGraffitiTo(Graffiti g, final String peer_id, final VKMessage vkDialog) {
		// Отправка подарка + переход в переписку

		String attachment = "doc"+g.owner_id+"_"+g.id;
		// The attachment has the VK form doc{owner}_{id}[_{access_key}]: owner 123, id 456 and key
		// abc give "doc123_456_abc"; the key is added only when present.
		if (g.acc_key != null)
			attachment += "_"+g.acc_key;

		// onResult closes the progress dialog. On success it opens the conversation, by peer id
		// when no VKMessage was given, logs a Share event and finishes; on failure it shows the
		// API error and the activity stays open. random_id lets VK detect duplicate sends.
		new VkApi(this).apiThreadWithUiCallback(new VKCallback() {

			@Override
			public void onResult(VkApi v) {
				CommonUtils.dismissDialog(dialogLoading);

				if (v.ok()) {
					if (vkDialog == null) // переходим в диалог по peer_id
						ActivityDialog.showDialog(peer_id, getActivity());
					else
						ActivityDialog.showDialog(vkDialog, getActivity());

					Analytics.sendReport("Share", "ExternalFile");

					finish();
				} else
					showError(v);
			}
		}, "messages.send",
		"peer_id", peer_id,
		"attachment", attachment,
		"random_id", ""+CommonUtils.getRandomId());
	}

	/**
	 * Uploads either the shared external file or setId/stickerFile under the stickers directory.
	 * It returns the new Graffiti, or null after a toast or error message.
	 */
	Graffiti createGraffitiFromSticker() {
		File f = null;
		// Загрузка из внутренней папки или нет
		if (mExternalFile == null) {
			f = new File(CommonUtils.getStickersDir(), setId+"/"+stickerFile);
			// The containment check rejects names that resolve outside the stickers directory: a
			// stickerFile of "../../x" returns null.
			if (!isInsideDir(new File(String.valueOf(CommonUtils.getStickersDir())), f)) {
				MyToast.toast(mContext, R.string.toast_error_file_not_found);
				return null;
			}
		} else
			f = new File(mExternalFile);

		// Если стикер не существует, выводим сообщение

		if (!f.exists()) {
			MyToast.toast(mContext, R.string.toast_error_file_not_found);
			return null;
		}

		// Приступаем к загрузке

		Object result = null;
		try {
			// Only set stickers carry the document title; external files upload with a null title.
			String doc_title2 =  mExternalFile == null ? doc_title : null;
			result = new UploadHelper(getActivity()).uploadGraffiti(f.getPath(), doc_title2, null);
		} catch (Exception e) {
			showError(null); // Ошибка
			return null;
		}

		// uploadGraffiti gives a Graffiti on success, a VkApi carrying the error on API failure,
		// or null; only the Graffiti is returned.
		if (result == null)
			showError(null);
		else if (result instanceof VkApi)
			showError((VkApi)result); // Ошибка
		else return (Graffiti)result; // Успех
		return null;
	}

	/**
	 * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling such as
	 * "/stickers2/a" from matching base "/stickers".
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Favourite graffiti for a conversation: the database lookup runs on the calling thread and
	 * only the send moves to a worker. A missing row only shows a toast.
	 */
	void sendAddedGraffiti(final VKMessage dialog) {
		Graffiti a = DBHelper.getInstance().getAddedGraffiti(graffiti_added_id);
		if (a == null) {
			MyToast.toast(mContext, "Ошибка при чтении файла");
			return;
		}

		final Graffiti graffiti = a;

		new Thread() {
			@Override
			public void run() {
				sendGraffitiTo(graffiti, dialog.peer_id, dialog);
			}
		}.start();
	}

	/**
	 * Same as sendAddedGraffiti for recent stickers, but calls saveRecentStickerId before sending.
	 */
	void sendRecentG(final VKMessage dialog) {
		Graffiti g = DBHelper.getInstance().getRecentSticker(graffiti_local_id);
		if (g == null) {
			MyToast.toast(mContext, "Ошибка при чтении файла");
			return;
		}

		DBHelper.getInstance().saveRecentStickerId(g.local_db_id, g.owner_id);
		final Graffiti graffiti = g;

		new Thread() {
			@Override
			public void run() {
				sendGraffitiTo(graffiti, dialog.peer_id, dialog);
			}
		}.start();
	}

	/**
	 * The toast shows the generic send error and, when an API result is given, VK's error
	 * description on a new line.
	 */
	private void showError(VkApi v) {
		String msg = getString(R.string.toast_send_sticker_error);
		if (v != null) {
			msg += "\n" + v.getErrorDescription();
		}
		MyToast.toast(mContext, msg);
	}

	//================================================================
	public class PagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * This order fixes the fragment indices used by getItem and onActivityResult: 0
		 * conversations, 1 friends.
		 */
		private final int[] PAGES = new int[] { R.string.section_dialogs, R.string.section_friends };
		private Fragment[] fragments = new Fragment[PAGES.length];

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Created fragments are kept in the array so onActivityResult can reach them later.
			Fragment fr = fragments[position];

			if (fr == null) {
				switch (position) {
				case 0:
						fr = FragmentDialogs.newInstance(onDialogSelect);
					break;

				case 1:
						fr = FragmentFriends.newInstance(onUserSelect);
					break;
				}

				fragments[position] = fr;
			}

			return fr;
		}

		@Override
		public int getCount() {
			return PAGES.length;
		}

		// Изменение активной вкладки.
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The pager calls this repeatedly. The reference check runs onSelect only when the
			// visible tab changes, and only after the fragment is attached; the custom action bar
			// view is turned off first.
			final BaseFragment fragment = (BaseFragment)object;

			if (mActiveFragment != object && fragment.getActivity() != null) {
				mActiveFragment = fragment;
				getSupportActionBar().setDisplayShowCustomEnabled(false);

				mActiveFragment.onSelect(ActivitySelectDialogForSend.this);
			}
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(PAGES[position]);
		}
	}
}
