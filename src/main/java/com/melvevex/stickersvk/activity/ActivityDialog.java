/*
 * Shows one VK conversation screen: a private dialog, a multi-user chat or a community peer,
 * optionally acting for a community when a group_id extra is given. The user can read, send, edit,
 * delete, pin, forward and reply to messages there. LoadHistory fetches pages of older messages
 * and prepends them to AdapterChatDialog's list. LongPoll events arriving through
 * onLongPollCallback add new messages and apply edits, read marks and typing notices, and every
 * insertion, removal or replacement in that list runs inside the shared lockList monitor. Outgoing
 * messages appear at once as VKSendMessage placeholders, are sent on worker threads, and are
 * swapped for the server copy when the long-poll echo with the same guid arrives. onResume opens a
 * fresh long-poll connection and onPause closes it, keeping its last ts so the next connection
 * resumes from there.
 */
package com.melvevex.stickersvk.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.SubDrawer;
import com.melvevex.stickersvk.adapters.AdapterChatDialog;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Sticker;
import com.melvevex.stickersvk.fragments.FragmentChatUsers;
import com.melvevex.stickersvk.fragments.FragmentDialogs;
import com.melvevex.stickersvk.fragments.FragmentDocuments;
import com.melvevex.stickersvk.fragments.FragmentSingleMessage;
import com.melvevex.stickersvk.helpers.OpenFileHelper2;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.helpers.UploadHelper;
import com.melvevex.stickersvk.helpers.VoiceOpenHelper;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.view.StickerKeyboardUpdate;
import com.melvevex.stickersvk.view.StickersKeyboard;
import com.melvevex.stickersvk.vk.LongPoll;
import com.melvevex.stickersvk.vk.MsgAttach;
import com.melvevex.stickersvk.vk.UserLoader;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VKPermissionsHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.melvevex.stickersvk.vk.entities.VKSendMessage;
import com.melvevex.stickersvk.vk.entities.VKUser;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import q.rorbin.badgeview.QBadgeView;

/**
 * Implements OnUpdateAdded so the stickers keyboard's added-stickers tab can be refreshed through
 * onStickerAdded when a sticker is saved from a message or an uploaded image.
 */
public class ActivityDialog extends ActivityExtended implements StickerKeyboardUpdate.OnUpdateAdded
{

    /**
     * Sent as peer_id in almost every API call and compared with the peer of each long-poll event.
     * Numeric values above LongPoll.CHAT_FROM are opened as chats, and confirmKickUser derives the
     * chat_id by subtracting CHAT_FROM from it.
     */
    public String peer_id; // ID получателя может быть как юзер или беседа ()
    private EmojiEditText mEditMsg;
    private ImageButton btnSend, btnShowStickersKbrd, btnShowAttachments;
    private TextView tvTitle, tvChatShortInfo, tvErrorStatus, tvTypingStatus, tvListIsEmpty, tvFwTitle;
    private ProgressBar mPrgbarLoading, prgLoadingMore;
    private HorizontalScrollView mScrollViewAttaches;
    private View layerChatInfo, viewForwardsPanel;
    private View viewRepliesParent;
    ImageView mImageAva;
    ViewGroup layerScrollMsgAttaches;
    private ViewGroup mLayerReplies;
    private ListView mListViewChat;
    private AdapterChatDialog mAdapter;
    private Button btnSendForwards;
    /**
     * Attachments ready to go with the next text message, keyed by the MsgAttach random id that is
     * also stored as the tag of the tile's remove button. createAndSendMessage copies the map into
     * the outgoing message and then clears it and the tile row.
     */
    private HashMap<String, MsgAttach> msg_attaches = new HashMap<>();
    /**
     * Id of the oldest loaded message, used as start_message_id for the next history page. Zero
     * means the first page is still to be requested, which adds extended=1 and reads the read
     * marks; reloadList resets it to zero.
     */
    int last_msg_id = 0;
    private LongPoll mLongPoll;
    private long mTypingLastTS;
    /**
     * Long-poll ts kept across pause and recreation. onPause stores the ts of the closing
     * connection here and connectToLongPoll passes it to the new one; it is also written to the
     * instance state when non-empty.
     */
    private String mLastLongPollTS = "";
    private boolean isChat = false; // флаг беседа это или нет. Для сообщений из лп
    private boolean canSendTyping = false;
    private boolean isAdminCurrentUser = false;
    private ImageView ivGroupAvatar;
    private TextView tvAdminGroupTitle;
    private String mDialogTitle = null;
    /**
     * Toggled by the deny/allow menu item, read from the server by LoadGroupInfo, saved in the
     * instance state for non-chats, and set back to true by onMessageSendCallback after any send.
     */
    private boolean isMessagesFromGroupAllowed = true;
    private boolean isPinnedChat = false;
    /**
     * Community id without a minus sign; when non-null the screen works on behalf of that
     * community, so requests get a group_id parameter and group peer ids are built as "-" plus
     * this value.
     */
    private String admin_group_id = null;
    /**
     * Set only by setReadOnlyView for reason 925. It hides the attachments menu and the reply, pin
     * and delete context items, and makes the chat header open the channel owner's profile instead
     * of the member list.
     */
    private boolean isReadOnlyChannel = false;
    private String channel_owner_id = "";
    /**
     * Ids picked through the reply item; the set ignores a message added twice. Each send path
     * moves these ids into the outgoing message with putForwardMessages and clears both the set
     * and the reply preview row.
     */
    HashSet<Integer> mForwardMessagesIds = new HashSet<>();
    /**
     * Messages checked while forward mode is on, in the order they were picked. MessageForwarder
     * works on a copy, and clearForwardMessagesList unchecks them and empties the list.
     */
    private ArrayList<VKMessage> mSelectedFwdMessages=new ArrayList<>(2);
    StickersKeyboard mStickersKeyboard;
    private SubDrawer mSubDrawer;
    /**
     * StaticStorage key of a VKMessage that carries the chat's title, avatar and member ids. It
     * comes from the intent or instance state and is replaced by LoadConversation; close and
     * onDestroy release it.
     */
    private String dialogInfo;
    /**
     * Monitor held around every insertion, removal or replacement in mAdapter.mList in this class.
     * It is static, so it is shared by all open instances of this activity.
     */
    static final Object lockList=new Object();
    /**
     * Static monitor held by the graffiti and image-as-sticker upload threads, so only one of
     * those UploadHelper calls runs at a time. uploadPhoto does not take it.
     */
    static final Object lockUpload=new Object();
    /**
     * Paging gates read by onListScrollListener: a new page is requested only while none of the
     * three is set. isEnd marks the start of the history, isLoading marks a request in flight or
     * the settle time after one, and isError is cleared by tapping the error label.
     */
    boolean isEnd = false, isLoading = false, isError = false;
    private MyToast mToast;
    /**
     * True between picking the forward item and sending or cancelling. While it is set, a tap
     * toggles a message's selection instead of opening its context menu, and back cancels the
     * mode.
     */
    private boolean isForwardModeEnabled=false;

