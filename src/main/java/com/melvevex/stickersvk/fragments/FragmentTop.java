/*
 * Shows a ranked list of popular sticker sets. After the view is built, a LoadPopular task reads a
 * JSON ranking, either a stored copy or a fresh one from the API host kept in settings. It matches
 * the ranking's ids to sticker sets in the local database and hands the ordered result to the
 * adapter when it finishes. A text header above the list shows the ranking size, and tapping a row
 * opens that set in ActivityStickerSet. The menu item with id 1 drops the stored JSON.
 */
package com.melvevex.stickersvk.fragments;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityStickerSet;
import com.melvevex.stickersvk.adapters.AdapterStickerSets;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.utils.AdHelper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTop extends BaseFragment {

    RecyclerView lvStickerSets;
    ProgressBar prgLoadingSets;
    TextView tvTextStatus;
    AdapterStickerSets mAdapter;
    LinearLayoutManager mLayoutManager;
    TextView tvTopTitle;

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Reads the set at the tapped position from the adapter and starts ActivityStickerSet
            // with its set_id and a from_top flag set to true.
            StickerSet set = (StickerSet) mAdapter.getItem(i);
            startActivity(new Intent(getContext(), ActivityStickerSet.class).putExtra("from_top", true).putExtra("set_id", set.set_id));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onOptionsItemSelected below receives menu clicks, including the cache-clearing
        // id 1.
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.section_top_sets);
        return inflater.inflate(R.layout.fragment_top_stickers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lvStickerSets = findViewById(R.id.lvStickerSets);
        prgLoadingSets = findViewById(R.id.prgLoadingSets);
        tvTextStatus = findViewById(R.id.tvTextStatus);

        mAdapter = new AdapterStickerSets(getContext());

        lvStickerSets.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        lvStickerSets.setHasFixedSize(true);
        lvStickerSets.setLayoutManager(mLayoutManager);

        // The status text stays visible until postExecute either hides it or replaces it with the
        // empty-list message.
        tvTextStatus.setText(R.string.text_loading_list);

        // The header starts with an empty count in the title format, and postExecute fills in
        // topCount once data arrives.
        tvTopTitle = new TextView(getContext());
        tvTopTitle.setText(getString(R.string.title_top_n_stickers, ""));

        mAdapter.addHeader(tvTopTitle);
        mAdapter.setOnItemClickListener(onItemClickListener);

        AdHelper.showBanner(findViewById(R.id.layerBanner));
        // The adapter and header must exist before this runs, because postExecute writes into
        // both.
        new LoadPopular().execute();
    }

    /**
     * doInBackground fills list and topCount, and postExecute applies them to the views.
     */
    private class LoadPopular extends DataLoader{

        /**
         * Stays null when loading is switched off, no API host is set, the database returns null
         * or parsing throws; postExecute treats null like an empty list.
         */
        ArrayList<StickerSet> list;
        int topCount = 0;

        @Override
        public void doInBackground() {
            // With the "top_enabled" setting off, nothing is loaded and the screen ends on the
            // empty-list message and toast.
            if(!Sets.getBoolean("top_enabled", false))
                return;

            boolean fromCache = false;
            String response = null;

            // The stored JSON is reused only while Utils.cacheExpired reports "cache_top_time" as
            // not expired for the limit 720 and a stored copy exists; otherwise response stays
            // null and the network is used.
            if(!Utils.cacheExpired("cache_top_time", 720)
                    && (response = DBHelper.getInstance().getOption("json_top_data", null)) != null)
                fromCache = true;

            try {
                if(response == null) {
                    String apiUrl = Sets.getString("host_api", "");
                    if(apiUrl.isEmpty())
                        return;

                    // The endpoint name is appended directly, so the configured host value must
                    // already end with any separator it needs.
                    apiUrl += "getTop";

                    response = new NetUtils().withTimeout(15000).get(apiUrl);
                }

                JSONObject json = new JSONObject(response);
                JSONArray items = json.getJSONArray("items");

                // This number is shown in the title. It falls back to 10 when the JSON has no
                // "top" field, whatever the number of items.
                topCount = json.optInt("top", 10);

                // These hold three views of the same items. lv holds SQL-quoted ids for the query,
                // counts maps each id to its install count (0 when missing), and idsOrdered keeps
                // the server's ranking order.
                ArrayList<String> lv = new ArrayList<>(items.length());
                Map<String, Integer> counts = new ArrayMap<>(items.length());
                String[] idsOrdered = new String[items.length()];

                for (int i = 0; i < items.length(); i++) {
                    JSONObject obj = items.getJSONObject(i);
                    String id = obj.getString("id");

                    idsOrdered[i] = id;
                    counts.put(id, obj.optInt("count"));
                    // sqlEscapeString wraps each id in single quotes and doubles any inner quote,
                    // so ids a and b join below into 'a','b' for the database lookup.
                    lv.add(DatabaseUtils.sqlEscapeString(id));
                }


                String ids = TextUtils.join(",", lv);
                ArrayList<StickerSet> stickerSets = DBHelper.getInstance().getTopStickers(ids);

                // Rows are put into the server's order by scanning them once per id in idsOrdered.
                // Ids with no local set are skipped, and each id takes the first matching row.
                if(stickerSets != null) {
                    list = new ArrayList<>(stickerSets.size());

                    for (int i = 0; i < idsOrdered.length; i++) {
                        String id = idsOrdered[i];

                        for (StickerSet ss : stickerSets) {
                            if (ss.set_id.equals(id)) {
                                // Every matched set_id came from idsOrdered and is therefore a key
                                // in counts, so this takes the parsed count.
                                ss.top_install_count = counts.containsKey(ss.set_id) ? counts.get(ss.set_id) : 0;
                                // Sets shown in this ranking are always marked unpinned, whatever
                                // flag the database row had.
                                ss.isPinned = false;
                                list.add(ss);
                                break;
                            }
                        }
                    }
                }


                // Only a network response that parsed this far is stored, so JSON that failed to
                // parse is not saved; a copy read from the cache is not rewritten.
                if(!fromCache)
                    DBHelper.getInstance().setOption("json_top_data", response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void postExecute() {
            // The fragment may have lost its activity while loading; without one, getString and
            // the views are not touched.
            if(!hasActivity())
                return;

            prgLoadingSets.setVisibility(View.GONE);
            if(list != null && !list.isEmpty()) {
                tvTextStatus.setVisibility(View.GONE);

                // Appends to the adapter's own list, which starts empty because the adapter is
                // created anew in onViewCreated.
                mAdapter.getList().addAll(list);
                mAdapter.notifyDataSetChanged();
                // For example, a "top" value of 10 fills the header's title format with "10".
                tvTopTitle.setText(getString(R.string.title_top_n_stickers, String.valueOf(topCount)));
            } else {
                MyToast.toast(getContext(), R.string.text_list_is_empty);
                tvTextStatus.setText(R.string.text_list_is_empty);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is created in onViewCreated, so it stays null if the view was never built.
        if(mAdapter != null)
            mAdapter.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 1 only clears the stored ranking JSON; the list on screen is not reloaded here.
        if(item.getItemId() == 1)
            DBHelper.getInstance().removeOption("json_top_data");

        return super.onOptionsItemSelected(item);
    }
}
