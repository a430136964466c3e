/*
 * Lists the dialogs in mList in a RecyclerView and hands each row to FetchDialogHelper, which
 * fills in its content. Multi-select mode must be chosen before rows are created; it switches to
 * the selectable layout and wires a checkbox in each row. Ticked dialogs are kept by dialog id in
 * mCheckedDialogs and read back through getSelected. Clicks report to a single callback, either
 * the selection count or the clicked position. The shared image cache refreshes the whole list
 * when images load.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.helpers.FetchDialogHelper;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Адаптер для списка диалогов
 */

public class AdapterDialogs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // текущий список диалогов
    public ArrayList<VKMessage> mList = new ArrayList<>();
    /**
     * Holds the ticked dialogs keyed by dialog id, so a selection survives scrolling and row
     * recycling.
     */
    private ArrayMap<Integer, VKMessage> mCheckedDialogs = new ArrayMap<>(0);
    /**
     * Read when holders are created and bound, so it must be set before the list first shows rows.
     */
    private boolean isMultiSelect = false;

    // обратный вызов при нажатии
    private Callback onItemClickCallback;

    public ImageCache imgCache;

    /**
     * Called by the image cache to redraw every row once images load.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    private final FetchDialogHelper mDialogFetcher;

    /*
    Конструктор
     */
    public AdapterDialogs(Context context) {
        // Loaded images are batched through a refresh delay, and the cache is capped. The fetch
        // helper below shares this cache.
        imgCache = new ImageCache(context)
                .setRefreshDelay(250)
                .setCacheLimit(50)
                .useThumbs(true)
                .setSaveImagesAsUrlHashSet(true)
                .setCallback(runnable);

        mDialogFetcher = new FetchDialogHelper(context, imgCache);
    }

    /*
    Возвращает VKMessage по указанной позиции
     */
    public VKMessage getItem(int position) {
        return mList.get(position);
    }

    /**
     * Affects only holders created afterwards, and nothing is notified here.
     */
    public void setMultiSelect() {
        this.isMultiSelect = true;
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    /*
    Регистрирует обратный вызов при нажатии
     */
    public void addOnItemClickCallback(Callback cb) {
        // Replaces any earlier callback, since only one is kept.
        this.onItemClickCallback = cb;
    }

    public void onDestroy() {
        imgCache.destroy();
        mCheckedDialogs.clear();
    }

    /**
     * The result follows the map's iteration order, not the list order.
     */
    public ArrayList<VKMessage> getSelected() {
        ArrayList<VKMessage> checked = new ArrayList<>(mCheckedDialogs.size());

        for(Map.Entry<Integer, VKMessage> item : mCheckedDialogs.entrySet()) {
            checked.add(item.getValue());
        }

        return checked;
    }

    /*
    Создаем вью для диалогов
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout = R.layout.item_vk_dialog;

        // In this mode the holder looks up chkSelect and itemVkDialogView, so the selectable
        // layout must provide them.
        if (isMultiSelect) {
            layout = R.layout.item_vk_dialog_selectable;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new DialogHolder(view);
    }

    /**
     * Заполнение вьюхолдера данными диалога
     *
     * @param holder   вьюхолдер
     * @param position позиция в адаптере
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DialogHolder dialogHolder = (DialogHolder) holder;

        final VKMessage item = getItem(position);

        if (isMultiSelect) {
            // Restores the tick from the map by id, because a recycled checkbox may still carry
            // another dialog's state.
            dialogHolder.chkSelect.setChecked(mCheckedDialogs.containsKey(item.id));
        }


        // The fetch helper fills in all of the row's content.
        mDialogFetcher.fetchDialog(dialogHolder, item);

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void addItems(ArrayList<VKMessage> dialogs) {
        mList.addAll(dialogs);
        notifyDataSetChanged();
    }

    /**
     * Also clears the cached images, but leaves the selection map as it is.
     */
    public void clear() {
        mList.clear();
        imgCache.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal adapter positions, so an item's id changes whenever the list shifts.
        return position;
    }

    /**
     * Holds the views of one dialog row. chkSelect is looked up, and so is non-null, only in
     * multi-select mode.
     */
    public class DialogHolder extends RecyclerView.ViewHolder {
        public final ImageView ivOnline;
        public final TextView tvDialogTitle;
        public final EmojiTextView tvMessage;
        public final TextView tvMsgDate;
        public final CircleImageView ivAvatar, ivAvatarFrom;
        public final TextView tvUnreadCount;
        public final ImageView ivPinnedDialog;
        public final ImageView imgUnreadIconOut;
        private CheckBox chkSelect;

        public DialogHolder(final View view) {
            super(view);

            tvDialogTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvMessage = (EmojiTextView) view.findViewById(R.id.tvMessage);
            tvMsgDate = (TextView) view.findViewById(R.id.tvMsgDate);
            ivAvatar = (CircleImageView) view.findViewById(R.id.ivAvatar);
            ivAvatarFrom = (CircleImageView) view.findViewById(R.id.ivAvatarFrom);
            tvUnreadCount = (TextView) view.findViewById(R.id.tvUnreadCount);
            ivOnline = (ImageView) view.findViewById(R.id.ivOnlineStatus);
            ivPinnedDialog = view.findViewById(R.id.ivPinnedDialog);

            if (isMultiSelect) {
                // Clears the row background in selection mode.
                view.findViewById(R.id.itemVkDialogView).setBackgroundResource(0);
            }

            imgUnreadIconOut = view.findViewById(R.id.imgUnreadIconOut);

            if (isMultiSelect) {
                chkSelect = view.findViewById(R.id.chkSelect);

                chkSelect.setOnClickListener(onClickListener);
            }

            view.setOnClickListener(onClickListener);

        }

        /**
         * Shared by the row and its checkbox, which are told apart by view id.
         */
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.chkSelect:
                        // getAdapterPosition returns -1 while the row is not laid out, so that
                        // value and indexes past the end of the list are ignored.
                        int clickedPosition = getAdapterPosition();

                        if(mList.size() > clickedPosition && clickedPosition != -1) {
                            VKMessage dialog = getItem(clickedPosition);

                            // Read-only chats cannot be selected: the tick is undone and a toast
                            // is shown instead.
                            if(dialog.isReadOnlyChat) {
                                chkSelect.setChecked(false);

                                MyToast.toast(v.getContext(), "Этот диалог только для чтения");
                                return;
                            }

                            if (chkSelect.isChecked()) {
                                mCheckedDialogs.put(dialog.id, dialog);
                            } else {
                                mCheckedDialogs.remove(dialog.id);
                            }

                            // Reports the new selection count with -1 as the position, so the
                            // receiver can tell it apart from a row click.
                            onItemClickCallback.onCallback(mCheckedDialogs.size(), -1);
                        }

                        break;

                    default:


                        // Any other view, meaning the row itself, reports (null, position).
                        if(onItemClickCallback != null) {
                            int position = getAdapterPosition();

                            if(mList.size() > position && position != -1) {
                                onItemClickCallback.onCallback(null, position);
                            }

                        }
                }
            }
        };
    }

}
