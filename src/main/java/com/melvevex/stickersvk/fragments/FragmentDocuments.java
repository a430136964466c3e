/*
 * Shows a user's or a group's VK documents in a paged RecyclerView, with live search, upload,
 * download, rename and delete. LoadDocs fetches each page through docs.get or docs.search, appends
 * it to the adapter's list and advances the shared offset, and the scroll listener starts the next
 * page when the last row comes into view. Search callbacks reset offset and the end and error
 * flags and bump mLoadGeneration, so a load started earlier drops its rows. A tap either hands the
 * document to the selection callback or opens a popup menu whose actions call the API or start
 * UploadDocument or DownloadDocument. Storage permission requests 201 and 202 resume the download
 * or the upload from onRequestPermissionsResult.
 */
package com.melvevex.stickersvk.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.adapters.AdapterDocs;
import com.melvevex.stickersvk.helpers.OpenFileHelper2;
import com.melvevex.stickersvk.view.SearchBar;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VKUploadUtils;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs either as a full screen or as a dialog, depending on the isShowAsDialog flag. In dialog
 * mode a tap picks the document and closes the dialog instead of opening the menu.
 */
public class FragmentDocuments extends BaseFragment {

	private RecyclerView rvDocs;
	private LinearLayoutManager mLayoutManager;
	private AdapterDocs mAdapter;
	private TextView tvListIsEmpty;
	private ProgressBar prgLoadingDocs;


	private TextView tvScrollPosition;
	private Animation animationfadeOut;
	private SearchBar mSearch;

	/**
	 * Set only through newInstance. When it is non-null, a tap passes the tapped document to it
	 * with position 0.
	 */
	private Callback onSelectCallback = null;

	public static FragmentDocuments newInstance(Callback onSelectCallback){
		FragmentDocuments fragment = new FragmentDocuments();
		fragment.onSelectCallback = onSelectCallback;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog style and retain flag are set before super.onCreate, so they are in place
		// before the dialog is built.
		if(isShowAsDialog){
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
			setRetainInstance(false);
        }
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog is null when the fragment is not shown as a dialog. Otherwise the window gets
		// full width, and the key listener lets Back close an open search before it closes the
		// dialog.
		if(isShowAsDialog && getDialog() != null){
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			getDialog().setOnKeyListener(onKeyListener);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_documents, container, false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The group id is saved so that onViewCreated can restore it after recreation.
		if(admin_group_id != null)
			outState.putString("admin_group_id", admin_group_id);
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		if(savedInstanceState != null && savedInstanceState.containsKey("admin_group_id")){
			admin_group_id = savedInstanceState.getString("admin_group_id");
		}

		rvDocs = findViewById(R.id.rvDocs);
		mAdapter = new AdapterDocs(rvDocs, getActivity());

		tvListIsEmpty = findViewById(R.id.tvListIsEmpty);
		prgLoadingDocs = findViewById(R.id.prgLoadingDocs);
		tvScrollPosition = findViewById(R.id.tvScrollPosition);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if(admin_group_id == null)
			toolbar.setTitle(R.string.title_documents);
		else toolbar.setTitle(R.string.title_documents);

		toolbar.setNavigationIcon(UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.back_arrow_white_material, R.color.title_text));
		toolbar.setNavigationOnClickListener((v)->{
				if(isShowAsDialog) dismiss();
				else getActivity().finish();
		});

		tvScrollPosition.setText("");

		// Fades the scroll position label from 0.7 to 0.15 alpha over 700 ms, and is played when
		// scrolling stops.
		animationfadeOut = new AlphaAnimation(0.7f, 0.15f);
		animationfadeOut.setDuration(700);

		View headerDocFrame = UIUtils.inflate(getContext(), R.layout.header_doc_upload);
		// The upload header takes the first adapter positions, so list indexes are shifted by
		// getHeadersCount wherever adapter positions are used, as in deleteDoc and the scroll
		// listener.
		mAdapter.addHeader(headerDocFrame);

		mSearch = new SearchBar(toolbar, getActivity()) {

			@Override
			public void onRealtimeSearch(String query) {
				onSearch(query);
			}

			@Override
			public void onCloseSearch() {
				mSearchQuery = null;
				// Bumping the generation drops a search page that is still loading, and the full
				// list is then reloaded from offset 0.
				mLoadGeneration++;
				offset = 0; isError = isListEnd = false;
				mAdapter.clear();
				new LoadDocs().execute();
			}

			@Override
			public void onSearch(String query) {
				mSearchQuery = query.trim();
				// A blank query returns before the generation bump and the reset, so the rows
				// already shown stay.
				if(mSearchQuery.isEmpty()) return;
				mLoadGeneration++;

				offset = 0; isError = isListEnd = false;
				mAdapter.clear();
				new LoadDocs().execute();
			}
		};
		mSearch.setSearchTimeout(600);

		tvListIsEmpty.setVisibility(View.INVISIBLE);
		headerDocFrame.findViewById(R.id.uploadDoc).setOnClickListener(onClickListener);

		mLayoutManager = new LinearLayoutManager(getActivity());
		rvDocs.setLayoutManager(mLayoutManager);
		rvDocs.addOnScrollListener(onScrollListenerR);
		rvDocs.setAdapter(mAdapter);

		mAdapter.setClickCallback(onItemClick);
		mAdapter.setLongClickCallback(onLongClickCallback);
		// Loads the first page; later pages come from the scroll listener.
		new LoadDocs().execute();
	}

