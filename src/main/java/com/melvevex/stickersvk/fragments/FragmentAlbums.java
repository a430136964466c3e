/*
 * Shows the photo albums of one VK owner as a paged list, ten per photos.getAlbums request, and
 * loads the next page when the user scrolls down to the last row. Each page runs through the
 * LoadAlbums DataLoader. preExecute sets isLoading, and doInBackground builds VKPhotoAlbum objects
 * and advances offset. postExecute appends them to albums and, mapped to VKGroup rows, to the
 * adapter in the same order. That shared order lets a tap on a row open the album at the same
 * index. owner_id survives recreation through the saved state bundle.
 */
package com.melvevex.stickersvk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivitySingleImage;
import com.melvevex.stickersvk.adapters.AdapterGroups;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.VKGroup;
import com.melvevex.stickersvk.vk.entities.VKPhotoAlbum;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAlbums extends BaseFragment {
    /**
     * Count of albums received so far, sent as the offset of the next request.
     */
    int offset = 0;
    /**
     * isListEnd turns true once a page brings fewer than ten items; isLoading keeps a second load
     * from starting while one runs.
     */
    boolean isListEnd = false, isLoading = false;
    String owner_id;
    /** The shown albums; the adapter's rows (cover, title, photo count) follow their order. */
    private final ArrayList<VKPhotoAlbum> albums = new ArrayList<>();
    private AdapterGroups mAdapter;

    /**
     * owner_id is stored in the field, not in arguments, so onSaveInstanceState has to carry it
     * across recreation.
     */
    public static FragmentAlbums newInstance(String owner_id) {
        FragmentAlbums f = new FragmentAlbums();
        f.owner_id = owner_id;
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("owner_id", owner_id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores owner_id when the system rebuilds the fragment, because the field set in
        // newInstance is lost then.
        if (savedInstanceState != null && savedInstanceState.containsKey("owner_id"))
            owner_id = savedInstanceState.getString("owner_id");

        View view = inflater.inflate(R.layout.fragment_groups, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        UIUtils.setToolbarWithBackArrow((AppCompatActivity) getActivity(), R.id.toolbar);
        getActivity().setTitle(R.string.title_albums);
        findViewById(R.id.prgLoadingMoreGroups).setVisibility(View.GONE);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        RecyclerView rvAlbums = findViewById(R.id.rvGroups);
        rvAlbums.setLayoutManager(layoutManager);
        mAdapter = new AdapterGroups(getActivity());
        // Paging state is reset so that a recreated view starts again from the first page, and
        // albums stays aligned with the new, empty adapter.
        albums.clear();
        offset = 0;
        isListEnd = false;
        // Plural forms for photos go to the adapter because each row's followers_count holds the
        // album's photo count.
        mAdapter.pluralMembersCount = getResources().getStringArray(R.array.photos_count);
        // index is the adapter position, and it is valid in albums because postExecute adds to
        // both lists in the same order.
        mAdapter.setOnItemClickListener((parent, v, index, id) ->
                ActivitySingleImage.showPhotoAlbum(albums.get(index).owner_id, albums.get(index).album_id, getContext()));
        rvAlbums.setAdapter(mAdapter);
        rvAlbums.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page only on a downward scroll, with no load running, more data
                // left, and the last row visible.
                if (dy > 0 && !isLoading && !isListEnd && layoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 1)
                    new LoadAlbums().execute();
            }
        });
        new LoadAlbums().execute();
    }

    class LoadAlbums extends DataLoader {
        ArrayList<VKPhotoAlbum> list;

        @Override
        public void preExecute() {
            isLoading = true;
        }

        @Override
        public void doInBackground() {
            VkApi api = new VkApi();
            // Asks for ten albums starting at offset; this page size must match the fewer-than-ten
            // end check below.
            api.api_p("photos.getAlbums", "owner_id=" + owner_id, "need_covers=1", "photo_sizes=1", "album_ids=-7",
                    "offset=" + offset, "count=" + 10);

            // On an API error list stays null, and postExecute shows that as a loading error.
            if (api.hasError()) return;

            try {
                api.getResponseInt("count");

                JSONArray arr = api.getArrayFromResponse("items");
                list = new ArrayList<VKPhotoAlbum>(arr.length());

                // offset grows by the items actually received; for example, pages of 10 and then 7
                // give offset 17 and end the list.
                offset += arr.length();

                // A short page ends paging. When the total is an exact multiple of ten, one more
                // request that returns zero items sets this flag.
                if (arr.length() < 10) isListEnd = true;

                for (int i = 0; i < arr.length(); i++) {
                    VKPhotoAlbum album = new VKPhotoAlbum();
                    JSONObject obj = arr.getJSONObject(i);

                    album.album_id = obj.getString("id");
                    album.title = obj.getString("title");
                    album.thumb_src = obj.getString("thumb_src");

                    // For album id -7 the description is a fixed Russian text, and the update time
                    // comes from getWallAlbumUpdate instead of the response.
                    if (album.album_id.equals("-7")) {
                        album.description = "Фотографии со стены сообщества";
                        album.updated = getWallAlbumUpdate();
                    } else {
                        album.description = obj.getString("description");
                        // optLong gives 0 when updated is missing.
                        album.updated = obj.optLong("updated");
                    }

                    album.photos_count = obj.getInt("size");
                    album.owner_id = owner_id;

                    list.add(album);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs a second, one-item photos.get request on the wall album with rev=1 and returns the
         * date of its first item. It returns 0 when there are no items or parsing fails.
         */
        private long getWallAlbumUpdate() {
            VkApi api = new VkApi()
                    .vkapi("photos.get", "album_id=wall", "count=1", "rev=1", "owner_id=" + owner_id);

            long ts = 0;
            try {
                JSONArray arr = api.getArrayFromResponse("items");

                if (arr.length() > 0)
                    ts = arr.getJSONObject(0).getLong("date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ts;
        }

        @Override
        public void postExecute() {
            // isLoading is reset before the activity check, so it is cleared even when the UI
            // update is skipped.
            isLoading = false;
            if (!hasActivity()) return;
            findViewById(R.id.prgLoadingGroups).setVisibility(View.GONE);
            if (list != null) {
                albums.addAll(list);
                for (VKPhotoAlbum album : list) {
                    // Each album becomes an adapter row: its id, title, cover URL, and photo count
                    // stored as followers_count.
                    VKGroup row = new VKGroup();
                    row.id = album.album_id;
                    row.name = album.title;
                    row.photo = album.thumb_src;
                    row.followers_count = album.photos_count;
                    mAdapter.getList().add(row);
                }
                mAdapter.notifyDataSetChanged();
            }
            TextView tvTextStatus = findViewById(R.id.tvTextStatus);
            // The status text is visible only when the adapter is empty: the error text if this
            // load gave no list, otherwise the empty-list text.
            tvTextStatus.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            tvTextStatus.setText(list == null ? R.string.loading_data_error : R.string.text_list_is_empty);
        }
    }
}