    /**
     * Opens the dialog for a plain peer id. The isChat extra is added only when the id is numeric
     * and above LongPoll.CHAT_FROM, so other ids open as a private or community dialog.
     */
    public static void showDialog(String userid, Activity activity)
    {
        Intent intent = new Intent(activity, ActivityDialog.class);
        intent.putExtra("id", userid);
        if (Utils.isNumeric(userid) && Long.parseLong(userid) > LongPoll.CHAT_FROM)
            intent.putExtra("isChat", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    /**
     * Opens the dialog on behalf of a community; the group_id extra becomes admin_group_id.
     * Integer.parseInt throws NumberFormatException for a non-numeric id or one outside the int
     * range.
     */
    public static void showGroupDialog(Context context,String peer_id,String group_id)
    {
        Intent intent = new Intent(context, ActivityDialog.class);
        intent.putExtra("id", peer_id);
        intent.putExtra("group_id",group_id);
        // The transition is applied only if a hosting Activity can be found from the given
        // context; otherwise the activity still starts with the default animation.
        if (Integer.parseInt(peer_id) > LongPoll.CHAT_FROM)
            intent.putExtra("isChat", true);
        context.startActivity(intent);
        Activity activity= UIUtils.scanForActivity(context);
        if(activity != null) activity.overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    /**
     * For chats, the whole message is parked in StaticStorage and only the returned key travels in
     * the intent. onCreate reads it back to show the title and member count before
     * LoadConversation finishes.
     */
    public static void showDialog(VKMessage msg,Context context)
    {
        Intent intent = new Intent(context, ActivityDialog.class);
        intent.putExtra("id", msg.peer_id);
        if (msg.isChat) {
            intent.putExtra("isChat", true);
            intent.putExtra("dlg_title", msg.title);
            intent.putExtra("dialog_info_rnd_tag", StaticStorage.put(msg));
        }
        context.startActivity(intent);
        Activity activity= UIUtils.scanForActivity(context);
        if(activity != null) activity.overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    /**
     * Uses the same keys as the launch extras, because onCreate reads whichever bundle is present
     * through the same code.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("id", peer_id);
        outState.putInt("last_msg_id", last_msg_id);
        outState.putString("dlg_title", mDialogTitle);
        if(admin_group_id!=null) outState.putString("group_id",admin_group_id);
        // The chat-info key and the isChat flag are written only for chats, and the
        // group-permission flag only for other dialogs, matching what onCreate reads from each.
        if (isChat)
        {
            outState.putString("dialog_info_rnd_tag", dialogInfo);
            outState.putBoolean("isChat", isChat);
        }
        else outState.putBoolean("isMessagesFromGroupAllowed",isMessagesFromGroupAllowed);
        // The sticker keyboard position is saved only when the keyboard is open; onCreate reopens
        // the keyboard at that page if the key exists.
        if(mStickersKeyboard.isVisible()) outState.putInt("stickKeyVisiblePosition",mStickersKeyboard.getCurrentPosition());
        if(!TextUtils.isEmpty(mLastLongPollTS)) outState.putString("longPollTS",mLastLongPollTS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_dialog);
        // On first start there is no saved state, so the intent extras play its role. With neither
        // present there is no peer to show, and the activity finishes.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();
        if (savedInstanceState == null)
        {
            finish();
            return;
        }
        peer_id = savedInstanceState.getString("id");

        // The stored long-poll ts lets the first connection after recreation resume from where the
        // previous one stopped.
        if(savedInstanceState.containsKey("longPollTS")) mLastLongPollTS=savedInstanceState.getString("longPollTS");
        if (savedInstanceState.containsKey("dlg_title"))
            mDialogTitle = savedInstanceState.getString("dlg_title");
        if(savedInstanceState.containsKey("group_id"))
            admin_group_id =savedInstanceState.getString("group_id");

        Toolbar mToolbar = UIUtils.setToolbarWithBackArrow(this, R.id.toolbar, R.color.title_text);
        tvTitle = UIUtils.getView(mToolbar, R.id.tvDialogTitle);
        tvChatShortInfo = UIUtils.getView(mToolbar, R.id.tvChatShortInfo);
        layerChatInfo=UIUtils.getView(mToolbar, R.id.layerChatInfo);
        mImageAva = UIUtils.getView(mToolbar, R.id.avaChat);
        mSubDrawer = new SubDrawer().create(this);


        // Typing notifications are opt-in: the setting defaults to false and is flipped by the
        // typing menu item.
        canSendTyping = Sets.getBoolean("dlg.typing", false);

        mToast=new MyToast(this);
        UIUtils.getView(this,R.id.dummyFocusLayout).requestFocus();
        tvListIsEmpty= findViewById(R.id.tvListIsEmpty);
        tvListIsEmpty.setVisibility(View.GONE);
        // The community title bar exists only in admin mode; its views are looked up only then, so
        // ivGroupAvatar and tvAdminGroupTitle stay null otherwise.
        if(!isAdminDialogs()) findViewById(R.id.layerAdminGroupTitle).setVisibility(View.GONE);
        else
        {
            ivGroupAvatar=findViewById(R.id.ivGroupAvatar);
            tvAdminGroupTitle=findViewById(R.id.tvAdminGroupTitle);
        }

        VKMessage pChatMessage=null;
        // isChat is present only for chats, so its presence selects the chat branch. pChatMessage
        // may still be null if the StaticStorage key has already been released.
        if (savedInstanceState.containsKey("isChat"))
        {
            isChat = savedInstanceState.getBoolean("isChat");
            dialogInfo = savedInstanceState.getString("dialog_info_rnd_tag");
            pChatMessage = (VKMessage) StaticStorage.get(dialogInfo);
        }else isMessagesFromGroupAllowed=savedInstanceState.getBoolean("isMessagesFromGroupAllowed",true);
        mListViewChat =  findViewById(R.id.listViewChat);
        mEditMsg =  findViewById(R.id.editMsg);
        tvTypingStatus = findViewById(R.id.tvTypingStatus);
        mPrgbarLoading =  findViewById(R.id.progressBarLoading);
        mScrollViewAttaches = findViewById(R.id.horizontalScrollView);
        layerScrollMsgAttaches = findViewById(R.id.layerScrollMsgAttaches);
        mLayerReplies = findViewById(R.id.layerReplies);
        tvErrorStatus =findViewById(R.id.tvErrorStatus);

        viewRepliesParent=findViewById(R.id.viewRepliesParent);
        viewRepliesParent.setVisibility(View.GONE);
        viewForwardsPanel=findViewById(R.id.cardForwardsPanel);
        viewForwardsPanel.setVisibility(View.GONE);
        tvFwTitle=findViewById(R.id.tvFwTitle);
        btnSendForwards=findViewById(R.id.btnSendForwards);
        Button btnCancelForwards=(Button)findViewById(R.id.btnCancelForwards);
        btnSendForwards.setOnClickListener(onClick);
        btnCancelForwards.setOnClickListener(onClick);
        btnShowAttachments= findViewById(R.id.btnShowAttachments);
        btnSend = findViewById(R.id.btnSendMsg);
        btnShowStickersKbrd = findViewById(R.id.btnShowStickersKbrd);

        //Create list header
        LinearLayout layoutList = new LinearLayout(this);
        // A header row with a progress bar that shows while older pages load. Because it is a
        // header, every adapter position in this class is the list position minus
        // getHeaderViewsCount().
        layoutList.setOrientation(LinearLayout.VERTICAL);
        prgLoadingMore =new ProgressBar(this);
        layoutList.addView(prgLoadingMore);
        prgLoadingMore.setVisibility(View.GONE);
        tvErrorStatus.setVisibility(View.GONE);

        // The header is added before setAdapter and as not selectable, so taps on it are ignored
        // by the click and context-menu handlers.
        mListViewChat.addHeaderView(layoutList, null, false);
        registerForContextMenu(mListViewChat);

        mListViewChat.setStackFromBottom(true); // самое важное и нужное для таких списков)
        // The adapter receives admin_group_id, which may be null outside admin mode.
        mAdapter = new AdapterChatDialog(this,admin_group_id);
        mListViewChat.setAdapter(mAdapter);
        tvTypingStatus.setVisibility(View.GONE);
        mListViewChat.setOnItemClickListener(onItemClickListener);
        mListViewChat.setOnScrollListener(onListScrollListener);

        tvTitle.setText(R.string.title_dialog);
        if (mDialogTitle != null)
            tvTitle.setText(mDialogTitle);

        tvErrorStatus.setOnClickListener(onClick);
        tvChatShortInfo.setText("");
        mImageAva.setOnClickListener(onClick);

        // The stickers keyboard is set up first because it binds to mEditMsg; initializeEditText
        // then attaches listeners and restores the saved draft.
        setStickersKeyboard();
        initializeEditText();

        UIUtils.setImageViewTint(btnSend, R.drawable.ic_send_black_24dp, R.color.color_chat_button);
        btnSend.setOnClickListener(onClick);
        layerChatInfo.setOnClickListener(onClick);
        btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.ic_stickers_keybrd, R.color.color_chat_button));
        // The dot badge on the stickers button is shown only until the setting flag is stored,
        // which setShowBadgeForStickersButton does right away.
        if(!Sets.getBoolean("hint_badge_stickers_btn_showed", false)) setShowBadgeForStickersButton();

        btnShowAttachments.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.ic_attach_file_black_36dp, R.color.color_chat_button));
        btnShowAttachments.setOnClickListener(onClick);

        // Fresh paging state before the first LoadHistory request below.
        isError = isLoading = isEnd = false;

        // Fills the toolbar from whatever is known now; for chats LoadConversation refines it,
        // while private and community dialogs start their own loaders from setTitles.
        setTitles(pChatMessage);

        // load data
        if (isChat) new LoadConversation().load();
        else setDialogAvatar();

        // Chat avatars are set by LoadConversation after it stores chat info, while other dialogs
        // set the avatar here directly; the community bar is filled in admin mode.
        if(isAdminDialogs()) setAdminGroupBar();
        loadMessages();

        // Reopens the sticker keyboard at the page saved by onSaveInstanceState.
        if(savedInstanceState.containsKey("stickKeyVisiblePosition"))
        {
            int pos=savedInstanceState.getInt("stickKeyVisiblePosition");
            mStickersKeyboard.setPosition(pos);
            mStickersKeyboard.show(true);
        }
    }

    /**
     * The flag is stored before the badge is shown, so the hint appears once per install; a touch
     * on the badge hides it with animation.
     */
    private void setShowBadgeForStickersButton()
    {
        Sets.set("hint_badge_stickers_btn_showed", true);
        final QBadgeView view=new QBadgeView(this);
        view
                .setBadgeText("•")
                .setBadgeTextColor(getResources().getColor(R.color.red))
                .setGravityOffset(-2, -1,true)
                .setBadgeTextSize(3, true)
                .setBadgeGravity(Gravity.START | Gravity.TOP)
                .bindTarget(btnShowStickersKbrd)
                .setBadgeBackgroundColor(Color.RED);
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                view.hide(true);
                return false;
            }
        });
    }

    /**
     * Fills the community bar from the cached group name and photo. The ImageCache is destroyed
     * inside its own callback once the avatar arrives, and a tap opens the community's wall.
     */
    private void setAdminGroupBar()
    {
        // Group ids in the name and photo caches carry a leading minus, so "-" is prepended to the
        // stored community id.
        tvAdminGroupTitle.setText(VkUtils.getGroupName("-"+admin_group_id));
        ImageCache imageCache=new ImageCache(this).setRounded(true).useThumbs(true).setSaveImagesAsUrlHashSet(true);
        imageCache.loadWithDataCallback(VkUtils.getPhotoUrl("-"+admin_group_id), null, new ImageCache.DataCallback()
        {
            @Override
            public void onCallback(Bitmap bmp,Object data)
            {
                if(bmp!=null) ivGroupAvatar.setImageBitmap(bmp);
                imageCache.destroy();
            }
        });
        findViewById(R.id.layerAdminGroupTitle).setOnClickListener((v)->
        {
            ActivityWallView.startProfileActivity(getActivity(),"-"+admin_group_id);
        });
    }

    /**
     * Sets the toolbar title and subtitle for the three dialog kinds. Community peers get the
     * community label, then a cached name and a LoadGroupInfo request; chats use the known title
     * and the member count; private dialogs start LoadUserInfo.
     */
    private void setTitles(VKMessage chatMessage)
    {
        if(VkUtils.isGroup(peer_id)) tvChatShortInfo.setText(R.string.dialog_type_community);
        else if(isChat)
        {
            if(mDialogTitle!=null) tvTitle.setText(mDialogTitle);
            else
            {
                // With no stored chat message the title stays null and the generic conversation
                // label is shown.
                String title = chatMessage == null ? null : chatMessage.title;
                mDialogTitle = title;
                tvTitle.setText(title == null ? getString(R.string.dialog_type_conversation) : title);
            }
            // Member count with the plural word form, for example three member ids give "3 " plus
            // the form that pluralValue picks for three. Without chat info the subtitle is left
            // empty.
            String count = chatMessage == null ? "" : (chatMessage.chat_users.length + " " + Utils.pluralValue(mContext,R.array.plural_chat_users,chatMessage.chat_users.length));
            tvChatShortInfo.setText(count);
        }
        // Private dialogs need user info from the server; chats and communities take the other
        // branches.
        if (!isChat && !VkUtils.isGroup(peer_id)) new LoadUserInfo().execute(); // если не чат получим данные
        else if(!isChat)
        {
            String title = VkUtils.getNameById(peer_id);
            // getNameById yields the text "null" for an unknown id, so that value is not taken as
            // a title.
            if (!title.equals("null")) mDialogTitle = title;
            if (mDialogTitle != null) tvTitle.setText(mDialogTitle);
            else  tvTitle.setText(R.string.dialog_type_community);
            if(VkUtils.isGroup(peer_id)) new LoadGroupInfo().execute();
        }
    }

    /**
     * Wires the message field: focus or tap scrolls to the end when the list is already near the
     * bottom, and typing recolours the send button and may send a typing notice.
     */
    private void initializeEditText()
    {
        // если поле ввода в фокусе и последнее видимое >= длины списка-8, то прокрутить к концу
        mEditMsg.setOnFocusChangeListener(new View.OnFocusChangeListener()
                                          {
                                              @Override
                                              public void onFocusChange(View view, boolean b)
                                              {
                                                  // Near the end means the last visible row is within
                                                  // eight of the adapter count; for example with 40
                                                  // items and row 33 visible, 33 >= 32 so the list
                                                  // scrolls to 40 after 500 ms, giving the keyboard
                                                  // time to open.
                                                  if (b && mListViewChat.getLastVisiblePosition() >= mAdapter.getCount() - 8)
                                                      scrollListViewAfterContentAdded(mAdapter.getCount(), 500);
                                              }
                                          }
        );
        mEditMsg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mListViewChat.getLastVisiblePosition() >= mAdapter.getCount() - 8)
                    scrollListViewAfterContentAdded(mAdapter.getCount(), 500);
            }
        });

        // Before- and after-lengths tell growth from deletion, so only adding characters can
        // trigger a typing notice.
        mEditMsg.addTextChangedListener(new TextWatcher()
        {
            private int mPreviousLength=0;
            @Override
            public void beforeTextChanged(CharSequence text, int start, int before, int count)
            {
                mPreviousLength=text.length();
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable e)
            {
                // The send button turns blue while the field holds any text and goes back to the
                // neutral colour when it is emptied.
                if (e.length() > 0)
                {
                    UIUtils.setImageViewTint(btnSend, R.drawable.ic_send_black_24dp, R.color.md_blue_500);
                    if (mPreviousLength<e.length()) sendTyping();
                } else
                    UIUtils.setImageViewTint(btnSend, R.drawable.ic_send_black_24dp, R.color.color_chat_button);
            }
        });

        readDialogDraftText();
    }

    /**
     * Time of the last typing attempt in milliseconds, used to throttle sendTyping.
     */
    private long lastType=0l;
    private void sendTyping()
    {
        // Allows one typing notice per 5000 ms; for keystrokes at 0 s, 2 s and 6 s, only those at
        // 0 s and 6 s pass. The timestamp is updated even when the setting or admin mode stops the
        // request.
        if ((System.currentTimeMillis() - lastType) < 5000) return;
        lastType=System.currentTimeMillis();
        // The request runs on a worker thread and is never sent in admin mode.
        if (canSendTyping && !isAdminDialogs())
            new VkApi(this).threadApi("messages.setActivity","peer_id",peer_id,"type","typing");
    }

    /**
     * Restores a draft saved by close. The key is "draft_msg_" plus the peer id, prefixed with
     * "chat_" for chats, and it is removed once read, so close writes it again only if text is
     * still present.
     */
    private void readDialogDraftText()
    {
        String _dialog_id=isChat ? "chat_"+peer_id : peer_id;
        String text=DBHelper.getInstance().getOption("draft_msg_"+_dialog_id,"");
        if (!TextUtils.isEmpty(text))
        {
            mEditMsg.setText(text);
            DBHelper.getInstance().removeOption("draft_msg_"+_dialog_id);
        }
    }

    /**
     * Releases the adapter's and keyboard's image resources and the StaticStorage entry; each
     * guard covers an activity that finished in onCreate before these were created.
     */
    @Override
    protected void onDestroy()
    {
        if(mAdapter !=null) mAdapter.imageCache.destroy();
        if(mStickersKeyboard!=null) mStickersKeyboard.onDestroy();
        StaticStorage.release(dialogInfo);
        super.onDestroy();
    }

    /**
     * Each resume builds a new LongPoll, since onPause disconnects the previous one and drops the
     * reference.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        connectToLongPoll();
    }

    /**
     * Results of the image pickers, the stickers list and the login screen started by LoadHistory
     * on an auth error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            // Both picker codes pass through dialogSendImageAsSticker, which uploads a plain photo
            // when the sticker flag is false.
            if (requestCode == Const.ACTION_SELECT_IMAGE_FOR_STICKER || requestCode == Const.ACTION_SELECT_IMAGE_FOR_ATTACH)
            {
                String url = OpenFileHelper2.getPath(ActivityDialog.this, data.getData());
                boolean isSticker=requestCode==Const.ACTION_SELECT_IMAGE_FOR_STICKER;
                if (url != null)  dialogSendImageAsSticker(url,isSticker);
                else MyToast.toast(getActivity(), "Select file error null");
            }
        }
        // The stickers list screen may change sets, so the keyboard reloads them whatever the
        // result code.
        if (requestCode==Const.ACTION_STICKERS_LIST) updateKeyboard();
        // After the login screen returns, this dialog is closed instead of being reloaded.
        if (requestCode==Const.ACTION_LOGIN) finish();
    }

    /**
     * Menu item ids are string resource ids, the same ones used by the attachment popup, so
     * onOptionsItemSelected and showAttachmentsSelectPopup switch on shared ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The photo, document and image-as-sticker entries live in an attachments submenu shown in
        // the toolbar.
        SubMenu attachments = menu.addSubMenu(0, R.string.action_attachmens, 2, R.string.action_attachmens);
        attachments.setIcon(UIUtils.getTintDrawable(this, R.drawable.ic_photo_white_24dp, R.color.title_text));
        attachments.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        attachments.add(0,R.string.action_title_photo,MenuItem.SHOW_AS_ACTION_IF_ROOM,R.string.action_title_photo);
        attachments.add(0,R.string.action_title_document,MenuItem.SHOW_AS_ACTION_IF_ROOM,R.string.action_title_document);
        attachments.add(0,R.string.menu_send_image_as_sticker,MenuItem.SHOW_AS_ACTION_IF_ROOM,R.string.menu_send_image_as_sticker);
        Drawable drawable=UIUtils.getTintDrawable(mContext, R.drawable.ic_history_black_18dp, R.color.title_text);
        // The refresh item starts hidden; onPrepareOptionsMenu shows it only after the long poll
        // reports a lost connection.
        menu.add(0, R.string.btnRefresh, 1, R.string.btnRefresh).setVisible(false).setIcon(drawable).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, R.string.title_send_typing, MenuItem.SHOW_AS_ACTION_IF_ROOM, R.string.title_send_typing).setCheckable(true).setChecked(Sets.getBoolean("dlg.typing", false));
        menu.add(0, R.string.action_mark_messages_as_read, MenuItem.SHOW_AS_ACTION_IF_ROOM, R.string.action_mark_messages_as_read).setCheckable(true).setChecked(Sets.getBoolean("setting.mark_msg_readed",true));
        // The deny/allow item appears only in a community dialog outside admin mode; its title is
        // kept in step by onPrepareOptionsMenu.
        if(!isAdminDialogs() && VkUtils.isGroup(peer_id)) menu.add(0,R.string.title_action_deny_group_msg,MenuItem.SHOW_AS_ACTION_IF_ROOM,isMessagesFromGroupAllowed ? R.string.title_action_deny_group_msg : R.string.title_action_allow_group_msg);
        menu.add(0, R.string.title_pinChat, MenuItem.SHOW_AS_ACTION_IF_ROOM, R.string.title_pinChat);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Re-run after invalidateOptionsMenu, so titles and visibility follow the current flags.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem group_deny=menu.findItem(R.string.title_action_deny_group_msg);
        if(group_deny!=null) group_deny.setTitle(!isMessagesFromGroupAllowed ? R.string.title_action_allow_group_msg : R.string.title_action_deny_group_msg);
        // Refresh is shown exactly while the long-poll connection is marked lost.
        if(menu.findItem(R.string.btnRefresh)!=null) menu.findItem(R.string.btnRefresh).setVisible(longPollDisconnected);
        MenuItem pinItem=menu.findItem(R.string.title_pinChat);
        if(pinItem!=null)
        {
            // Pinning is not offered in admin mode; otherwise the title shows the action that
            // isPinnedChat would trigger.
            if(isAdminDialogs()) pinItem.setVisible(false);
            else pinItem.setTitle(isPinnedChat ? R.string.title_unpinChat : R.string.title_pinChat);
        }
        // Read-only channels hide the attachments submenu.
        if(isReadOnlyChannel)
        {
            menu.findItem(R.string.action_attachmens).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and menu items by their string-resource ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home: close(); break;
            case R.string.btnRefresh:
                // Refresh reloads history and, if the long poll was lost, clears the flag, hides
                // the item and reconnects.
                reloadList();
                if(longPollDisconnected)
                {
                    longPollDisconnected=false;
                    invalidateOptionsMenu();
                    connectToLongPoll();
                }
                break;
            case R.string.title_action_deny_group_msg:
                // The flag is flipped before the request, which picks the allow or deny method
                // from the new value.
                isMessagesFromGroupAllowed =! isMessagesFromGroupAllowed;
                new VkApi(this).threadApi(isMessagesFromGroupAllowed ? "messages.allowMessagesFromGroup" : "messages.denyMessagesFromGroup", "group_id", VKParse.getAbsGroupId(peer_id));
                break;
            case R.string.title_pinChat:pinOrUnpinConversation();break;
            case R.string.action_title_photo:selectImageAsSticker(false);    break;
            case R.string.menu_send_image_as_sticker:selectImageAsSticker(true);break;
            case R.string.action_title_document: showDocumentsForAttachment(); break;
            case R.string.title_send_typing:
                {
                    // The checked state is flipped by hand because checkable items do not toggle
                    // themselves; the new value is persisted and shown in a short toast.
                    canSendTyping = !item.isChecked();
                    item.setChecked(canSendTyping);
                    Sets.set("dlg.typing", canSendTyping);
                    mToast.fast(getString(R.string.title_send_typing)+": "+getString(canSendTyping ? R.string.text_state_enabled : R.string.text_state_disabled));
                    break;
                }
            case R.string.action_mark_messages_as_read:
                boolean newValue=!item.isChecked();
                item.setChecked(newValue);
                Sets.set("setting.mark_msg_readed",newValue);
                mToast.fast(getString(R.string.action_mark_messages_as_read)+": "+getString(newValue ? R.string.text_state_enabled : R.string.text_state_disabled));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Optimistic pin toggle: isPinnedChat changes at once and the menu title follows on its next
     * preparation.
     */
    private void pinOrUnpinConversation()
    {
        final String method= isPinnedChat ? "messages.unpinConversation" :"messages.pinConversation";
        final boolean isPinned=!isPinnedChat;
        isPinnedChat=isPinned;
        new VkApi(this).apiThreadWithCallback(new VKCallback()
        {
            @Override
            public void onResult(VkApi vkApi)
            {
                boolean result=false;
                try
                {
                    result= vkApi.getResponseAsObject().optInt("response")==1;
                } catch (Exception e){MyLog.log(e);}
                // A response other than 1, or one that fails to parse, counts as failure: an error
                // toast is shown and the flag returns to its previous value.
                if(!result)
                {
                    MyToast.toast(getActivity(),"Ошибка при закреплении чата");
                    isPinnedChat=!isPinned;
                }
            }
        },method,"peer_id",peer_id);
    }

    /**
     * Starts history from the newest message again: resets paging, empties the adapter under
     * lockList, then loads the first page. isLoading is raised first so the scroll listener does
     * not also request a page while the list is empty.
     */
    private void reloadList()
    {
        isLoading=true;
        isEnd=false;
        isError=false;
        last_msg_id=0;
        synchronized (lockList){
        mAdapter.mList.clear();
        mAdapter.notifyDataSetChanged();}
        loadMessages();
    }

    /**
     * Builds the long-press menu. Items use fixed numeric ids that onContextItemSelected maps
     * back: 1 reply, 2 copy, 3 star, 4 delete or restore, 5 forward, 6 retry, 7 open member, 8 add
     * sticker, 9 mark read, 10 forwarded, 11 edit, 12 pin, 13 kick, 14 error details.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // A press on the header row has no message behind it.
        if (position < mListViewChat.getHeaderViewsCount()) return;
        final VKMessage msg = mAdapter.getItem(position - mListViewChat.getHeaderViewsCount());

        // Message Failed to send
        if (msg instanceof VKSendMessage)
        {
            VKSendMessage sendMessage = (VKSendMessage) msg;
            // A failed send offers only retry and, when error text was recorded, its details.
            if (sendMessage.send_state == VKSendMessage.SEND_STATE.ERROR)
            {
                menu.add(0, 6, 0, R.string.toast_msg_error_retry);
                if(!sendMessage.error_details.isEmpty())
                    menu.add(0,14,1,"Show error details");
                super.onCreateContextMenu(menu, v, menuInfo);
                return;
            }
            // A message still being sent gets no menu at all.
            if(sendMessage.send_state== VKSendMessage.SEND_STATE.SENDING)
            {
                return;
            }
        }

        // Deleted messages offer only the restore item added at the end.
        if (!msg.isDeleted)
        {
            // Call messages cannot be replied to or forwarded.
            boolean isCallMsg = false;
            if (msg.attachments != null && msg.attachments.call != null) isCallMsg = true;
            if(!isReadOnlyChannel)
            {
                if (!isCallMsg) menu.add(0, 1, 0, R.string.popup_reply);
            }
            // Forwarding is not available in admin mode.
            if(!isAdminDialogs() && !isCallMsg) menu.add(0, 5, 0, R.string.action_forward_message);
            if (!msg.isEmpty() || !msg.action.isEmpty()) menu.add(0, 2, 0, R.string.popup_copy_msg);
            if(!isAdminDialogs()) menu.add(0,3,0,msg.important ? R.string.popup_msg_removestar : R.string.popup_msg_addstar);
            if (msg.canEdit && (!msg.isEmpty() || Attachment.hasImage(msg)))
                menu.add(0, 11, 0, R.string.action_edit_message);
            // Service messages that name a member get an item titled with that member's name,
            // which opens the member's profile.
            if (!msg.action.isEmpty() && !msg.action_mid.isEmpty())
            {
                String name = VkUtils.getNameById(msg.action_mid);
                menu.add(0, 7, 0, name);
            }
            // Graffiti and stickers can be saved to the user's own sticker list.
            if (Attachment.hasGraffiti(msg) || Attachment.hasSticker(msg))
                menu.add(0, 8, 0, R.string.action_add_sticker);
            if (!msg.out && !msg.isRead)
                menu.add(0, 9, 0, R.string.action_mark_msg_as_read);
            if (msg.fwdMessages!=null && !msg.fwdMessages.isEmpty())
                menu.add(0,10,0,R.string.title_forwarded_messages);
            // Pinning, and kicking for chat moderators, exist only in writable chats.
            if (isChat && !isReadOnlyChannel)
            {
                menu.add(0, 12, 0, R.string.popup_pin_message);
                //меню исключения из чата
                if(isAdminCurrentUser) menu.add(0,13,0,R.string.title_kick_chat_member);
            }
        }

        // Service messages cannot be deleted; read-only channels allow no deletion either.
        if(!isReadOnlyChannel)
        {
            // если сообщение не действие из чата добавляем удаление
            if (msg.action.isEmpty()) menu.add(0, 4, 0, msg.isDeleted ? R.string.popup_msg_restore : R.string.popup_msg_delete);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Runs the action chosen in the context menu, using the same numeric ids that
     * onCreateContextMenu assigned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo contextmenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu position counts the header row, so it is shifted back to an adapter index.
        int postion = contextmenuInfo.position - mListViewChat.getHeaderViewsCount();
        final VKMessage msg = mAdapter.getItem(postion);
        switch (item.getItemId())
        {
            case 1: addMessageToForwardReply(msg);  break;
            case 2:
                if (!msg.isEmpty() || !msg.action.isEmpty())
                {
                    String text = msg.action.isEmpty() ? msg.getText() : Html.fromHtml(AdapterChatDialog.getChatAction(msg)).toString();
                    Utils.copyToClipboard(text, this);
                    mToast.fast(R.string.toast_message_copied);
                }
                break;
            case 3: setMsgImportantReverse(msg); break; // "отметить сообщение";
            case 4: deleteOrRestoreMessage(msg); break;
            case 5: //forward
                // Enters forward mode with the long-pressed message already checked as the first
                // selection, and shows the forward panel.
                isForwardModeEnabled=true;
                msg.mIsChecked=true;
                mAdapter.notifyDataSetChanged();
                viewForwardsPanel.setVisibility(View.VISIBLE);
                mSelectedFwdMessages.add(msg);
                tvFwTitle.setText(R.string.hint_select_messages_to_fwd);
                break;
            case 6:
                resendMessageOnError(msg);
                break;
            case 7:// "открыть страничку";
                String user_id = msg.action_mid;
                ActivityWallView.startProfileActivity(mContext,user_id);
                break;
            // Graffiti is added to the local list directly, while stickers go through
            // saveStickerAsGraffiti. Either way the changed flag makes close sync the added
            // stickers, and the keyboard is refreshed.
            case 8://add sticker
                if (Attachment.hasGraffiti(msg))
                {
                    DBHelper.getInstance().addExternalSticker(msg.attachments.graffiti);
                    MyToast.toast(mContext, R.string.toast_sticker_added);
                }
                else if(Attachment.hasSticker(msg))
                {
                    CommonUtils.saveStickerAsGraffiti(this, msg.attachments.sticker);
                }
                Sets.set("added_stickers_changed", true);
                onStickerAdded();
                break;
            case 9://mark as read
                // Marks read here regardless of the auto-read setting, since the user asked for
                // it.
                msg.isRead=true;
                mAdapter.notifyDataSetChanged();
                markMessageAsRead(msg.id);
                break;

            // Opens the forwarded messages in a separate fragment by message id, passing the admin
            // community if any.
            case 10: FragmentSingleMessage.getInstance(msg.id,admin_group_id).show(getSupportFragmentManager(), "fwdmsg");break;
            case 11:editMessageDialog(msg,postion);break;
            case 12:pinMessage(msg);break;
            case 13:confirmKickUser(msg);break;
            case 14:MyToast.toastL(getActivity(),((VKSendMessage)msg).error_details);break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Edit box prefilled with the current text and the cursor at its end. An empty result shows a
     * toast and reopens the dialog with the message's stored text, not with what was typed.
     */
    private void editMessageDialog(final VKMessage msg,final int position)
    {
        View dlgView = UIUtils.inflate(mContext, R.layout.dialog_input);
        final TextView tvTitle=dlgView.findViewById(R.id.tvTitleInput);
        final EditText edt= dlgView.findViewById(R.id.edtMessage);
        edt.setText(msg.getText());
        tvTitle.setText(R.string.hint_write_message);
        UIUtils.setTextColotRes(tvTitle,R.color.md_grey_500);
        AlertDialog dlg= new AlertDialog.Builder(mContext)
                .setTitle(R.string.title_edit_message)
                .setView(dlgView)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSend, (dlg1, i) ->
                {
                    String text=edt.getText().toString().trim();
                    if(text.isEmpty())
                    {
                        MyToast.toast(mContext,R.string.toast_message_is_empty);
                        editMessageDialog(msg,position);
                    }else saveEditMessage(text,msg,position);
                })
                .create();
        // Focus and the soft keyboard are requested once the dialog is shown, when the field is
        // attached and can take focus.
        dlg.setOnShowListener((dlgInterface)->
        {
            edt.requestFocus();
            edt.setSelection(edt.getText().length());
            UIUtils.showSoftKeyboard(edt);
        });
        dlg.show();
    }

    /**
     * Sends messages.edit with keep_forward_messages and keep_snippets set to 1 so those parts
     * survive the edit.
     */
    private void saveEditMessage(String text,VKMessage msg,int position)
    {
        VkApi vkApi=new VkApi(getActivity());
        ArrayList params=VkApi.paramsAsList("peer_id="+msg.peer_id
                ,"message="+text,"message_id="+msg.id,"keep_forward_messages=1","keep_snippets=1");
        if(isAdminDialogs()) params.add("group_id="+admin_group_id);
        // Existing attachments are sent again as a string; when they serialize to an empty string
        // no attachment parameter is added.
        if(msg.attachments!=null)
        {
            String attaches=msg.attachments.toString();
            if(!attaches.isEmpty())
            {
                params.add("attachment="+attaches);
            }
        }
        // The list shows the new text before the request finishes; the result only sets isEdited
        // on success or shows the error code and description in a toast.
        msg.setText(text);
        mAdapter.notifyDataSetChanged();
        vkApi.apiThreadWithUiCallback("messages.edit", params, new VKCallback()
        {
            @Override
            public void onResult(VkApi vkApi)
            {
                if(vkApi.ok()) msg.isEdited=true;
                else
                {
                    MyToast.toast(getActivity(),"#"+vkApi.getError()+" Ошибка при сохранении сообщения:\n"+vkApi.getErrorDescription());
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Pins the message in this peer. When the long poll is down no pin event will arrive, so the
     * list is reloaded to show the change.
     */
    private void pinMessage(VKMessage msg)
    {
        new VkApi(getActivity()).apiThreadWithUiCallback(new VKCallback()
        {
            @Override
            public void onResult(VkApi vkApi)
            {
                if(vkApi.hasError()) MyToast.toastL(mContext,getString(R.string.toast_error_pin_msg,vkApi.getError()+" "+vkApi.getErrorDescription()));
                else if(longPollDisconnected) reloadList();
            }
        },"messages.pin","peer_id",peer_id,"message_id",msg.id+"");
    }

    /**
     * Retries a failed send from the context menu.
     */
    private void resendMessageOnError(VKMessage msg)
    {
        VKSendMessage sendmsg = (VKSendMessage) msg;
        // если ошибка при отправке графити то для повторной отправки нужно выполнить отправку заново
        if (Attachment.hasGraffiti(sendmsg) && sendmsg.payload != null)
        {
            // A graffiti sent from a sticker keeps that Sticker in payload; its placeholder is
            // dropped and the whole upload starts over. Other messages are sent again as the same
            // object.
            Sticker graffiti = (Sticker)sendmsg.payload;
            synchronized (lockList)
            {
                mAdapter.mList.remove(msg);
                mAdapter.notifyDataSetChanged();
            }
            sendGraffiti(graffiti);
        } else sendMessage(sendmsg);
    }

    /**
     * Deletes a live message, or restores a deleted one with messages.restore.
     */
    private void deleteOrRestoreMessage(VKMessage msg)
    {
        if (!msg.isDeleted)
        {
            // Deletion for everyone is offered only for own messages, or for others' chat messages
            // when the user is a chat moderator. Example: an incoming message in a private dialog
            // gives false, so it is deleted for self only. Messages aged 86400 s or more skip the
            // prompt too, e.g. sent at 100000 and now 190000 gives 90000.
            long date = msg.date;
            // если сообщение не наше то разрешаем удаление только для себя
            // если с группы то тоже
            boolean delete_for_all = !(isChat && !msg.out && !isAdminCurrentUser || !isChat && !msg.out);
            // если удаление для всех и сообщению >= 24 ч то только для себя
            if (!delete_for_all || (System.currentTimeMillis() / 1000 - date) >= 86400)
                deleteMessage(msg,false);
            else
                dialogConfirmDelete(msg);
        }
        else
        {
            // Restore is sent on a worker thread and the flag flips at once without waiting for
            // the result.
            ArrayList params=VkApi.paramsAsList("message_id="+msg.id);
            if(isAdminDialogs()) params.add("group_id="+admin_group_id);
            new VkApi().threadApi("messages.restore", params);
            msg.isDeleted=!msg.isDeleted;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Confirmation dialog whose checkbox decides whether the deletion applies to everyone.
     */
    private void dialogConfirmDelete(final VKMessage msg)
    {
        View dialog_delete = UIUtils.inflate(mContext, R.layout.dialog_delete_message);
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.title_delete)
                .setView(dialog_delete)
                .setPositiveButton(R.string.title_delete,(dlg, which) ->
                {
                    // The checkbox is read at click time from the inflated layout.
                    final CheckBox chkDeleteForAll = (CheckBox)dialog_delete.findViewById(R.id.chkDeleteForAll);
                    boolean forAll=chkDeleteForAll.isChecked();
                    deleteMessage(msg,forAll);
                })
                .setNegativeButton(R.string.btnCancel, null)
                .show();
    }

    /**
     * Fire-and-forget messages.delete with delete_for_all as 1 or 0.
     */
    private void deleteMessage(VKMessage msg,boolean for_all)
    {
        String forAllValue = for_all ? "1" : "0";
        ArrayList params=VkApi.paramsAsList( "message_ids=" + msg.id, "delete_for_all=" + forAllValue);
        if(isAdminDialogs()) params.add("group_id="+admin_group_id);
        new VkApi().threadApi("messages.delete",params);
        synchronized (lockList)
        {
            msg.isDeleted = true;
            // Deleted-for-self messages stay in the list marked deleted, so they can still be
            // restored; deleted-for-all messages are removed from the list.
            if(for_all) mAdapter.mList.remove(msg);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Disables input for a conversation the user cannot write to; only reason 925 also marks the
     * chat a read-only channel for the menus.
     */
    private void setReadOnlyView(int reason)
    {
        mEditMsg.setText("");
        // Reason 945 (closed by admins) gets its own hint; any other reason gets the read-only
        // hint.
        mEditMsg.setHint(reason==945 ? "Чат закрыт админстраторами" : "Только для чтения");
        mEditMsg.setEnabled(false);
        btnSend.setVisibility(View.GONE);
        btnShowStickersKbrd.setVisibility(View.GONE);
        btnShowAttachments.setVisibility(View.GONE);
        invalidateOptionsMenu();
        if(reason==925) isReadOnlyChannel =true;
    }

    /**
     * Creates the keyboard once and binds it to the message field. A set sticker goes through the
     * upload path, while recent and added graffiti are already on the server and are sent by id.
     */
    private void setStickersKeyboard()
    {
        if (mStickersKeyboard == null) mStickersKeyboard = new StickersKeyboard(getActivity());
        // In admin mode the keyboard receives the community id with its minus sign.
        if(isAdminDialogs()) mStickersKeyboard.setAdminGroup("-"+admin_group_id);
        mStickersKeyboard.setEmojiconEditText(mEditMsg);
        mStickersKeyboard.setOnStickerSelected(new Callback()
        {
            @Override
            public void onCallback(Object data, int code)
            {
                Sticker g = (Sticker) data;
                sendGraffiti(g);
            }
        });
        mStickersKeyboard.setOnRecentStickerSelected(new Callback()
        {
            @Override
            public void onCallback(Object data, int code)
            {
                Attachment.Graffiti gr = (Attachment.Graffiti) data;
                sendGraffiti(gr);
            }
        });
        mStickersKeyboard.setOnAddedStickerClick(new Callback()
        {
            @Override
            public void onCallback(Object data, int code)
            {
                Attachment.Graffiti gr = (Attachment.Graffiti) data;
                sendGraffiti(gr);
                mStickersKeyboard.updateRecent();
            }
        });
        // The keyboard is inflated into its container and the stickers button toggles it.
        mStickersKeyboard.inflateTo((ViewGroup) getView(R.id.layoutStickersFragments));
        mStickersKeyboard.setOnShowKeyBoardListener(this,btnShowStickersKbrd);
    }

    /**
     * Sends a sticker file as graffiti. When the image setting is on it goes as a photo instead.
     * An id already uploaded by the same sender is reused; otherwise the file is uploaded first
     * and the returned id is cached for next time.
     */
    public void sendGraffiti(final Sticker sticker)
    {
        if(CommonUtils.sendGraffitiAsImage())
        {
            sendGraffitiAsImage(sticker,false);
            return;
        }
        // The cache is looked up per uploader: the community (with a minus) in admin mode,
        // otherwise the current user.
        String userId=isAdminDialogs() ? "-"+admin_group_id : VkApi.getUserId();
        Attachment.Graffiti graffiti =DBHelper.getInstance().getStickerById(sticker.set_id,sticker.filename,userId);
        if (graffiti != null)
        {
            sendGraffiti(graffiti);
            return;
        }
        // Sticker files live under the stickers folder as set_id/filename.
        final File file = new File(CommonUtils.getStickersDir(), sticker.set_id + "/" + sticker.filename);
        if (!file.exists())
        {
            MyToast.toast(this, R.string.toast_error_file_not_found);
            return;
        }
        // The placeholder shows the local file at once and takes the text typed so far, clearing
        // the field.
        final VKSendMessage vmsg = new VKSendMessage(getActivity(), onMessageSendCallback,admin_group_id);
        vmsg.setText(mEditMsg.getText().toString().trim());
        mEditMsg.setText("");
        vmsg.isChat = isChat;
        vmsg.peer_id = peer_id;
        vmsg.send_state = VKSendMessage.SEND_STATE.SENDING;
        vmsg.date = System.currentTimeMillis() / 1000;
        vmsg.out = true;
        vmsg.isRead = false;
        // An Attachment built from null starts empty; the local file URI fills the graffiti slot
        // for display.
        vmsg.attachments = new Attachment(null);
        final Attachment.Graffiti gr = new Attachment.Graffiti();
        gr.url = Uri.fromFile(new File(file.getPath())).toString();
        vmsg.attachments.graffiti = gr;
        // The Sticker stays in payload so a failed send can restart the upload from
        // resendMessageOnError.
        vmsg.payload = sticker;
        synchronized (lockList)
        {
            mAdapter.mList.add(vmsg);
            mAdapter.notifyDataSetChanged();
        }
        // Selecting the adapter count jumps to the bottom, where the placeholder was added.
        mListViewChat.setSelection(mAdapter.getCount());
        // Pending reply ids move into this message and the reply previews are removed.
        if(!mForwardMessagesIds.isEmpty())
        {
            vmsg.putForwardMessages(mForwardMessagesIds,true);
            mForwardMessagesIds.clear();
            mLayerReplies.removeAllViews();
        }
        new Thread()
        {
            @Override
            public void run()
            {
                // Cached images are trimmed before the upload to leave memory for it.
                mAdapter.imageCache.freeMem();
                Object response;
                // Only one graffiti or image upload runs at a time across the activity instances.
                synchronized (lockUpload)
                {
                    String title = sticker.getTitleForDoc();
                    String gid = isAdminDialogs() ? admin_group_id : null;
                    response = new UploadHelper(getActivity()).setRequiredDocs(isAdminDialogs())
                            .uploadGraffiti(file.getPath(), title,null,gid);
                }
                // UploadHelper returns a Graffiti on success and null or the failing VkApi
                // otherwise; the VkApi supplies the error code and description for the toast.
                if (response == null || ((response instanceof VkApi)))
                {
                    String errStr = "";
                    if(response!=null)
                    {
                        VkApi vkApi=(VkApi)response;
                        errStr = "#" + vkApi.getError() + " ";
                        errStr += vkApi.getErrorDescription();
                    }
                    // One known server error text gets a longer hint telling the user what to
                    // enable in the community; other errors show the raw code and description.
                    if(errStr.contains("User can't upload docs to this group"))
                        MyToast.toastL(mContext, "Send sticker error\nДля отправки граффити от имени группы включите раздел Файлы в группе");
                    else MyToast.toastL(mContext, "Send sticker error\n"+errStr);
                    // Marking the placeholder failed lets the context menu offer a retry; the
                    // redraw is posted to the UI thread.
                    vmsg.send_state = VKSendMessage.SEND_STATE.ERROR;
                    if (response==null) mAdapter.imageCache.freeMem();
                    onUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    return;
                }
                final Attachment.Graffiti serverGraffiti=(Attachment.Graffiti)response;
                // Caches the server id under the sticker's set and file name, so the next send of
                // the same sticker skips the upload.
                DBHelper.getInstance().saveStickerIdentifier(sticker.set_id, sticker.filename,serverGraffiti);
                onUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The server object keeps the local file URI so the bubble does not reload
                        // the picture.
                        serverGraffiti.url = gr.url;
                        vmsg.attachments.graffiti = serverGraffiti;
                        mAdapter.notifyDataSetChanged();
                        mListViewChat.setSelection(mAdapter.getCount());
                        // The uploaded graffiti is a document, so it is attached as a doc with the
                        // server owner and id.
                        MsgAttach attach = new MsgAttach();
                        attach.type = "doc";
                        attach.owner_id = serverGraffiti.owner_id;
                        attach.media_id = serverGraffiti.id;
                        HashMap<String,MsgAttach> attaches=new HashMap<>();
                        attaches.put(attach.getId(), attach);
                        vmsg.msg_attaches =attaches;
                        sendMessage(vmsg);
                        mStickersKeyboard.updateRecent();
                    }
                });
            }
        }.start();
    }

    /**
     * Sends a sticker or an image as a plain photo. With asImage false the sticker file is taken
     * from the stickers folder; with true, image_url already holds a file path.
     */
    private void sendGraffitiAsImage(final Sticker sticker,boolean asImage)
    {
        String userId=isAdminDialogs() ? admin_group_id : VkApi.getUserId();
        File tmpFile=null;
        if(!asImage)
        {
            tmpFile = new File(CommonUtils.getStickersDir(), sticker.set_id + "/" + sticker.filename);
            if (!tmpFile.exists())
            {
                MyToast.toast(this, R.string.toast_error_file_not_found);
                return;
            }
        }else tmpFile=new File(sticker.image_url);

        final File file=tmpFile;

        final VKSendMessage vmsg = new VKSendMessage(getActivity(), onMessageSendCallback,admin_group_id);
        vmsg.setText(mEditMsg.getText().toString().trim());
        mEditMsg.setText("");
        vmsg.isChat = isChat;
        vmsg.peer_id = peer_id;
        vmsg.send_state = VKSendMessage.SEND_STATE.SENDING;
        vmsg.date = System.currentTimeMillis() / 1000;
        vmsg.out = true;
        vmsg.isRead = false;
        vmsg.attachments = new Attachment(null);
        // The placeholder photo shows the local file as a square of the sticker size until the
        // server photo arrives.
        final Attachment.Photo photo = new Attachment.Photo();
        photo.photo_604 = Uri.fromFile(new File(file.getPath())).toString();
        photo.srcW=photo.srcH=CommonUtils.getStickerSize();
        vmsg.attachments.images.add(photo);
        synchronized (lockList)
        {
            mAdapter.mList.add(vmsg);
            mAdapter.notifyDataSetChanged();
        }
        mListViewChat.setSelection(mAdapter.getCount());
        if(!mForwardMessagesIds.isEmpty())
        {
            vmsg.putForwardMessages(mForwardMessagesIds,true);
            mForwardMessagesIds.clear();
            mLayerReplies.removeAllViews();
        }
        // Upload thread for the photo variant; it follows the same failure contract as the
        // graffiti upload.
        new Thread()
        {
            @Override
            public void run()
            {
                mAdapter.imageCache.freeMem();
                Object response=null;
                synchronized (lockUpload)
                {
                    String gid = isAdminDialogs() ? admin_group_id : null;
                    response = new UploadHelper(getActivity()).setRequiredDocs(isAdminDialogs())
                            .uploadGraffitiAsImage(file.getPath(), null, gid,null);
                }
                // A null or VkApi response is a failure and leaves the placeholder in the error
                // state.
                if (response == null || ((response instanceof VkApi)))
                {
                    String errStr = "";
                    if(response!=null)
                    {
                        VkApi vkApi=(VkApi)response;
                        errStr = "#" + vkApi.getError() + " ";
                        errStr += vkApi.getErrorDescription();
                    }
                    if(errStr.contains("User can't upload docs to this group"))
                        MyToast.toastL(mContext, "Send sticker error\nДля отправки граффити от имени группы включите раздел Файлы в группе");
                    else MyToast.toast(mContext, "Send sticker error\n"+errStr);
                    vmsg.send_state = VKSendMessage.SEND_STATE.ERROR;
                    if (response==null) mAdapter.imageCache.freeMem();
                    onUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    return;
                }
                // On success the local preview URI replaces the server one for display, and the
                // placeholder's only image becomes the server photo.
                final Attachment.Photo serverImage=(Attachment.Photo)response;
                onUiThread(()->
                {
                    serverImage.photo_604 = photo.photo_604;
                    vmsg.attachments.images.clear();
                    vmsg.attachments.images.add(serverImage);
                    mAdapter.notifyDataSetChanged();
                    mListViewChat.setSelection(mAdapter.getCount());
                    MsgAttach attach = new MsgAttach();
                    attach.type = "photo";
                    attach.owner_id = serverImage.owner_id;
                    attach.media_id = serverImage.id;
                    HashMap<String,MsgAttach> attaches=new HashMap<>();
                    attaches.put(attach.getId(), attach);
                    vmsg.msg_attaches =attaches;
                    sendMessage(vmsg);
                    mStickersKeyboard.updateRecent();
                });
            }
        }.start();
    }

    /**
     * Entry point after picking an image. A plain photo goes straight to uploadPhoto; a sticker
     * first gets a confirmation dialog with a preview.
     */
    void dialogSendImageAsSticker(String image_url,boolean isSticker)
    {
        if(!isSticker)
        {
            uploadPhoto(image_url);
            return;
        }
        // The dialog body is built in code: explanatory text above a 128 by 128 pixel preview.
        ScrollView sv = new ScrollView(this);
        LinearLayout linearLayout = new LinearLayout(this);
        sv.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = UIUtils.getPixelsFromDp(16);
        linearLayout.setPadding(padding, padding, padding, padding);

        TextView tv = new TextView(this);
        tv.setText(R.string.text_info_image_as_sticker);
        linearLayout.addView(tv);
        final ImageView img = new ImageView(this);
        linearLayout.addView(img);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();

        // These sizes are raw pixels, not dp, so the preview looks smaller on denser screens.
        layoutParams.height = 128;
        layoutParams.width = 128;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        img.setAdjustViewBounds(true);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap bitmap=null;

        // Running out of memory only leaves the preview blank; the user can still confirm and
        // send.
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 halves each side; a 2000 by 1000 image decodes at 1000 by 500, a
            // quarter of the pixels.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(image_url, options);
            img.setImageBitmap(bitmap);
        } catch (OutOfMemoryError e)
        {
        }
        final Bitmap finalBitmap = bitmap;
        // Both buttons detach and recycle the preview bitmap, since the dialog cannot be cancelled
        // any other way.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.btnSendSticker)
                .setView(sv)
                .setNegativeButton(R.string.btnCancel, (dlg, which) ->
                {
                    img.setImageBitmap(null);
                    if (finalBitmap != null && !finalBitmap.isRecycled()) finalBitmap.recycle();
                })
                .setPositiveButton(R.string.btnSendSticker,(dlg, which)->
                {
                    Analytics.sendReport("Info","sendedImageAsSticker");
                    uploadImageAsSticker(image_url);
                    img.setImageBitmap(null);
                    if (finalBitmap != null && !finalBitmap.isRecycled()) finalBitmap.recycle();
                })
                .show();
    }

    /**
     * Uploads a picked image as graffiti, or as a photo when the image setting is on. A successful
     * upload is cached under the "custom" set and, when auto-add is on (the default), also added
     * to the user's stickers.
     */
    private void uploadImageAsSticker(final String image_url)
    {
        if(CommonUtils.sendGraffitiAsImage())
        {
            Sticker sticker=new Sticker();
            sticker.image_url=image_url;
            sendGraffitiAsImage(sticker,true);
            return;
        }
        final File file=new File(image_url);
        if (!file.exists())
        {
            MyToast.toast(this, R.string.toast_error_file_not_found);
            return;
        }
        final VKSendMessage vmsg = new VKSendMessage(getActivity(), onMessageSendCallback,admin_group_id);
        vmsg.setText(mEditMsg.getText().toString().trim());
        mEditMsg.setText("");
        vmsg.isChat = isChat;
        vmsg.peer_id = peer_id;
        vmsg.send_state = VKSendMessage.SEND_STATE.SENDING;
        vmsg.date = System.currentTimeMillis() / 1000;
        vmsg.out = true;
        vmsg.isRead = false;
        vmsg.attachments = new Attachment(null);
        // Empty URLs give the placeholder bubble an empty graffiti until the server copy arrives.
        final Attachment.Graffiti tmpGraffiti=new Attachment.Graffiti();
        tmpGraffiti.url="";
        tmpGraffiti.preview_url="";
        vmsg.attachments.graffiti=tmpGraffiti;
        // Here the reply ids move before the placeholder is added to the list, unlike the sticker
        // paths.
        if(!mForwardMessagesIds.isEmpty())
        {
            vmsg.putForwardMessages(mForwardMessagesIds, true);
            mForwardMessagesIds.clear();
            mLayerReplies.removeAllViews();
        }
        synchronized (lockList)
        {
            mAdapter.mList.add(vmsg);
            mAdapter.notifyDataSetChanged();
        }
        mListViewChat.setSelection(mAdapter.getCount());
        if(tvListIsEmpty.getVisibility()==View.VISIBLE) tvListIsEmpty.setVisibility(View.GONE);
        new Thread()
        {
            @Override
            public void run()
            {
                Object response;
                synchronized (lockUpload)
                {
                    // Upload under lockUpload; admin_group_id is null outside admin mode.
                    response =new UploadHelper(getActivity()).uploadGraffiti(file.getPath(),null,null,admin_group_id);
                }
                // On failure the code and error text are kept in error_details for the context
                // menu.
                if (response == null || (response instanceof VkApi))
                {
                    MyToast.toast(mContext, "Send sticker error");
                    vmsg.send_state = VKSendMessage.SEND_STATE.ERROR;
                    if(response instanceof VkApi)
                    {
                        VkApi vkApi=(VkApi)response;
                        vmsg.error_details="#" + vkApi.getError() + " "+vkApi.getLastErrorText();
                    }
                    return;
                }
                final Attachment.Graffiti serverGraffiti=(Attachment.Graffiti)response;
                // Cached under the "custom" set with owner_id_id as the name, e.g. owner 5 and id
                // 77 give "5_77".
                DBHelper.getInstance().saveStickerIdentifier("custom", serverGraffiti.owner_id+"_"+serverGraffiti.id,serverGraffiti);
                // Auto-add marks the added stickers as changed so close syncs them, and the
                // keyboard's added tab is refreshed after sending.
                boolean autoadd =Sets.getBoolean("setting_autoadd_imagesticker",true);
                if(autoadd)
                {
                    DBHelper.getInstance().addExternalSticker(serverGraffiti);
                    Sets.set("added_stickers_changed", true);
                }
                onUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        vmsg.attachments.graffiti=serverGraffiti;
                        mAdapter.notifyDataSetChanged();

                        MsgAttach attach = new MsgAttach();
                        attach.type = "doc";
                        attach.owner_id = serverGraffiti.owner_id;
                        attach.media_id = serverGraffiti.id;
                        HashMap<String,MsgAttach> attaches=new HashMap<>();
                        attaches.put(attach.getId(), attach);

                        vmsg.msg_attaches =attaches;
                        sendMessage(vmsg);
                        if(autoadd) onStickerAdded();
                    }
                });
            }
        }.start();
    }

    /**
     * Отправка графити
     */
    void sendGraffiti(Attachment.Graffiti gr)
    {
        // Sends an already uploaded graffiti by reference, with no upload, and records it as
        // recently used.
        VKSendMessage vmsg = new VKSendMessage(getActivity(), onMessageSendCallback,admin_group_id);
        vmsg.setText(mEditMsg.getText().toString().trim());
        mEditMsg.setText("");
        vmsg.isChat = isChat;
        vmsg.peer_id = peer_id;
        vmsg.send_state = VKSendMessage.SEND_STATE.SENDING;
        vmsg.date = System.currentTimeMillis() / 1000;
        vmsg.out = true;
        vmsg.isRead = false;
        vmsg.attachments = new Attachment(null);
        vmsg.attachments.graffiti = gr;
        synchronized (lockList)
        {
            mAdapter.mList.add(vmsg);
            mAdapter.notifyDataSetChanged();
        }
        if(!mForwardMessagesIds.isEmpty())
        {
            vmsg.putForwardMessages(mForwardMessagesIds,true);
            mForwardMessagesIds.clear();
            mLayerReplies.removeAllViews();
        }
        mListViewChat.setSelection(mAdapter.getCount());
        // The graffiti goes as a doc attachment, with its access key when present.
        MsgAttach attach = new MsgAttach();
        attach.type = "doc";
        attach.owner_id = gr.owner_id;
        attach.media_id = gr.id;
        attach.access_key=gr.acc_key;
        HashMap<String,MsgAttach> attaches=new HashMap<>();
        attaches.put(attach.getId(), attach);
        vmsg.msg_attaches =attaches;
        sendMessage(vmsg);

        // Graffiti from the added list is looked up under "added" as owner_id_id for the current
        // user; a first use stores it, later uses only bump its recent entry. Other graffiti are
        // bumped when they have a local database id.
        if (gr.localType.equals("added"))
        {
            String id=gr.owner_id+"_"+gr.id;
            Attachment.Graffiti recentGraffiti=DBHelper.getInstance().getStickerById("added", id,VkApi.getUserId());
            if(recentGraffiti==null)
                DBHelper.getInstance().saveStickerIdentifier("added",gr.owner_id+"_"+gr.id,gr,VkApi.getUserId());
            else DBHelper.getInstance().saveRecentStickerId(recentGraffiti.local_db_id,gr.owner_id);

        } else if(gr.local_db_id!=0) DBHelper.getInstance().saveRecentStickerId(gr.local_db_id,gr.owner_id);
    }

    /**
     * Smooth scroll after a delay, so the list has laid out rows just added or space given up to
     * the soft keyboard.
     */
    private void scrollListViewAfterContentAdded(final int scrollTo, long delay)
    {
        mListViewChat.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mListViewChat.smoothScrollToPosition(scrollTo);
            }
        }, delay);
    }

    /**
     * isLoading is raised before the request so the scroll listener waits for this page.
     */
    private void loadMessages()
    {
        isLoading = true;
        new LoadHistory().execute();
    }

    /**
     * Starts a new long-poll connection limited to this peer, resuming from the last known ts and
     * scoped to the community in admin mode.
     */
    private void connectToLongPoll()
    {
        mLongPoll = new LongPoll();
        mLongPoll.init(onLongPollCallback);
        mLongPoll.setListenPeer(peer_id);
        mLongPoll.setLastTS(mLastLongPollTS);
        if(isAdminDialogs()) mLongPoll.setGroupId(admin_group_id);
        mLongPoll.connect();
    }

    /**
     * Reloads the keyboard's sticker sets, for example after the stickers list screen returns.
     */
    public void updateKeyboard()
    {
        if (mStickersKeyboard != null)  mStickersKeyboard.updateStickers();
    }

    /**
     * Uploads a picked file as a message photo and shows it as a tile in the attachment row. The
     * photo joins msg_attaches only after the server saves it, so an unfinished upload cannot be
     * sent.
     */
    private void uploadPhoto(final String path)
    {
        if (!new File(path).exists())
        {
            mToast.fast(R.string.toast_error_file_not_found);
            return;
        }

        // проверим фоторазрешения
        if (!VkApi.hasPermisson("photos"))
        {
            // Without photo access, the permission helper asks for extra scopes and calls this
            // method again once they are accepted.
            new VKPermissionsHelper(this)
                    .setOnAcceptedCallback(new Callback()
                    {
                        @Override
                        public void onCallback(Object data, int code)
                        {
                            uploadPhoto(path);
                        }
                    })
                    .assignToOnResult(getActivity()).requestPermissions(getString(R.string.title_upload_photo), getString(R.string.text_request_permission_photos), CommonUtils.ADDITIONAL_SCOPES);
            return;
        }

        // Ten attachments is the cap; only finished uploads are counted here.
        if (msg_attaches.size() >= 10)
        {
            MyToast.toast(mContext, R.string.toast_attachmnets_limit);
            return;
        }

        final View imageAttach = getLayoutInflater().inflate(R.layout.msg_send_photo_attached, null);
        layerScrollMsgAttaches.addView(imageAttach);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The thumbnail is decoded at a third of each side, then center-cropped to 148 by 148
        // pixels.
        options.inSampleSize = 3;

        Bitmap bm = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path, options), 148, 148);
        final ImageView img = (ImageView) UIUtils.getView(imageAttach, R.id.image);
        img.setImageBitmap(bm);
        final TextView tvPercent=(TextView) UIUtils.getView(imageAttach, R.id.tvPercentUpload);
        tvPercent.setText("loading...");
        final View btnRemove = UIUtils.getView(imageAttach, R.id.remove);
        // Set when the user removes the tile, so an upload that finishes later is not added to the
        // message.
        final boolean[] removed = {false};
        btnRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tag is set only after a successful upload, so removing a tile that is still
                // uploading touches no map entry.
                removed[0] = true;
                // remove msg from map
                if (view.getTag() != null)
                {
                    String id = view.getTag().toString();
                    msg_attaches.remove(id);
                }
                // The tile shrinks to its centre over 120 ms; when that ends, the thumbnail is
                // detached and recycled and the tile is removed.
                final Bitmap finalBm = bm;

                Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(120);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        img.setImageBitmap(null);
                        if (finalBm != null && !finalBm.isRecycled())
                            finalBm.recycle();
                        layerScrollMsgAttaches.removeView(imageAttach);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                imageAttach.startAnimation(anim);
            }
        });
        new Thread()
        {
            @Override
            public void run()
            {
                VkApi vk = new VkApi(ActivityDialog.this);
                try
                {
                    // The upload server comes from photos.getMessagesUploadServer, with the
                    // community id in admin mode; an error response jumps to the catch block.
                    if(!isAdminDialogs()) vk.api("photos.getMessagesUploadServer");
                        else vk.api("photos.getMessagesUploadServer","group_id",admin_group_id);
                    if (vk.hasError()) throw new Exception(vk.getResponse());

                    String url = vk.getResponseString("upload_url");

                    vk.uploadPhoto(url, path, new Callback()
                    {
                        @Override
                        public void onCallback(Object uploadResult, final int percent)
                        {
                            onUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // At 100 percent the file is sent but the photo still has to
                                    // be saved, so the label returns to the loading text.
                                    if (percent == 100) tvPercent.setText("loading...");
                                    else tvPercent.setText(percent + " %");
                                }
                            });
                        }
                    });

                    // The upload response's server, photo and hash fields are passed to
                    // photos.saveMessagesPhoto.
                    String response = vk.getResponse();
                    // json to string to send in "saveMessagesPhoto"
                    JSONObject json = new JSONObject(response);
                    String server = json.getString("server");
                    String photo = json.getString("photo");
                    String hash = json.getString("hash");
                    ArrayList paramas=VkApi.paramsAsList("photo=" + photo,"server=" + server,"hash=" + hash);
                    if(isAdminDialogs()) paramas.add("group_id="+admin_group_id);
                    // save photo
                    vk.api("photos.saveMessagesPhoto",paramas);
                    if (vk.hasError()) throw new Exception(vk.getResponse());

                    // The first saved photo's owner_id and id identify the attachment.
                    JSONObject objImage = vk.getResponseArray().getJSONObject(0);
                    String owner_id = objImage.getString("owner_id");
                    String media_id = objImage.getString("id");
                    final MsgAttach attach = new MsgAttach();
                    attach.type = "photo";
                    attach.owner_id = owner_id;
                    attach.media_id = media_id;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            tvPercent.setVisibility(View.INVISIBLE);
                            // Skipped if the tile was removed or detached while the upload ran.
                            if (removed[0] || imageAttach.getParent() == null) return;
                            // The same random id is the map key and the remove button's tag,
                            // linking the tile to its entry.
                            msg_attaches.put(attach.getRandomId(), attach);
                            btnRemove.setTag(attach.getRandomId());
                        }
                    });
                } catch (Exception e)
                {
                    e.printStackTrace();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            tvPercent.setText("error");
                            UIUtils.setTextColotRes(tvPercent, R.color.md_red_400);
                            // After a failure, tapping the picture removes the tile and starts the
                            // upload of the same file again.
                            img.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    //Удалим сами и загрузим заново
                                    btnRemove.performClick();
                                    uploadPhoto(path);
                                }
                            });
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Opens the image picker for a photo or a sticker, first asking on Android 6 and later for
     * storage access if it is missing.
     */
    private void selectImageAsSticker(boolean isSticker)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                MyToast.toast(mContext, R.string.toast_required_externalstorage_permission_read);
                // After this request the picker is not reopened directly; the permission result
                // reopens the attachments popup.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.ACTION_REQUEST_PERMISSION_API23);
                return;
            }
        showImageChooser(isSticker ? Const.ACTION_SELECT_IMAGE_FOR_STICKER : Const.ACTION_SELECT_IMAGE_FOR_ATTACH);
    }

    /**
     * On a grant the attachments popup opens again, so the user chooses the attachment type once
     * more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == Const.ACTION_REQUEST_PERMISSION_API23 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            if(!isFinishing()) btnShowAttachments.performClick();
        }
    }

    /**
     * Back first closes the sub drawer, then the sticker keyboard, then forward mode, and only
     * then leaves the dialog.
     */
    @Override
    public void onBackPressed()
    {
        if(mSubDrawer.onBackPress()) return;
        if (mStickersKeyboard.isVisible())
        {
            mStickersKeyboard.hide();
            btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.ic_stickers_keybrd, R.color.color_chat_button));
            return;
        }
        if(isForwardModeEnabled) clearForwardMessagesList(true);
        else close();
    }

    /**
     * Leaves the dialog: saves a non-empty draft, releases chat info, stops the long poll and
     * syncs added stickers when they changed.
     */
    @Override
    public void close()
    {
        // Stored under the same key readDialogDraftText reads, so the text returns the next time
        // this dialog opens.
        if(mEditMsg.getText().length()>0)
        {
            String text= mEditMsg.getText().toString();
            String _dialog_id=isChat ? "chat_"+peer_id : peer_id;
            DBHelper.getInstance().setOption("draft_msg_"+_dialog_id,text);
        }

        if (isChat)  StaticStorage.release(dialogInfo);

        if(mLongPoll!=null) mLongPoll.disconnect();
        AdHelper.onCloseActivity(this);
        if (Sets.getBoolean("added_stickers_changed", false)) new SyncUserStorage().syncSaveAdded();

        finish();
    }

    /**
     * Keeps the long-poll ts and drops the connection; the null reference makes onResume build a
     * new one.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if(mLongPoll!=null)
        {
            mLastLongPollTS=mLongPoll.getLastTS();
            mLongPoll.disconnect();
            mLongPoll=null;
        }
        VoiceOpenHelper.onCloseActivity();
        // Lets the adapter's image cache pause while the screen is hidden.
        if(mAdapter!=null) mAdapter.imageCache.onPause();
    }

    /**
     * A tap on a message toggles its selection in forward mode; otherwise it opens the same
     * context menu as a long press.
     */
    AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Positions below the header count belong to the header row.
            if(position<=mListViewChat.getHeaderViewsCount()-1) return;
            if(isForwardModeEnabled)
            {
                VKMessage msg=mAdapter.getItem(position-mListViewChat.getHeaderViewsCount());
                msg.mIsChecked = !msg.mIsChecked;
                if(msg.mIsChecked) mSelectedFwdMessages.add(msg);
                else mSelectedFwdMessages.remove(msg);

                // Sending is enabled only while at least one message is checked, and the title
                // shows the count.
                btnSendForwards.setEnabled(!mSelectedFwdMessages.isEmpty());
                tvFwTitle.setText("Выбрано "+mSelectedFwdMessages.size()+" сообщений для пересылки");
                mAdapter.notifyDataSetChanged();
            }
            else view.showContextMenu();
        }
    };

    /**
     * Attachment choices shown from the paperclip button; they reuse the options-menu ids and
     * actions.
     */
    private void showAttachmentsSelectPopup(View view)
    {
        PopupMenu menu=new PopupMenu(this,view);
        menu.getMenu().add(0,R.string.action_title_photo,0,R.string.action_title_photo);
        menu.getMenu().add(0,R.string.action_title_document,0,R.string.action_title_document);
        menu.getMenu().add(0,R.string.menu_send_image_as_sticker,0,R.string.menu_send_image_as_sticker);

        menu.setOnMenuItemClickListener((menuItem)->
        {
            switch (menuItem.getItemId())
            {
                case R.string.action_title_photo:selectImageAsSticker(false);    break;
                case R.string.menu_send_image_as_sticker:selectImageAsSticker(true);break;
                case R.string.action_title_document: showDocumentsForAttachment(); break;
            }
            return true;
        });
        menu.show();
    }

    /**
     * Shared click handler for the error label, send, attachments, forward panel buttons and the
     * toolbar avatar and title.
     */
    final View.OnClickListener onClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // Tapping the error label retries the page that failed.
                case R.id.tvErrorStatus:
                    tvErrorStatus.setVisibility(View.GONE);
                    isError = false;
                    isLoading = true;
                    new LoadHistory().execute(); // try reload
                    break;
                case R.id.btnSendMsg:
                    createAndSendMessage();
                    break;
                case R.id.btnShowAttachments:
                    showAttachmentsSelectPopup(v);
                    break;

                case R.id.btnSendForwards:
                    // Nothing is forwarded while no message is checked.
                    if(mSelectedFwdMessages.size()==0) return;
                    MessageForwarder pForwarder=new MessageForwarder();
                    pForwarder.show(mSelectedFwdMessages);
                    break;

                case R.id.btnCancelForwards:clearForwardMessagesList(true);break;

                // Private and community dialogs open the peer's profile; chats open the member
                // list.
                case R.id.avaChat:
                case R.id.layerChatInfo:
                    if (!isChat)
                        ActivityWallView.startProfileActivity(mContext,peer_id,true);
                    else showConversationInfo();
                    break;
            }
        }
    };

    /**
     * Leaves forward mode. With animation, the panel slides left by its own width and then hides
     * with its offset reset, so the next show starts in place.
     */
    private void clearForwardMessagesList(boolean isAnimate)
    {
        if(isAnimate)
        {
            viewForwardsPanel.animate().setDuration(350).translationX(viewForwardsPanel.getWidth()*-1).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation) {
                    viewForwardsPanel.setVisibility(View.GONE);
                    viewForwardsPanel.setTranslationX(0);
                }
            });
        }else viewForwardsPanel.setVisibility(View.GONE);
        // Selection flags are cleared on the messages themselves as well as in the list.
        isForwardModeEnabled=false;
        for (VKMessage msg:mSelectedFwdMessages) msg.mIsChecked=false;
        mSelectedFwdMessages.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Lets the user attach one of their existing documents; it needs no upload, so its tile is
     * added at once.
     */
    void showDocumentsForAttachment()
    {
        FragmentDocuments fragment=FragmentDocuments.newInstance(new Callback()
        {
            @Override
            public void onCallback(Object data, int code)
            {
                final Attachment.Doc doc=(Attachment.Doc)data;
                final View imageAttach = getLayoutInflater().inflate(R.layout.msg_send_photo_attached, null);
                layerScrollMsgAttaches.addView(imageAttach);
                final TextView tvPercent=(TextView) UIUtils.getView(imageAttach, R.id.tvPercentUpload);
                tvPercent.setVisibility(View.GONE);
                ImageView img = (ImageView) UIUtils.getView(imageAttach, R.id.image);
                View btnRemove = UIUtils.getView(imageAttach, R.id.remove);
                btnRemove.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // remove msg from map
                        if (view.getTag() != null)
                        {
                            String id = view.getTag().toString();
                            msg_attaches.remove(id);
                        }
                        Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setDuration(120);
                        anim.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                layerScrollMsgAttaches.removeView(imageAttach);
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                        imageAttach.startAnimation(anim);
                    }
                });

                // Documents without a preview show a file icon with the title; the title label is
                // reused for that.
                if(TextUtils.isEmpty(doc.preview_url))
                {
                    tvPercent.setText(doc.title);
                    tvPercent.setVisibility(View.VISIBLE);
                    img.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.ic_file, R.color.md_blue_grey_500));
                }else new ImageCache(getActivity()).useThumbs(true).loadImageToView(doc.preview_url,img,R.drawable.sticker_loading);
                // Entry keyed by a random id stored on the remove button, as for photos.
                final MsgAttach attach = new MsgAttach();
                attach.type = "doc";
                attach.owner_id = doc.owner_id;
                attach.media_id = doc.id;
                msg_attaches.put(attach.getRandomId(), attach);
                btnRemove.setTag(attach.getRandomId());
            }
        });
        if(isAdminDialogs()) fragment.setAdminGroup(admin_group_id);
        fragment.show(getSupportFragmentManager(),"docs");
    }

    /**
     * Диалог выбора изображения
     */
    private void showImageChooser(int requestCode)
    {
        // Asks for any openable image through ACTION_GET_CONTENT, wrapped in a chooser.
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Always show the chooser (if there are multiple options available)
        try
        {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.hint_select_image)), requestCode);
        } catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "Opening gallery error", Toast.LENGTH_SHORT).show();
            Intent intent1 = new Intent();

            intent1.setAction(Intent.ACTION_GET_CONTENT);
            intent1.setType("file/*");
            startActivityForResult(intent1, requestCode);
        }
    }

    /**
     * Forwarding flow: pick a target dialog, confirm with an optional text, then send the selected
     * ids to it.
     */
    private class MessageForwarder
    {
        ProgressDialog prg;
        ArrayList<VKMessage> fwdMessages;
        VKMessage pSelectedDialog;

        void show(ArrayList<VKMessage> selectedFwdMessages)
        {
            // Works on a copy, so clearing the selection later does not change what is being sent.
            fwdMessages=new ArrayList<>(selectedFwdMessages);
            selectDialog();
        }

        private void selectDialog()
        {
            FragmentDialogs.newInstance(new Callback()
            {
                @Override
                public void onCallback(Object data, int code)
                {
                    // The picked dialog arrives as a VKMessage carrying its peer id, chat flag and
                    // title.
                    pSelectedDialog=(VKMessage)data;
                    confirmSend();
                }
            }).show(ActivityDialog.this.getSupportFragmentManager(),"forward_msg");
        }

        private void confirmSend()
        {
            View dlgView = UIUtils.inflate(mContext, R.layout.dialog_input);
            TextView tvTitle=UIUtils.getView(dlgView,R.id.tvTitleInput);
            // The target is named by chat title for chats and by the peer's cached name otherwise.
            tvTitle.setText(pSelectedDialog.isChat ? pSelectedDialog.title : VkUtils.getNameById(pSelectedDialog.peer_id));
            UIUtils.setTextColotRes(tvTitle,R.color.md_blue_500);

            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.action_forward_message)
                    .setView(dlgView)
                    .setNegativeButton(R.string.btnCancel,null)
                    .setPositiveButton(R.string.btnSend, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int i)
                        {
                            // The optional comment is read from the confirm dialog's own input
                            // field.
                            EmojiEditText editText=((AlertDialog)dlg).findViewById(R.id.edtMessage);
                            String text=editText.getText().toString();
                            sendForwardMessage(text);
                        }
                    })
                    .show();
        }

        private void sendForwardMessage(String text)
        {
            // A non-cancelable progress dialog, except that the back key dismisses it by hand.
            prg= new ProgressDialogBuilder(getActivity())
                    .setTitle(R.string.title_loading)
                    .setCancelable(false)
                    .setMessage(R.string.text_sending_message)
                    .show();
            prg.setOnKeyListener((dialog, keyCode, event)->
            {
                if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN)
                {
                    prg.dismiss();
                }
                return false;
            });
            // The send result arrives through this callback, with the message itself as data.
            final VKSendMessage pNewMsg=new VKSendMessage(getActivity(), new Callback()
            {
                @Override
                public void onCallback(Object data, int code)
                {
                    VKSendMessage responseMsg=(VKSendMessage)data;
                    if(responseMsg.send_state== VKSendMessage.SEND_STATE.ERROR)
                    {
                        MyToast.toast(mContext,"Forward message error");
                    }
                    onUiThread(()->
                    {
                        prg.dismiss();
                        // On success forward mode closes and the target dialog opens, unless it is
                        // this same dialog.
                        if(responseMsg.send_state== VKSendMessage.SEND_STATE.SENDED)
                        {
                            clearForwardMessagesList(false);
                            if(pSelectedDialog.peer_id.equals(peer_id)) return;
                        showDialog(pSelectedDialog,mContext);
                        }
                        // When the long poll is down, a message with attachments or forwards
                        // cannot be shown from events, so the list is reloaded.
                        if(longPollDisconnected && (responseMsg.attachments!=null || !responseMsg.mForwardMessagesIds.isEmpty())) reloadList();
                    });
                }
            });
            pNewMsg.setText(text);
            pNewMsg.isChat=pSelectedDialog.isChat;
            pNewMsg.peer_id=pSelectedDialog.peer_id;
            // Ids are joined by commas, e.g. messages 101 and 105 give "101,105".
            StringBuilder ids=new StringBuilder();
            for (int i = 0; i < fwdMessages.size(); i++)
            {
                ids.append(fwdMessages.get(i).id);
                if(i<fwdMessages.size()-1) ids.append(",");
            }
            pNewMsg.mForwardMessagesIds=ids.toString();
            // VkApi.sendMessage runs on a worker thread; its outcome comes back through the
            // callback above.
            new Thread()
            {
                @Override
                public void run()
                {
                    VkApi.sendMessage(pNewMsg);
                }
            }.start();

        }
    }

    /**
     * Adds a message to the reply set and shows a preview row with its sender and text.
     */
    private void addMessageToForwardReply(final VKMessage msg)
    {
        // A message already in the reply set is not added twice.
        if(mForwardMessagesIds.contains(msg.id)) return;
        // The first reply also adds the heading text and shows the reply panel.
        if(mForwardMessagesIds.isEmpty())
        {
            TextView tvTitle=new TextView(this);
            tvTitle.setText(R.string.text_reply_to_message);
            mLayerReplies.addView(tvTitle);
            viewRepliesParent.setVisibility(View.VISIBLE);
        }
        final View view=getLayoutInflater().inflate(R.layout.msg_fwd_reply,null);
        TextView tvOwnerName=UIUtils.getView(view,R.id.tvOwnerName),
                tvMessage=UIUtils.getView(view,R.id.tvMessage);
        ImageButton btnRemove=UIUtils.getView(view,R.id.btnRemove);
        tvOwnerName.setText(VkUtils.getNameById(msg.from_id));
        // Text previews keep the first 20 characters, e.g. "Hello there, how are you?" becomes
        // "Hello there, how are"; media-only messages show a content summary.
        if(!msg.isEmpty())  tvMessage.setText(msg.getText().substring(0,Math.min(20,msg.getText().length())));
        else if(msg.attachments!=null) tvMessage.setText(VKParse.contentOfMessage(msg));
            else tvMessage.setText(""); // media etc

        btnRemove.setOnClickListener((v)->
        {
            mForwardMessagesIds.remove(msg.id);
            // Removing the last reply also clears the heading and hides the panel.
            if(mForwardMessagesIds.isEmpty()) mLayerReplies.removeAllViews();
            else mLayerReplies.removeView(view);
                if(mForwardMessagesIds.isEmpty())viewRepliesParent.setVisibility(View.GONE);
        });
        this.mForwardMessagesIds.add(msg.id);
        mLayerReplies.addView(view);
    }

    /**
     * Flips the star; the request asks for the opposite of the current value, and the local flag
     * changes only after the server confirms.
     */
    void setMsgImportantReverse(final VKMessage msg)
    {
        VkApi vkApi=new VkApi(this);
        int important= msg.important ? 0 : 1;
        ArrayList params=VkApi.paramsAsList("message_ids="+msg.id,"important="+important);
        vkApi.apiThreadWithUiCallback("messages.markAsImportant", params, new VKCallback()
        {
            @Override
            public void onResult(VkApi vkApi)
            {
                if(vkApi.ok())
                {
                    msg.important=!msg.important;
                    if (!isFinishing()) mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Builds a message from the typed text, pending replies and attachments; it is refused only
     * when all three are empty.
     */
    private void createAndSendMessage()
    {
        String text = mEditMsg.getText().toString().trim();
        if (text.isEmpty() && mForwardMessagesIds.isEmpty() && msg_attaches.isEmpty())
        {
            mToast.fast(R.string.toast_message_is_empty);
            return;
        }

        VKSendMessage vmsg = new VKSendMessage(this, onMessageSendCallback,admin_group_id);
        vmsg.setText(text);
        vmsg.isChat = isChat;
        vmsg.peer_id = peer_id;
        vmsg.send_state = VKSendMessage.SEND_STATE.SENDING;
        vmsg.date = System.currentTimeMillis() / 1000;
        vmsg.out = true;
        vmsg.isRead = false;
        synchronized (lockList)
        {
            mAdapter.mList.add(vmsg);
            mAdapter.notifyDataSetChanged();
        }

        // Near the bottom (within eight rows) the list scrolls smoothly, otherwise it jumps
        // straight to the end.
        if (mListViewChat.getLastVisiblePosition() >= mAdapter.getCount() - 8)
            scrollListViewAfterContentAdded(mAdapter.getCount(), 200);
        else mListViewChat.setSelection(mAdapter.getCount());

        mEditMsg.setText("");
        if(!mForwardMessagesIds.isEmpty())
        {
            // Reply ids move into the message and the reply panel closes.
            vmsg.putForwardMessages(mForwardMessagesIds,true);
            mForwardMessagesIds.clear();
            mLayerReplies.removeAllViews();
            viewRepliesParent.setVisibility(View.GONE);
        }

        if (!msg_attaches.isEmpty())
        {
            // The message gets its own copy of the attachment map before the shared one is
            // cleared.
            vmsg.msg_attaches = new HashMap<>(msg_attaches);
            msg_attaches.clear();
            layerScrollMsgAttaches.removeAllViews();
        }

        sendMessage(vmsg);
    }

    /**
     * Sends in a background thread; VKSendMessage reports the result through its callback,
     * normally onMessageSendCallback.
     */
    private void sendMessage(final VKSendMessage message)
    {
        if(tvListIsEmpty.getVisibility()==View.VISIBLE) tvListIsEmpty.setVisibility(View.GONE);
        new Thread(()->
        {
            // Resetting the state also covers a retry of a message left in ERROR.
            message.send_state = VKSendMessage.SEND_STATE.SENDING;
            VkApi.sendMessage(message);
        }).start();
    }

    /**
     * Marks a message read when the auto-read setting allows it (default on), updating the bubble
     * at once.
     */
    private void markMessageReaded(VKMessage msg)
    {
        if(!Sets.getBoolean("setting.mark_msg_readed",true)) return;
        msg.isRead=true;
        mAdapter.notifyDataSetChanged();
        markMessageAsRead(msg.id);
    }

    /**
     * Same as above for an id only, used for the newest message of a loaded page.
     */
    private void markMessageReaded(int msg_id)
    {
        if(!Sets.getBoolean("setting.mark_msg_readed",true)) return;
        markMessageAsRead(msg_id);
    }

    /**
     * Always sends messages.markAsRead from start_message_id for this peer, scoped to the
     * community in admin mode.
     */
    private void markMessageAsRead(int message_id)
    {
        VkApi api=new VkApi();
        ArrayList params = VkApi.paramsAsList("start_message_id=" + String.valueOf(message_id), "peer_id=" + peer_id);
        if(isAdminDialogs()) params.add("group_id="+admin_group_id);
        api.threadApi("messages.markAsRead", params);
    }

    /**
     * Loads one sender's profile in the background; the adapter shows it on its next refresh.
     */
    private void requestUserPhoto(final String user_id)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                UserLoader loader = new UserLoader();
                loader.add(user_id);
                loader.load();
            }
        }.start();
    }

    /**
     * Refreshes a graffiti message's content through VkUtils.updateMsgFwd while keeping the
     * graffiti URL it had before.
     */
    private void updateMessageContentGraffiti(VKMessage msg)
    {
        final Attachment.Graffiti gr = msg.attachments.graffiti;
        VkUtils.updateMsgFwd(msg, new Callback()
        {
            @Override
            public void onCallback(Object data, int code)
            {
                if (!isFinishing())
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // If the refreshed message still has graffiti, the earlier URL is put
                            // back.
                            if (Attachment.hasGraffiti(msg))
                                msg.attachments.graffiti.url = gr.url;
                            mAdapter.notifyDataSetChanged();
                            // The list follows to the end only when within three rows of it.
                            if (mListViewChat.getLastVisiblePosition() >= mAdapter.getCount() - 3)
                                mListViewChat.setSelection(mAdapter.getCount());
                        }
                    });
            }
        });
    }

    /**
     * Fetches the full message with messages.getById and swaps it into the list. Profiles of
     * action members, the chat sender, forwarded authors and attachment owners are loaded first so
     * names resolve when drawn.
     */
    private void updateMessageContent(final VKMessage msg)
    {
        ArrayList params=VkApi.paramsAsList("message_ids="+msg.id);
        if(isAdminDialogs()) params.add("group_id="+admin_group_id);
        new VkApi().apiThreadWithCallback("messages.getById", params, new VKCallback()
        {
            @Override
            public void onResult(VkApi vkApi)
            {
                if(vkApi.ok())
                {
                    try
                    {
                        final VKMessage newMsg=VKParse.parseVKMessage(vkApi.getArrayFromResponse("items").getJSONObject(0));
                        UserLoader loader=new UserLoader();
                        // если действие
                        if (!newMsg.action.isEmpty()) loader.add(newMsg.action_mid).add(newMsg.from_id);
                        // если беседа
                        if (isChat) loader.add(newMsg.from_id);
                        // сообщения пересланные
                        loader.addFromList(VkUtils.getIdsFromForwardMessages(newMsg.fwdMessages),-1);
                        //аттачи
                        loader.addFromList(VkUtils.getIdsFromAttachments(newMsg.attachments),-1);
                        loader.load();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (lockList)
                                {
                                    // The search runs from the newest item, where the message is
                                    // most likely to be.
                                    for (int i = mAdapter.mList.size() - 1; i >= 0; i--)
                                    {
                                        if (mAdapter.mList.get(i).id == msg.id)
                                        {
                                            mAdapter.mList.set(i, newMsg);
                                            mAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {e.printStackTrace();}
                }
            }
        });

    }
    
    /**
     * Hides the typing label 5500 ms after the latest typing event. Example: events at 0 s and 3
     * s; the check at 5.5 s sees only 2.5 s since the last and keeps it, the one at 8.5 s hides
     * it.
     */
    private void setHideTyping()
    {
        tvTypingStatus.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // mTypingLastTS is written and read under the class monitor.
                synchronized (ActivityDialog.class)
                {
                if (System.currentTimeMillis() - mTypingLastTS >= 5500) tvTypingStatus.setVisibility(View.GONE);}
            }
        }, 5500);
    }

    /**
     * Refreshes the keyboard's added-stickers tab.
     */
    @Override
    public void onStickerAdded()
    {
        if(mStickersKeyboard!=null) mStickersKeyboard.updateAdded();
    }

    /**
     * Admin mode is defined only by the presence of a community id.
     */
    private boolean isAdminDialogs(){ return admin_group_id!=null; }

    /**
     * Keeps isLoading up for 500 ms after a page is inserted, so the scroll listener does not fire
     * again while the list is still at the top.
     */
    private void holdIsLoading()
    {
        mListViewChat.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                isLoading = false;
            }
        }, 500);
    }

    /**
     * Runs after each send from this screen. It redraws the state, treats group messages as
     * allowed again and, for errors 7, 900 and 902, shows a toast, sets the input hint and keeps
     * the error text for the context menu.
     */
    private final Callback onMessageSendCallback = new Callback()
    {
        @Override
        public void onCallback(final Object data, int code)
        {
            // A finishing activity is left alone.
            if (isFinishing()) return;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mAdapter.notifyDataSetChanged();
                        isMessagesFromGroupAllowed=true;
                        final VKSendMessage msg = (VKSendMessage) data;
                        // Without the long poll, sent messages with attachments or forwards are
                        // shown by reloading the list.
                        if(longPollDisconnected && (msg.msg_attaches!=null || !msg.mForwardMessagesIds.isEmpty())) reloadList();
                        if(msg.mVkApi.hasError())
                            switch (msg.mVkApi.getError())
                            {
                                case 7:
                                    MyToast.toastL(getActivity(),"Вы добавлены в чёрный список этого сообщества.\nСообщение не отправлено");
                                    mEditMsg.setHint(R.string.text_group_subscribe_status_in_blacklist);
                                    msg.error_details="#"+msg.mVkApi.getError()+" "+msg.mVkApi.getLastErrorText();
                                    break;
                                case 900:
                                    mEditMsg.setHint("Нельзя отправлять сообщение пользователю из черного списка");
                                    MyToast.toastL(getActivity(), R.string.user_status_blacklisted);
                                    msg.error_details="#"+msg.mVkApi.getError()+" "+msg.mVkApi.getLastErrorText();
                                    break;

                                case 902:
                                    mEditMsg.setHint(R.string.user_disabled_messages);
                                    MyToast.toastL(getActivity(), R.string.user_disabled_messages);
                                    msg.error_details="#"+msg.mVkApi.getError()+" "+msg.mVkApi.getLastErrorText();
                                    break;
                                
                            }
                    }
                });
        }
    };

    /**
     * Set when the long poll reports a lost connection; it shows the refresh item and makes some
     * actions reload the list.
     */
    private boolean longPollDisconnected = false;

    /**
     * Routes long-poll events to the UI thread by code: 4 new message, 5 edit, 6 and 7 read marks,
     * 61, 62 and 64 activity notices, -1 lost connection.
     */
    private final Callback onLongPollCallback = new Callback()
    {
        @Override
        public void onCallback(final Object data, final int code)
        {
            // mAdapter is null when onCreate finished early.
            if(mAdapter==null) return; // if onDestroyed
            onUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (code)
                    {
                        case 4: // новое сообщение
                            onNewMessage((VKMessage) data, code);
                            break;
                        case 5: // сообщение отредактировано
                            // Edits for other peers are ignored; the match is found by id from the
                            // newest message back.
                            VKMessage editedMsg=(VKMessage)data;
                            if(!editedMsg.peer_id.equals(peer_id)) return;
                            synchronized (lockList)
                            {
                                for (int i = mAdapter.getCount() - 1; i >= 0; i--)
                                {
                                    VKMessage msg = mAdapter.getItem(i);
                                    if (editedMsg.id != msg.id) continue;
                                    msg.setText(editedMsg.getText());
                                    msg.isEdited = true;
                                    mAdapter.notifyDataSetChanged();
                                    // When the event lacks full content, the whole message is
                                    // fetched again.
                                    if (editedMsg.isRequireUpdateLongPollFwd) updateMessageContent(editedMsg);
                                    break;
                                }
                            }
                            break;
                        case 6: // прочитаны входящие
                        case 7: // прочитаны исходящие
                            // Data is a Long array whose first element is the peer id.
                            if(!peer_id.equals(((Long[]) data)[0] + "")) return;
                            synchronized (lockList)
                            {
                                // Only the last 50 items are checked; for 120 items, indexes 119
                                // down to 70. Code 7 marks outgoing messages read, code 6 incoming
                                // ones.
                                int max_iters=50;
                                int start_position=Math.max(0,mAdapter.getCount()-max_iters);
                                for (int i = mAdapter.getCount() - 1; i >= start_position; i--)
                                {
                                    VKMessage msg = mAdapter.getItem(i);
                                    if (msg.out && code == 7 || (!msg.out && code == 6))
                                    {
                                        mAdapter.getItem(i).isRead = true;
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 61: // набирает сообщение в лс
                             // For private typing the data is the peer id string.
                             if(!peer_id.equals(data)) return;
                            synchronized (ActivityDialog.class)
                            {
                                mTypingLastTS=System.currentTimeMillis();
                            }
                                tvTypingStatus.setVisibility(View.VISIBLE);
                                tvTypingStatus.setText(R.string.user_action_typing_pm);
                                setHideTyping();
                            break;
                        case 62: // набирает сообщение в беседе
                            // For chat typing the data is the peer id and the user id; it is shown
                            // only in chats.
                            String[] params=(String[])data;
                            if(isChat && params[0].equals(peer_id))
                            {
                                String uid=VkUtils.getUserName(params[1]);
                                synchronized (ActivityDialog.class)
                                {
                                    mTypingLastTS=System.currentTimeMillis();
                                }
                                tvTypingStatus.setVisibility(View.VISIBLE);
                                tvTypingStatus.setText(getString(R.string.user_action_typing,uid));
                                setHideTyping();
                            }
                            break;
                        case 64: // записывает голосовое
                            // Voice recording is shown for this peer whether or not it is a chat.
                            String[] params2=(String[])data;
                            if(params2[0].equals(peer_id))
                            {
                                String uid=VkUtils.getUserName(params2[1]);
                                synchronized (ActivityDialog.class)
                                {
                                    mTypingLastTS=System.currentTimeMillis();
                                }
                                tvTypingStatus.setVisibility(View.VISIBLE);
                                tvTypingStatus.setText(getString(R.string.user_action_recordingvoice,uid));
                                setHideTyping();
                            }
                            break;
                        // Only the flag and the menu change; reconnection is left to the refresh
                        // item.
                        case -1: // соединение потеряно
                            longPollDisconnected =true;
                            MyLog.log("Longpoll: connection lost");
                            invalidateOptionsMenu();
                            break;
                    }
                }
            });
        }
    };

    /**
     * Событие при новом сообщении
     */
    private void onNewMessage(final VKMessage newMessage, int code)
    {
        // Events for other peers are dropped; outgoing messages are marked editable.
        if(!newMessage.peer_id.equals(peer_id)) return;
        if(newMessage.out) newMessage.canEdit=true;
            synchronized (lockList)
            {
                // для исходящих ищем отправленный оригинал по guid
                int need_index = -1;
                // Only outgoing messages are searched for their local placeholder.
                if (!newMessage.out) ;
                else
                    for (int i = mAdapter.getCount() - 1; i >= 0; i--)
                    {
                        VKMessage thisMessage = mAdapter.getItem(i);
                        // The newest item with the same guid is checked: a placeholder is
                        // replaced, while any other message stops the search and the event is
                        // appended.
                        if (newMessage.guid==thisMessage.guid)
                        {
                            if (!(thisMessage instanceof VKSendMessage))
                            {
                                break;
                            }
                            need_index = i;
                            break;
                        }
                    }
                if(need_index>-1)
                {
                    VKSendMessage sendmsg= (VKSendMessage)mAdapter.mList.get(need_index);
                    // A graffiti placeholder hands its attachments to the server copy when full
                    // content will be refetched; otherwise a marker is prepended to the text.
                    if(Attachment.hasGraffiti(sendmsg))
                    {
                        if(!newMessage.isRequireUpdateLongPollFwd)
                            newMessage.setText("[graffiti send error. invalid recent id]\n"+newMessage.getText());
                        else newMessage.attachments=sendmsg.attachments;
                    }
                }else
                    if(newMessage.out) MyLog.log("outgoing without original, "+newMessage.id);

                // Replacing keeps the message at the placeholder's place; unmatched events are
                // appended.
                if(need_index>-1) mAdapter.mList.set(need_index,newMessage);
                else mAdapter.mList.add(newMessage);
                mAdapter.notifyDataSetChanged();
            }

            // Unknown chat senders get their profile loaded in the background.
            if(newMessage.isChat && !VkUtils.hasProfileInfo(newMessage.from_id))
                requestUserPhoto(newMessage.from_id);
        // если не наше то скинуть маячок прочитано
        if(!newMessage.out)
        {
            // Incoming messages are marked read (if enabled) and end the typing notice.
            markMessageReaded(newMessage);
            tvTypingStatus.setVisibility(View.GONE); //remove if typing
        }
            // The view follows the new message only when within three rows of the end.
            if (mListViewChat.getLastVisiblePosition() >= mAdapter.getCount() - 3)
            {
                int count = mAdapter.getCount();
                mListViewChat.smoothScrollToPosition(count);
            }

        // Messages flagged as incomplete are refreshed, graffiti by a separate path that keeps its
        // URL.
        if(newMessage.isRequireUpdateLongPollFwd)
        {
            if(Attachment.hasGraffiti(newMessage))
                updateMessageContentGraffiti(newMessage);
            else updateMessageContent(newMessage);
        }
    }

    /**
     * Puts a round avatar in the toolbar, sized to the action bar height minus 16 dp.
     */
    private void setDialogAvatar() // set avatar in actionbar
    {
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        // Example: a 56 dp bar at density 2 is 112 px, minus 32 px gives 80 px.
        if (actionBarHeight != 0) actionBarHeight -= UIUtils.getPixelsFromDp(16);
        else
        {
            // If the styled attribute gave zero, it is resolved again as a dimension, and 42 px is
            // used when even that fails.
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            else actionBarHeight = 42;
        }
        final ImageCache imageCache = new ImageCache(this).setRounded(true).setSaveImagesAsUrlHashSet(true);
        final int aBarHeight = actionBarHeight;
        VKMessage tmpmsg = (VKMessage) StaticStorage.get(dialogInfo);
        // Chats need the stored chat info; without it nothing is drawn.
        if (isChat && tmpmsg == null) return;
        final VKMessage finalCMessage = tmpmsg;
        String url = null;
        // Private and community dialogs use the cached photo; chats use their own small avatar or,
        // with one member, that member's photo.
        if (!isChat) url = VkUtils.getPhotoUrl(peer_id);
        else
        {
            if (!finalCMessage.avatar.isEmpty()) url = finalCMessage.avatar.getAvatarSmall();
            else if (finalCMessage.chat_users.length == 1) url = VkUtils.getPhotoUrl(finalCMessage.chat_users[0]);
        }
        // A known URL is loaded straight away; otherwise profiles are fetched in the background
        // first.
        if (!TextUtils.isEmpty(url))
        {
            imageCache.setSize(url, aBarHeight, aBarHeight).loadImageToView(url, mImageAva, R.drawable.camera_50);
            return;
        }
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                UserLoader pUserLoader = new UserLoader();
                // For chats, up to four members' profiles are loaded.
                if (isChat) pUserLoader.addFromArray(finalCMessage.chat_users, 4);
                else pUserLoader.add(peer_id);
                pUserLoader.load();
                // For private dialogs, the photo is loaded only if the profile fetch returned one.
                if (!isChat)
                {
                    final String photoUrl = VkUtils.getPhotoUrl(peer_id);
                    if (!TextUtils.isEmpty(photoUrl)) onUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            imageCache.setSize(photoUrl, aBarHeight, aBarHeight).loadImageToView(photoUrl, mImageAva, R.drawable.camera_50);
                        }
                    });
                    return;
                }
                // chat
                final ArrayList<String> urls = new ArrayList<>(4);
                // For chats, up to four members' photos are combined into an unrounded square
                // collage.
                for (int i = 0; i < Math.min(4, finalCMessage.chat_users.length); i++)
                    urls.add(VkUtils.getPhotoUrl(finalCMessage.chat_users[i]));

                imageCache.setRounded(false);
                imageCache.loadBatchWithCallback(urls, new ImageCache.BatchCallback()
                {
                    @Override
                    public void onCompleted(ArrayList<Bitmap> bitmaps)
                    {
                        // If no bitmaps came back, nothing is drawn.
                        if (bitmaps.size() == 0) return;
                        for (Bitmap _bm : bitmaps)
                        {
                            if (_bm == null) mAdapter.imageCache.freeMem();
                        }
                        Bitmap collage = UIUtils.decodeAvatarsCollageSquare(bitmaps, "");
                        // The collage is cached under the list of member URLs, so the next opening
                        // can find it.
                        imageCache.addBitmapToCache(urls, collage); // и в кеш запишем расчитанную колажку
                        if (collage != null && !collage.isRecycled()) mImageAva.setImageBitmap(collage);
                    }
                });
            }
        };
        new Thread(r).start();
    }

    /**
     * Read-only channels open the owner's profile; other chats show the member list, where picking
     * a member mentions them.
     */
    private void showConversationInfo()
    {
        if(isReadOnlyChannel)
        {
            ActivityWallView.startProfileActivity(mContext,channel_owner_id,true);
            return;
        }
        FragmentChatUsers fragmentChatUsers = FragmentChatUsers.newInstance(peer_id);
        if(isAdminDialogs()) fragmentChatUsers.setCommunityId(admin_group_id);
        fragmentChatUsers.show(getSupportFragmentManager(), "users");
        fragmentChatUsers.setOnUserMentionCallback(new Callback()
        {
            @Override
            public void onCallback(Object data, int code)
            {
                VKUser user = (VKUser) data;
                String format;
                // A mention is inserted as "[club5|Name], " for a community or "[id123|Name], "
                // for a user, with the cursor after it.
                if(VkUtils.isGroup(user.id))
                    format=String.format("[club%s|%s], ",VKParse.getAbsGroupId(user.id), VkUtils.getNameById(user.id));
                else
                    format=String.format("[id%s|%s], ", user.id, VkUtils.getNameById(user.id));
                mEditMsg.append(format);
                mEditMsg.setSelection(mEditMsg.length());
            }
        });
    }

    /**
     * Asks before removing a member from the chat; the server's result is shown in a toast.
     */
    private void confirmKickUser(final VKMessage msg)
    {
        final String user_id = msg.from_id;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_kick_chat_member)
                .setMessage(getString(R.string.text_ask_kick_chat_user, VkUtils.getUserName(user_id)))
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnKick, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // chat_id is the peer id minus LongPoll.CHAT_FROM.
                        new VkApi(getActivity()).apiThreadWithUiCallback("messages.removeChatUser", VkApi.paramsAsList("chat_id=" + (Long.valueOf(peer_id) - LongPoll.CHAT_FROM), "user_id=" + user_id), new VKCallback()
                        {
                            @Override
                            public void onResult(VkApi vkApi)
                            {
                                if(vkApi.ok()) MyToast.toast(getActivity(),R.string.toast_user_was_kicked);
                                else MyToast.toast(getActivity(),vkApi.getErrorDescription());
                            }
                        });
                    }
                })
                .show();

    }

    /**
     * Loads one page of history, older than last_msg_id, and prepends it to the list.
     */
    private class LoadHistory extends DataLoader
    {
        ArrayList<VKMessage> listNewMessages;

        /**
         * The full-screen spinner is for an empty list, the header spinner for older pages.
         */
        @Override
        public void preExecute()
        {
            if(mAdapter.getCount()==0)
                mPrgbarLoading.setVisibility(View.VISIBLE);
            else prgLoadingMore.setVisibility(View.VISIBLE);
        }

        @Override
        public void doInBackground()
        {
            // for load more messages
            int count=15;
            // Page size grows with what is loaded: under 15 items asks for 15, under 200 for 50,
            // otherwise 100; with 120 loaded, 50 are requested.
            if(mAdapter.getCount()<15) count=15;
            else if(mAdapter.getCount()<200) count=50;
            else count=100;
            ArrayList params=VkApi.paramsAsList("peer_id=" + peer_id, "count=" + count);
            // Later pages start at the oldest loaded message; only the first page asks for
            // extended data.
            if(last_msg_id!=0) params.add("start_message_id="+last_msg_id);
            if(last_msg_id==0) params.add("extended=1");
            if(isAdminDialogs()) params.add("group_id="+admin_group_id);
            VkApi vkApi = new VkApi();
            vkApi.api("messages.getHistory",params);
            if (vkApi.hasError())
            {
                // An auth error or error 15 sends the user to login, which then closes this
                // dialog; in admin mode only a toast is shown.
                if(vkApi.getError()==VkApi.VK_NOT_AUTHORIZED || vkApi.getError()==15)
                {
                        if(!isAdminDialogs())
                        {
                            VkApi.setNotAuthorized();
                            Intent intent = new Intent(ActivityDialog.this, ActivityLogin.class);
                            startActivityForResult(intent, Const.ACTION_LOGIN);
                        }else MyToast.toast(getActivity(),vkApi.getErrorDescription()+" #"+vkApi.getError());
                }
                return;
            }
            // Failure leaves listNewMessages null, which postExecute shows as an error.
            try
            {
                JSONObject json = vkApi.getJsonResponse();
                JSONArray array = json.getJSONArray("items");
                listNewMessages = new ArrayList<>(array.length());

                UserLoader loader=new UserLoader();
                JSONObject conversation;

                // Only the first page reads the peer's in_read and out_read marks.
                if(last_msg_id==0 && json.has("conversations"))
                {
                    conversation=json.getJSONArray("conversations").getJSONObject(0);
                    in_read=conversation.optInt("in_read");
                    out_read=conversation.optInt("out_read");
                }

                // start_message_id returns that message too, and it is already in the list, so
                // later pages skip index 0.
                int start = last_msg_id == 0 ? 0 : 1;

                boolean is_mark_as_read=Sets.getBoolean("setting.mark_msg_readed",true);
                for (int i = start; i < array.length(); i++)
                {
                    VKMessage msg = VKParse.parseVKMessage(array.getJSONObject(i));
                    // Incoming messages count as read up to in_read, or always when auto-read is
                    // on; outgoing ones up to out_read. With in_read 500, incoming 498 is read.
                    if(!msg.out && (msg.id<=in_read || is_mark_as_read) ) msg.isRead=true;
                    else if(msg.out && msg.id<=out_read) msg.isRead=true;

                    // если действие
                    if (!msg.action.isEmpty()) loader.add(msg.action_mid).add(msg.from_id);
                    // если беседа
                    if (isChat) loader.add(msg.from_id);

                    // The server returns newest first, so inserting at 0 leaves the page ordered
                    // oldest first.
                    listNewMessages.add(0, msg);
                    // сообщения пересланные
                    loader.addFromList(VkUtils.getIdsFromForwardMessages(msg.fwdMessages),-1);
                    //аттачи
                    loader.addFromList(VkUtils.getIdsFromAttachments(msg.attachments),-1);
                }
                // The oldest message of the page becomes the start of the next one, but only when
                // more than one message was added.
                if(listNewMessages.size()>1) last_msg_id=listNewMessages.get(0).id;

                // The last element is the newest of this page.
                if(!listNewMessages.isEmpty()) markMessageReaded(listNewMessages.get(listNewMessages.size()-1).id);

                // A page shorter than requested is the start of the history; 30 of 50 sets isEnd.
                if(array.length()<count) isEnd=true; // конец истории
                // Private dialogs also load the peer's profile for the title.
                if(!isChat) loader.add(peer_id);
                loader.load(); // load images users
            } catch (JSONException e)
            {
                e.printStackTrace();
                Analytics.sendError("getHistory parse error",e);
            }
        }

        /**
         * Runs on the UI thread after the request; nothing is shown once the activity is
         * finishing.
         */
        @Override
        public void postExecute()
        {
            if (isFinishing()) return;
            mPrgbarLoading.setVisibility(View.GONE);
            prgLoadingMore.setVisibility(View.GONE);
            // A null list means the request or parsing failed; the tappable error label offers a
            // retry.
            if(listNewMessages==null)
            {
                isLoading=false;
                isError=true;
                tvErrorStatus.setText(R.string.loading_dialog_error);
                tvErrorStatus.setVisibility(View.VISIBLE);
            }else
                if (listNewMessages.isEmpty())
            {
                // An empty page shows the empty label only when nothing is loaded at all.
                if (mAdapter.isEmpty()) tvListIsEmpty.setVisibility(View.VISIBLE);
            }
                else
                {

                mAdapter.imageCache.freeMem();
                // Insertion is posted to the list so it runs after the spinners are hidden.
                mListViewChat.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        int old_count= mAdapter.getCount();
                        synchronized (lockList)
                        {
                            mAdapter.mList.addAll(0,listNewMessages);
                            mAdapter.notifyDataSetChanged();
                        }
                        int position=mListViewChat.getCount()+mListViewChat.getHeaderViewsCount();
                        // The first page jumps to the newest message; older pages keep the view
                        // still by selecting the size plus one, the former first message after the
                        // header.
                        if(old_count==0) mListViewChat.setSelection(position-1);
                        else mListViewChat.setSelection(listNewMessages.size()+1);
                        holdIsLoading();
                    }
                });
            }
            // The activity title follows the peer's name once it is known.
            if (!isChat)
            {
                if (VkUtils.hasProfileInfo(peer_id))
                    setTitle(VkUtils.getNameById(peer_id));
                else setTitle(R.string.title_dialog);
            }
        }
    }

    /**
     * Read marks from the first page: incoming up to in_read, outgoing up to out_read.
     */
    private int in_read = 0, out_read = 0;

    /**
     * Loads a private peer's name, online state, last seen time and whether they accept messages.
     */
    private class LoadUserInfo extends DataLoader
    {
        private VkApi vk;
        private JSONObject jAdminResponse;

        @Override
        public void doInBackground()
        {
            vk=new VkApi(getActivity());
            // In admin mode the community's permission to write this user is fetched first, then
            // users.get; postExecute reads only the second result from vk.
            if(isAdminDialogs())
            {
                vk.api_p("messages.isMessagesFromGroupAllowed","group_id="+admin_group_id,"user_id="+peer_id);
                if(vk.ok())
                {
                    try
                    {
                        jAdminResponse=vk.getJsonResponse();
                    } catch (JSONException e) {e.printStackTrace();}
                }
            }
            vk.api_p("users.get","user_ids=" + peer_id,"fields=online,last_seen,sex,can_write_private_message");
            if(vk.hasError()){}
        }

        @Override
        public void postExecute()
        {
            if (vk.hasError()) tvTitle.setText(R.string.title_dialog);
            else
            {
                try
                {
                    JSONObject response = vk.getArray("response").getJSONObject(0);
                    VKParse.readUsers(vk.getArray("response"), false);
                    String title = VkUtils.getNameById(peer_id);
                    if (title.equals("null")) tvTitle.setText(R.string.title_dialog);
                    else
                    {
                        mDialogTitle = title;
                        tvTitle.setText(mDialogTitle);
                    }
                    int user_is_online = response.optInt("online");
                    boolean user_online = user_is_online == 1;
                    // Outside admin mode, can_write_private_message decides. In admin mode writing
                    // is allowed unless the first response exists and is_allowed is not 1; a null
                    // response counts as allowed.
                    int can_write = !isAdminDialogs() ? response.optInt("can_write_private_message") : jAdminResponse == null || jAdminResponse.optInt("is_allowed")==1 ? 1 : 0;
                    boolean can_send = can_write == 1;
                    if (!can_send) mEditMsg.setHint(R.string.user_disabled_messages);

                    boolean is_mobile_online = false;
                    // Mobile status is read and cached only for online users.
                    if (user_online)
                    {
                        is_mobile_online = response.optInt("online_mobile") == 1;
                        VkUtils.setParam(peer_id, "online_mobile", is_mobile_online ? "1" : "0");
                    }
                    VkUtils.setParam(peer_id, "online", user_online ? "1" : "0");
                    if (user_online)
                    {
                        tvChatShortInfo.setText(R.string.text_status_online);
                        if (is_mobile_online)
                        {
                            tvChatShortInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_is_online_mobile, 0, 0, 0);
                            tvChatShortInfo.setCompoundDrawablePadding(5);
                        }
                    }
                    else
                    {
                        long lastSeenTimeStamp = 0;
                        // Last seen time is in seconds and formatted for display; a missing or
                        // zero value falls through to the account state.
                        if (response.has("last_seen")) lastSeenTimeStamp = response.getJSONObject("last_seen").optLong("time");
                        if (lastSeenTimeStamp > 0)
                        {
                            String lastSeen = CommonUtils.formatUserLastSeen(lastSeenTimeStamp);
                            String status;
                            // Sex 2, the default when missing, picks the male wording; any other
                            // value the female one.
                            int sex = response.optInt("sex", 2);
                            if (sex == 2) status = getString(R.string.text_last_seen_male);
                            else status = getString(R.string.text_last_seen_female);
                            tvChatShortInfo.setText(status + " " + lastSeen);
                        }
                        else if (response.has("deactivated"))
                        {
                            // Deactivated accounts show deleted, banned or generically
                            // deactivated.
                            String s= response.optString("deactivated");

                            tvChatShortInfo.setText(s.equals("deleted") ? R.string.text_user_deleted :
                                    (s.equals("banned") ? R.string.text_user_banned : R.string.text_user_deactivated )  );
                        }
                        else tvChatShortInfo.setText(R.string.text_status_offline);
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Loads a community peer's name, ban details and whether it may message the user.
     */
    private class LoadGroupInfo extends DataLoader
    {
        private VkApi vk;
        private String banInfo=null;
        @Override
        public void doInBackground()
        {
            vk = new VkApi(getActivity());
            // The request uses the community id without its minus sign.
            vk.api_p("groups.getById","group_id=" + VKParse.getAbsGroupId(peer_id),"fields=is_messages_allowed,ban_info");
            if(vk.hasError()) return;
            try
            {
                JSONObject response = vk.getArray("response").getJSONObject(0);
                mDialogTitle=response.getString("name");
                // Ban details become a multi-line hint with reason, comment and end date, each
                // line only when non-empty.
                if(response.has("ban_info"))
                {
                    String comment=response.getJSONObject("ban_info").optString("comment");
                    String date=CommonUtils.timestampToDate(response.getJSONObject("ban_info").optString("end_date"));
                    String reason=VKParse.getGroupBanReason(response);
                    String info=getString(R.string.text_group_subscribe_status_in_blacklist);
                    if(!reason.isEmpty() )
                        info+="\n"+getString(R.string.title_group_ban_reason)+" "+reason;
                    if(!comment.isEmpty())
                        info+="\n"+getString(R.string.title_group_ban_comment)+" "+comment;
                    if(!date.isEmpty())
                        info+="\n"+getString(R.string.title_group_ban_end_date)+" "+date;
                    banInfo=info;
                }

                if(response.has("is_messages_allowed"))
                {
                    isMessagesFromGroupAllowed=response.optInt("is_messages_allowed",1)==1;
                }else
                {
                    // Without is_messages_allowed in the reply,
                    // messages.isMessagesFromGroupAllowed is asked for the current user.
                    vk.api_p("messages.isMessagesFromGroupAllowed","group_id=" + VKParse.getAbsGroupId(peer_id),"user_id="+VkApi.getUserId());
                    isMessagesFromGroupAllowed = vk.getJsonResponse().optInt("is_allowed") == 1;
                    MyLog.log("is_allowed "+isMessagesFromGroupAllowed);
                }

            }catch (Exception e){e.printStackTrace();}
        }

        @Override
        public void postExecute()
        {
            // The name and ban hint are applied on the UI thread.
            if(mDialogTitle!=null) tvTitle.setText(mDialogTitle);
            if(banInfo!=null) mEditMsg.setHint(banInfo);
        }
    }

    /**
     * Loads a chat's settings and applies title, avatar, member count, moderator rights, write
     * limits and pin state.
     */
    private class LoadConversation extends DataLoader
    {
        JSONObject conversation;
        @Override
        public void doInBackground()
        {
            // Failure leaves conversation null and postExecute does nothing.
            VkApi vk = new VkApi(ActivityDialog.this);
            ArrayList params=VkApi.paramsAsList("peer_ids=" + peer_id);
            if(isAdminDialogs()) params.add("group_id="+admin_group_id);
            vk.api("messages.getConversationsById", params);

            try
            {
                if(vk.ok()) conversation=vk.getArrayFromResponse("items").getJSONObject(0);
            } catch (Exception e) {e.printStackTrace();}
        }
        @Override
        public void postExecute()
        {
            if(conversation == null || isFinishing()) return;
            try
            {
                JSONObject chat_settings=conversation.getJSONObject("chat_settings");
                String title=chat_settings.optString("title");
                VKMessage pMessage=new VKMessage();
                pMessage.title=title;
                pMessage.avatar= VKParse.getAvatarsList(chat_settings);
                // active_ids is joined and split into strings, e.g. [1,2,3] becomes "1,2,3" then
                // three strings; an empty array gives one empty string.
                pMessage.chat_users = chat_settings.getJSONArray("active_ids").join(",").split(",");
                // members_count falls back to the number of active ids.
                int members_count = chat_settings.optInt("members_count",pMessage.chat_users.length);

                // can_moderate enables the kick item in the context menu.
                JSONObject acl= chat_settings.optJSONObject("acl");
                if(acl!=null)
                    isAdminCurrentUser=acl.optBoolean("can_moderate");

                JSONObject can_write=conversation.optJSONObject("can_write");
                if(can_write!=null)
                {
                    boolean allowed=can_write.optBoolean("allowed",true);
                    int reason=can_write.optInt("reason");
                    // Write limits with reason 925 or 945 switch the screen to read-only mode.
                    if(!allowed && (reason==925 || reason==945)) // 925-official channel, 945-closed admins
                    {
                        channel_owner_id=chat_settings.optString("owner_id");
                        setReadOnlyView(reason);
                    }
                }
                // A positive major_id means the chat is pinned.
                JSONObject sort_id=conversation.optJSONObject("sort_id");
                if(sort_id!=null && sort_id.has("major_id"))
                    isPinnedChat=sort_id.optInt("major_id")>0;

                tvTitle.setText(title);
                String[]sUsers=getResources().getStringArray(R.array.plural_chat_users);
                tvChatShortInfo.setText(members_count+" "+Utils.pluralValue(members_count,sUsers));



                // The new chat info goes into StaticStorage, replacing the key read by
                // setDialogAvatar and saved with the instance state.
                dialogInfo=StaticStorage.put(pMessage);

                setDialogAvatar();
            } catch (Exception e) {MyLog.log(e);}
        }

    }

    /**
     * Loads older history when the list reaches the top.
     */
    AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // A page is requested only when idle, not errored, not at the start of history, with
            // the header row at the top and messages present.
            if (!isError && !isLoading && !isEnd && mListViewChat.getFirstVisiblePosition() == 0 && totalItemCount > mListViewChat.getHeaderViewsCount())
            {
                MyLog.log("getFirstVisiblePosition = " + mListViewChat.getFirstVisiblePosition());
                isLoading = true;
                new LoadHistory().execute();
            }
        }
    };
}