	/**
	 * pos is an index into adapter.list, not an adapter position. Item ids 1 to 6 map to the
	 * switch below. Preview is offered only for gif, jpg and png. Other owners' documents can only
	 * be added to the user's own documents, while the user's own documents can be deleted or
	 * renamed.
	 */
	private void showDocPopupMenu(View v, int pos){
		final Attachment.Doc doc = mAdapter.list.get(pos);
		PopupMenu popup = new PopupMenu(getContext(), v);
		List<String> imgExt = Arrays.asList("gif", "jpg", "png");
		if(imgExt.contains(doc.ext))
			popup.getMenu().add(0, 6, 0, R.string.menu_view_doc);

		if(!doc.owner_id.equals(VkApi.getUserId()))
			popup.getMenu().add(0, 1, 0, R.string.action_add_to_doc);
		else {
			popup.getMenu().add(0, 2, 0, R.string.title_delete);
			popup.getMenu().add(0, 4, 0, R.string.title_rename_doc);
		}
		popup.getMenu().add(0, 3, 0, R.string.menu_title_open_browser);
		popup.getMenu().add(0, 5, 0, R.string.btnDownloadDocument);

		popup.show();
		popup.setOnMenuItemClickListener(item -> {
			switch (item.getItemId()) {
				case 1:
					CommonUtils.addDocument(getContext(), doc.owner_id, doc.id, doc.acc_key);
					break;
				case 2:
					deleteDoc(doc);
					break;
				case 3:
					Utils.openUrl(doc.url, getContext());
					break;
				case 4:
					dialogRenameDoc(doc);
					break;
				case 5:
					downloadFileToDevice(doc);
					break;
				case 6:
					viewDocument(doc);
					break;
			}
			return true;
		});
	}

	/**
	 * Passes the document's fields as extras to ActivityFragment with the GIF type for every
	 * previewable extension. The video extra is set only when the document was parsed as an
	 * Attachment.Gif.
	 */
	private void viewDocument(Attachment.Doc doc){
		Bundle b = new Bundle();
		b.putString("title", doc.title);
		b.putString("url",  doc.url);
		b.putLong("size", doc.sizeBytes);
		b.putString("ext", doc.ext);
		b.putString("acc_key", doc.acc_key);
		b.putString("owner", doc.owner_id);
		b.putString("id", doc.id);
		if(doc instanceof Attachment.Gif){
			Attachment.Gif gif = (Attachment.Gif)doc;
			b.putString("video", gif.videoSrc);
		}
		b.putBoolean("gifFragment", true);
		b.putSerializable("type", ActivityFragment.FragmentType.GIF);
		startActivity(new Intent(getContext(), ActivityFragment.class).putExtras(b));
	}

	/**
	 * On API 23 and later, if write permission is missing, the document is kept in docToDownload
	 * and request 201 is issued. The grant handler then calls this method again, and it passes the
	 * check this time.
	 */
	private void downloadFileToDevice(final Attachment.Doc doc){
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				getContext().checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED){
			docToDownload = doc;
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 201);
			return;
		}
		new DownloadDocument(doc).execute();
	}

	/**
	 * Uses request 202; no state needs keeping because the file picker simply opens again after
	 * the grant.
	 */
	private void uploadNewDocument(){
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				getContext().checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
						PackageManager.PERMISSION_GRANTED){
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 202);
			return;
		}

		// Asks for any openable content of any MIME type. The catch turns a missing file manager
		// into a toast instead of a crash.
		Intent i = new Intent();
		i.setType("*/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(i, Const.ACTION_SELECT_FILE_FOR_ATTACH);
		} catch (Exception e) {
			MyToast.toast(getContext(), "Error opening File Manager.\n" + e.getMessage());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 202 || requestCode == 201){
			// An empty result array, which is what an interrupted request returns, counts as a
			// denial. A denial stores the flag and shows a toast, and a grant re-runs the action
			// that asked.
			if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED){
				Sets.set("can_ask_storage_permission_api23", false);
				MyToast.toast(getContext(), R.string.toast_required_externalstorage_permission_read);
			} else if(requestCode == 201) {
				downloadFileToDevice(docToDownload);
			} else {
				uploadNewDocument();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picked Uri is turned into a filesystem path for the upload; when the path cannot be
		// resolved, a not-found toast is shown instead.
		if(requestCode == Const.ACTION_SELECT_FILE_FOR_ATTACH){
			if(resultCode != Activity.RESULT_OK) return;

			Uri uri = data.getData();
			String path = OpenFileHelper2.getPath(getContext(), uri);
			if(path == null)
				MyToast.toast(getContext(), R.string.toast_error_file_not_found);
			else new UploadDocument(path).execute();
		}
	}

	public void setAdminGroup(String gid){
		admin_group_id = gid;
	}



	/**
	 * isListEnd is set when a page comes back empty, and together with isError it stops scroll
	 * paging. offset counts the items received so far and is where the next page starts.
	 */
	private boolean isListEnd = false;
	private boolean isError = false;
	private int offset = 0;

	/**
	 * The server's count, capped at 1000 for searches and at 2000 otherwise, is used as the
	 * denominator of the scroll position label.
	 */
	private int mTotalCount = 0;
	/**
	 * Set when a load begins and cleared at the end of LoadDocs.postExecute, so that scrolling
	 * does not start a second page load in parallel.
	 */
	private boolean isLoading = false;
	private String mSearchQuery = null;
	/** Bumped by each search, so a load started before it drops its rows. */
	private volatile int mLoadGeneration = 0;
	/**
	 * When set, docs.get is asked for the group's documents via a negative owner_id and uploads go
	 * to that group. The value survives recreation through the saved state.
	 */
	private String admin_group_id = null;
	/** The document whose download waits for the storage permission (request 201). */
	private Attachment.Doc docToDownload;

	/**
	 * Back while the search is open closes the search and consumes the key. Returning false lets
	 * the dialog handle Back as usual.
	 */
	DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && mSearch.isOpened()){
				mSearch.closeSearch();
				return true;
			}
			return false;
		}
	};

	/**
	 * obj is the clicked row View, and pos is the index into adapter.list.
	 */
	private final Callback onItemClick = new Callback() {


		@Override
		public void onCallback(Object obj, int pos) {
			if(onSelectCallback != null){
				Attachment.Doc doc = mAdapter.list.get(pos);
				onSelectCallback.onCallback(doc, 0);
			}
			// In dialog mode the dialog closes even when no selection callback was given.
			if(isShowAsDialog) dismiss();
			else showDocPopupMenu((View)obj, pos);
		}
	};

	private final Callback onLongClickCallback = new Callback() {

		@Override
		public void onCallback(Object obj, int pos) {
			showDocPopupMenu((View)obj, pos);
		}
	};

	private final View.OnClickListener onClickListener = v -> {
		if(v.getId() == R.id.uploadDoc) uploadNewDocument();
	};

	/**
	 * The field is pre-filled with the current title. Newlines are replaced by spaces, so "a\nb"
	 * is saved as "a b". An empty title shows a toast and reopens the dialog, pre-filled again
	 * from doc.title.
	 */
	private void dialogRenameDoc(final Attachment.Doc doc){
		View dLayout = UIUtils.inflate(getContext(), R.layout.dialog_input);
		TextView tvTitleInput = UIUtils.getView(dLayout, R.id.tvTitleInput);
		final EmojiEditText edt = UIUtils.getView(dLayout, R.id.edtMessage);
		tvTitleInput.setText(R.string.text_enter_new_title);

		edt.setSingleLine(true);
		edt.setLines(1);
		edt.setText(doc.title);

		new AlertDialog.Builder(getContext())
				.setTitle(R.string.title_rename_doc)
				.setView(dLayout)
				.setNegativeButton(R.string.btnCancel, null)
				.setPositiveButton(R.string.btnSave, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newTitle = edt.getText().toString().replace("\n", " ");
						if(newTitle.isEmpty()){
							MyToast.toast(getContext(), R.string.toast_title_cannot_be_empty);
							dialogRenameDoc(doc);
							return;
						}
						renameDoc(doc, newTitle);
					}
				}).show();
	}

	/**
	 * The local title and the list are updated and the toast is shown right after docs.edit is
	 * issued, without waiting for its result.
	 */
	private void renameDoc(Attachment.Doc doc, String title){
		doc.title = title;
		new VkApi(getActivity()).threadApi("docs.edit", "owner_id", doc.owner_id, "doc_id", doc.id, "title", title);
		mAdapter.notifyDataSetChanged();
		MyToast.toast(getContext(),R.string.toast_title_changed);
	}

	/**
	 * After confirmation, the toast appears before docs.delete is issued. The list change is
	 * posted to the RecyclerView and shifted by the header count. For example, with one header and
	 * ten documents, removing index 3 notifies removal at position 4 and a change over 6 items
	 * starting there.
	 */
	private void deleteDoc(final Attachment.Doc doc){
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.title_delete)
				.setMessage(getString(R.string.dialog_confirm_delete_doc, doc.title))
				.setNegativeButton(R.string.btnCancel, null).setPositiveButton(R.string.title_delete, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyToast.toast(getContext(), R.string.toast_deleted);
						new VkApi(getActivity()).threadApi("docs.delete", "owner_id", doc.owner_id, "doc_id", doc.id);
						rvDocs.post(new Runnable() {
							@Override
							public void run() {
								int index = mAdapter.list.indexOf(doc);
								mAdapter.list.remove(doc);
								mAdapter.notifyItemRemoved(mAdapter.getHeadersCount()+index);
								mAdapter.notifyItemRangeChanged(mAdapter.getHeadersCount()+index, mAdapter.list.size()-index);
							}
						});
					}
				}).show();
	}

	/**
	 * Loads one page, sized from the current list length, and appends it. Its generation is
	 * captured when the loader is created, so the result is discarded if a search has changed
	 * mLoadGeneration in the meantime.
	 */
	private class LoadDocs extends DataLoader {

		ArrayList<Attachment.Doc> list = new ArrayList<>();
		private int error_code;
		private final int generation = mLoadGeneration;

		@Override
		public void preExecute() {
			// The spinner shows only for the first page; later pages append without it.
			isLoading = true;
			if(mAdapter.list.isEmpty())
				prgLoadingDocs.setVisibility(View.VISIBLE);
			tvListIsEmpty.setVisibility(View.GONE);
		}

		@Override
		public void doInBackground() {
			final VkApi api = new VkApi(getActivity());
			// The page size grows with the list: 0 rows gives 25, exactly 25 gives 50, fewer than
			// 375 gives 100, and anything else gives 200. So after 25 and then 50 rows (75 in all)
			// the next request asks for 100, and from 375 rows on it asks for 200.
			int count = 25;
			int size = mAdapter.list.size();

			if(size == 0)
				count = 25;
			else if(size == 25)
				count = 50;
			else if(size < 375)
				count = 100;
			else count = 200;

			if(mSearchQuery == null){
				ArrayList<String> PARAMS = VkApi.paramsAsList("count="+count, "offset="+offset);
				if(admin_group_id != null)
					PARAMS.add("owner_id=-"+admin_group_id);
				api.api("docs.get", PARAMS);
			} else {
				// The search call carries no owner_id, so it ignores admin_group_id.
				ArrayList<String> paramsAsList = VkApi.paramsAsList("count=" + count, "offset=" + offset, "q=" + mSearchQuery);
				api.api("docs.search", paramsAsList);
			}
			// Checked after the network call and before offset and mTotalCount change, so an
			// overtaken load cannot shift the newer search's paging.
			if(generation != mLoadGeneration) return;

			try {
				JSONObject o = api.getJsonResponse();
				mTotalCount = o.getInt("count");
				// A search reporting 5000 becomes 1000, and a list reporting 2500 becomes 2000;
				// smaller counts stay as they are.
				if(mSearchQuery != null && mTotalCount > 1000) mTotalCount = 1000;
				else if(mTotalCount > 2000) mTotalCount = 2000;

				JSONArray a = o.getJSONArray("items");
				// offset advances by the number of items actually received, not by the count
				// requested.
				offset += a.length();

				if(a.length() == 0) isListEnd = true;

				for (int i = 0; i < a.length(); i++) {
					JSONObject doc = a.getJSONObject(i);
					String ext = doc.getString("ext");
					Attachment.Doc d;
					JSONObject preview = doc.optJSONObject("preview");

					// Entries with the gif extension become Attachment.Gif objects, carrying the
					// preview video src when the preview has one.
					if(ext.equals("gif")){
						Attachment.Gif gif = new Attachment.Gif();
						if(preview != null && preview.has("video"))
							gif.videoSrc = preview.getJSONObject("video").optString("src");
						d = gif;
					} else {
						d = new Attachment.Doc();
					}

					d.owner_id = doc.getString("owner_id");
					d.id = doc.getString("id");
					d.title = doc.getString("title");
					d.url = doc.getString("url");
					d.sizeBytes = doc.getLong("size");
					d.ext = doc.getString("ext");
					// access_key and preview are optional fields. A missing required field throws
					// JSONException, which marks the whole load as an error, while items parsed
					// before it stay in list and are still appended.
					d.acc_key = doc.optString("access_key");
					d.date = doc.getLong("date");

					if (preview != null && preview.has("photo")) {
						JSONObject photo = preview.getJSONObject("photo");
						// The preview URL is chosen from the photo's sizes array by VKParse.
						d.preview_url = VKParse.getMidDocPreview(photo.getJSONArray("sizes"), "s");
					}
					list.add(d);
				}

			} catch (JSONException e) {
				// The API error code is kept so postExecute can choose the message for an empty
				// list.
				isError = true;
				error_code = api.getError();
			}
		}

		@Override
		public void postExecute() {
			// The result is dropped if the fragment has lost its activity, because the views and
			// the context are no longer usable. A load overtaken by a newer search is dropped too.
			if(!hasActivity() || generation != mLoadGeneration) return;

			prgLoadingDocs.setVisibility(View.GONE);
			if(!list.isEmpty()) {
				mAdapter.list.addAll(list);
				mAdapter.notifyDataSetChanged();
			}

			// With no rows at all, the message depends on the case: "not found" for a search, a
			// group access message for error code 15 with a group set, a generic error otherwise,
			// or "empty". When rows exist and this page failed, a long toast appears and the rows
			// stay.
			if(mAdapter.list.isEmpty()){
				tvListIsEmpty.setVisibility(View.VISIBLE);
				if(mSearchQuery != null)
					tvListIsEmpty.setText(R.string.text_not_found);
				else if(isError) {
					if(error_code == 15 && admin_group_id != null)
						tvListIsEmpty.setText("Ошибка. Нет доступа к Файлам группы");
					else tvListIsEmpty.setText(R.string.loading_data_error);
				}
				else tvListIsEmpty.setText(R.string.text_list_is_empty);

			} else {
				if(list.isEmpty() && isError)
					MyToast.toastL(getContext(), R.string.loading_data_error);
			}


			isLoading = false;
		}
	}


	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps a retained dialog from being dismissed when its view
		// is torn down.
		if( isShowAsDialog && getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);

		// The adapter's image cache is released together with the view.
		mAdapter.imageCache.destroy();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if( isShowAsDialog && getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
	}	

	/**
	 * isHolded is true while the user drags the list. isPosRefreshing limits label updates to one
	 * every 300 ms. posting ensures that only one delayed image-resume runnable is pending at a
	 * time.
	 */
	RecyclerView.OnScrollListener onScrollListenerR = new RecyclerView.OnScrollListener() {

		boolean isHolded = false;
		boolean isPosRefreshing = false;
		boolean posting = false;

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if(!isPosRefreshing){
				isPosRefreshing = true;
				recyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {

						if(tvScrollPosition.getVisibility() == View.VISIBLE){
							// The label shows the first visible position, at least 1. Once the
							// last row is visible it shows the document count instead: with one
							// header and 100 documents, itemCount is 101, so a last visible
							// position of 100 or more gives "100/total".
							int pos = Math.max(1, mLayoutManager.findFirstVisibleItemPosition());
							if(mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount()-mAdapter.getHeadersCount())
								pos = mLayoutManager.getItemCount()-mAdapter.getHeadersCount();

							tvScrollPosition.setText(pos + "/"+mTotalCount);
						}

						isPosRefreshing = false;
					}
				}, 300);
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView view, int scrollState) {
			
			// The values 0 and 1 are RecyclerView's idle and dragging states; settling (2) skips
			// this block. Dragging shows the label, and going idle hides it with the fade.
			if(scrollState == 0 || scrollState == 1){
				if (scrollState == 1){
					tvScrollPosition.clearAnimation();
					if(tvScrollPosition.getVisibility() != View.VISIBLE){
						int index = mLayoutManager.findLastVisibleItemPosition();
						if(!isPosRefreshing)
							tvScrollPosition.setText(index+"/"+mTotalCount);
						tvScrollPosition.setVisibility(View.VISIBLE);
					}
				} else {
					tvScrollPosition.setVisibility(View.GONE);
					tvScrollPosition.startAnimation(animationfadeOut);
				}
				if( !isLoading && !isListEnd && !isError ){
					int v = mLayoutManager.getChildCount();
					int s = mLayoutManager.getItemCount();
					int f = mLayoutManager.findFirstVisibleItemPosition();
					// v is the number of attached children and f the first visible position, so
					// v+f>=s means the last item is on screen. For example, with 101 items, 8
					// children and a first visible position of 93, 101>=101 starts the next page.
					if( v > 1 && (v+f>=s)){
						isLoading = true;
						new LoadDocs().execute();
					}
				}
			}
			
		    // While dragging, image downloads are paused. After any other state, and 150 ms with
		    // no new drag, downloads resume and the list rebinds so that visible rows fetch their
		    // images.
		    if(scrollState == 1){
		    	isHolded = true;
		    	mAdapter.imageCache.ignoreDownload = true;
		    } else {
		    	isHolded = false;
		    	if (posting)
					return; //avoid looping
				posting = true;
				rvDocs.postDelayed(new Runnable() {
					@Override
					public void run() {
						posting = false;
						if(isHolded) return;
						mAdapter.imageCache.ignoreDownload = false;
						mAdapter.notifyDataSetChanged();
					}
				}, 150);
				isHolded = false;
		    }
		}
	};


	/**
	 * Uploads one picked file behind a non-cancelable progress dialog. VKUploadUtils returns a Doc
	 * on success or the VkApi on failure, and the failure is turned into a message. The Cancel
	 * button cancels both the API call and the loader.
	 */
	private class UploadDocument extends DataLoader {

		final String file;
		private Attachment.Doc doc;
		private ProgressDialog dialog;
		private int current;
		private String errorText;
		private String vk_upload_error;
		private VkApi vk;

		UploadDocument(String path){
			this.file = path;
		}

		@Override
		public void preExecute() {
			dialog = new ProgressDialogBuilder(getContext())
					.setCancelable(false).setTitle(R.string.title_uploading_file)
					.setMessage(R.string.text_please_wait).setIndeterminate(true).setMax(100)
					.setNegativeButton(R.string.btnCancel, (d, which) -> {
						// vk is null if Cancel is pressed before doInBackground has created it.
						if(vk != null) vk.setCanceled();
						cancel();
					})
					.show();
		}

		@Override
		public void onProgressUpdate() {
			dialog.setProgress(current);
			dialog.setIndeterminate(false);
		}

		@Override
		public void doInBackground() {
			// vk is assigned inside the call's arguments, so the Cancel button can reach it while
			// the upload runs.
			Object obj = VKUploadUtils.uploadDoc(vk = new VkApi(getActivity()), file, admin_group_id, onDownloadProgressUpdate);
			if(cancelled) return;
			if(obj == null) return;

			if(obj instanceof Attachment.Doc) this.doc = (Attachment.Doc) obj;
			else if( obj instanceof VkApi){
				vk = (VkApi)obj;
				try {
					JSONObject error = vk.getResponseAsObject();
					if(error.has("error")){
						// Known upload errors map to localized texts that replace the generic
						// prefix. The wrong_file text includes the file's extension in upper case.
						if(error.optString("error").equals("wrong_mp3_file") || error.optString("error").equals("wrong_music_file")) {
							errorText = getString(R.string.toast_error_upload_audiotodoc);
							vk_upload_error = errorText;
							return;
						} else if(error.optString("error").equals("wrong_file")){
							String ext = FileUtils2.getFileExt(file).toUpperCase();
							errorText = getString(R.string.toast_error_uplpad_fileext_todoc, ext);
							vk_upload_error = errorText;
							return;
						}
					}
				} catch (Exception e){ e.printStackTrace(); }

				// Any other failure is shown as "#code", a newline and the API's description,
				// after the generic upload error line.
				errorText = "#" + vk.getError() + "\n" + vk.getErrorDescription();
				// An unreadable file (ERROR_UPLOAD_FILE) gets an extra line saying so.
				if(vk.getError() == VkApi.ERROR_UPLOAD_FILE) errorText = "Can't read selected file\n" + errorText;
			}
		}

		@Override
		public void postExecute() {
			// A cancelled or detached upload shows nothing.
			if(!hasActivity() || cancelled) return;
			CommonUtils.dismissDialog(dialog);

			if(errorText != null) {
				String msg = vk_upload_error == null ? getString(R.string.text_error_file_uploading) + "\n" + errorText : vk_upload_error;
				MyToast.toastL(getActivity(), msg);
			}
			else if(doc != null) {
				// The new document is put first in the list and the view scrolls to the top to
				// show it.
				mAdapter.list.add(0, doc);
				mAdapter.notifyItemInserted(0);
				rvDocs.scrollToPosition(0);
			}
		}

		/**
		 * val is stored as-is and passed to setProgress on a dialog whose maximum is 100.
		 */
		private Callback onDownloadProgressUpdate = new Callback() {
			@Override
			public void onCallback(Object total, int val) {
				current = val;
				UploadDocument.this.progressUpdate();
			}
		};
	}


	/**
	 * Saves a document's URL into the public Downloads folder, using MediaStore on Android 10 and
	 * later and a plain File before that. Existing names get a numbered suffix.
	 */
	private class DownloadDocument extends DataLoader {

		ProgressDialog p;
		long fileSize = 0;
		long currentSize;
		DownloadFile d = new DownloadFile();

		String savedFilename = "";
		private boolean isError = false, isSuccessfull = false;

		String filename;
		String ext;
		String url;

		DownloadDocument(Attachment.Doc doc){
			// The extension is stripped by comparing against the lower-cased name and is appended
			// again when saving. With ext pdf, "Report.PDF" becomes "Report", which is later saved
			// as "Report.pdf".
			filename = Utils.translitCyrrilic(doc.title);
			ext = "." + doc.ext;
			if(filename.toLowerCase().endsWith(ext))
				filename = filename.substring(0, filename.length()-ext.length());

			filename = FileUtils2.setValidFilename(filename);
			url = doc.url;
		}

		@Override
		public void preExecute() {
			d.setOnProgressCallback(new Callback() {

				// A progress value of 0 carries the total size, and any other value carries the
				// bytes received so far; both are parsed from obj.toString().
				@Override
				public void onCallback(Object obj, int progress) {
					if(progress == 0)
						fileSize = Long.parseLong(obj.toString());
					else {
						currentSize = Long.parseLong(obj.toString());
						DownloadDocument.this.progressUpdate();
					}
				}
			});
			p = new ProgressDialogBuilder(getActivity())
					.setTitle("File downloading")
					.setMessage("Download file progress " + filename)
					.setCancelable(false)
					.setIndeterminate(false)
					.setMax(100)
					.setPositiveButton(R.string.btnCancel, (click, it) -> d.cancel())
					.build();
			p.show();
		}

		@Override
		public void onProgressUpdate() {
			// Percent is the received bytes divided by one hundredth of the size, so 2,500,000 of
			// 10,000,000 bytes gives 25.
			float progress = currentSize / (fileSize / 100.0f);
			p.setProgress((int)progress);
		}

		@Override
		public void doInBackground() {
			String fileDir;
			// Tries "name.ext", then "name_(1).ext" and so on. After "name_(500).ext" the loop
			// stops and that name is used without another check.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				String name = filename + ext;
				int num = 1;
				while(FileUtils2.isMediaStoreFileExists_Q(getContext(), Environment.DIRECTORY_DOWNLOADS, MediaStore.Downloads.EXTERNAL_CONTENT_URI, name)) {
					name = filename + "_(" + num + ")" + ext;
					if(++num > 500) break; // give up after 500 attempts
				}

				ContentResolver resolver = getContext().getContentResolver();
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

				try {
					Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
					fileDir = Environment.DIRECTORY_DOWNLOADS;
					savedFilename = fileDir + "/" + name;

					OutputStream out = resolver.openOutputStream(uri);
					boolean result = d.download(url, null, out);
					// Success needs both a true result and a MediaStore entry under the chosen
					// name. A cancelled download is neither a success nor an error.
					if(result && FileUtils2.isMediaStoreFileExists_Q(getContext(), Environment.DIRECTORY_DOWNLOADS, MediaStore.Downloads.EXTERNAL_CONTENT_URI, name)) {
						isSuccessfull = true;
					} else if(!result && !d.isCancelled()){
						isError = true;
					}
				} catch (Exception e) {
					isError = true;
					MyLog.log(e);
				}
				return;
			}

			// The legacy branch creates the Downloads folder if needed and numbers names from _(1)
			// with no limit.
			fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			new File(fileDir).mkdirs();

			File filepath = new File(fileDir, filename + ext);
			int num = 0;
			while(filepath.exists()){
				num++;
				filepath = new File(fileDir, filename + "_("+num+")" + ext);
			}
			savedFilename = filepath.getAbsolutePath();
			if(d.download(url, filepath)) {
				isSuccessfull = true;
				// The media scanner is told about the new file so that other apps can see it.
				FileUtils2.invalidateMediaScanner(getContext(), filepath);
			} else if(!d.isCancelled()){
				isError = true;
			}
		}

		@Override
		public void postExecute() {
			// After a cancel nothing is shown. Otherwise the dialog closes and either a toast with
			// the saved path or an error dialog with that path appears.
			if(d.isCancelled()) return;
			p.dismiss();

			if(!isError && isSuccessfull)
				MyToast.toastL(getActivity(), "✅ File saved to " + savedFilename);
			else {
				new AlertDialog.Builder(getContext())
						.setTitle("Save file error")
						.setMessage("Ошибка при загрузке файла "+savedFilename)
						.setPositiveButton(R.string.btnClose, null)
						.show();
			}
		}
	}
}
