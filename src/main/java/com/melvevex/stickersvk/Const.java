/*
 * Shared constants: string keys for values stored through the settings helper, a few default sizes
 * and counts, request codes for activity results and permission requests, job ids and a
 * notification id. They are grouped under headings for stickers, other settings, parameters and
 * actions. Most values are keys, so changing a string value makes earlier stored data unreachable
 * under the new name.
 */
package com.melvevex.stickersvk;

public class Const {

    /* Стикеры */
    public final static int DEFAULT_STICKER_SIZE = 256;
    /**
     * The stored key for a constant is its string value, not the constant name, so two constants
     * here must not share a string.
     */
    public final static String SETTING_STICKER_SIZE = "sticker_size";
    public final static String SETTING_STICKER_SIZE_REMOTE = "sticker_size_remote";
    public final static String STICKER_SIZE_NORMALIZE = "sticker_size_normalize";
    public final static String PARAM_MODIFIED_CHECK_FREQUENCY = "check_modified_freq";
    /**
     * The constant name and the stored string differ here; any lookup uses the string
     * "cache_time_manual_h".
     */
    public final static String PARAM_MODIFIED_CHECK_FAST_FREQUENCY = "cache_time_manual_h";
    public final static String SETTING_STICKER_THUMB_SIZE = "sticker_thumb_size";
    public final static String STICKER_THUMBS_POSTFIX = "_thumbs"; // sticker size postfix for thumbs
    public final static String SETTING_RECENT_STICKERS_COUNT = "recent_stickers_count";
    public final static String STICKER_THUMBS_AUTOSIZE = "sticker_thumb_autosize"; // auto define sticker thumb size
    public final static String CHECKER_LAST_ID = "autochecker.last_id";
    public final static String HIDE_MATURE_NOTE = "disable_mature_note";
    public final static String CATALOG_MATURE_FILTER = "setting.adult.enabled";
    public final static String ADDED_STICKERS_CHANGED_FLAG = "added_stickers_changed";
    public final static String FAVOURITES_STICKERS_CHANGED_FLAG = "favourite_stickers_changed";
    public final static String DRAFT_WALL_PREFIX = "draft_msg_wall_";
    public final static String SET_AUTOCLEAR_CACHE = "param_clear_cache_auto"; // auto clear cache after action
    public final static String AUTOADD_IMAGESTICKER_TO_SAVED = "setting_autoadd_imagesticker";
    public final static String FLOATING_BUTTON_TRANSPARENCY = "floatingButton.transparency";
    public final static String FLOATING_BUTTON_ENABLED = "floatingButton.enabled";
    public final static String SET_MARK_MESSAGES_READ = "setting.mark_msg_readed";
    public final static String TAG_ALERT_MSG_TS = "ts_alertmsg_checking";
    /**
     * The numeric values mixed in with the keys are plain limits: 500 for recent items and 32 for
     * a thumbnail's smallest size.
     */
    public static final int MAX_RECENT_COUNT = 500;
    public static final int THUMB_MIN_SIZE = 32;
    public static final String SHOW_CONFIRM_SEND_STICKER = "setting.show_send_confirm";
    public static final String SHOW_CONFIRM_DOWNLOAD_STICKERS = "setting.show_download_confirm";
    public static final String SHOW_DIALOG_STICKERS_DOWNLOADED = "setting.show_downloaded_dialog";
    public static final String GDPR_AGREE = "gdpr_users_agree"; // gdpr users agree 

    /* Остальные */
    public final static String SHARE_STICKER_TEXT_TAG = "shareStickerText";
    /**
     * The two share keys differ only by the "Sticker" part, so mixing them up would read the other
     * value.
     */
    public final static String SHARE_TEXT_TAG = "shareText";
    public final static String NOTIFICATION_ENABLED = "notification.enabled";
    public final static String NOTIFICATION_DELAY_CHECK = "notification.is_delay";
    public final static String NOTIFICATION_HOUR = "notification.h";
    public final static String NOTIFICATION_MINUTE = "notification.m";
    public final static String BADGE_NEWSETS_COUNT = "badge_new_count";
    public static final String TAG_PINNED_SETS = "tag_pinned_sets";
    /**
     * A prefix rather than a whole key, so it is meant to have a suffix appended before use.
     */
    public static final String CUSTOM_PREFIX = "GRAF_cid_";
    
    /* Параметры*/
    public static final String PARAM_PROMOS_VERSION = "promos_update_id";
    /**
     * Parameter keys; the dotted and underscored forms are kept exactly as stored, so they should
     * not be normalised.
     */
    public static final String PARAM_CHECK_CONFIG_FREQ = "freq.check.cfg";
    public static final String PARAM_CHECK_LIST_FREQ = "check_list_freq";
    public static final String PARAM_CATEGORIES_VERSION = "categories_version";
    public static final String PARAM_NIGHT_MODE_STATE = "night_mode";
    public static final String PARAM_FAST_REFRESH_FREQ = "freq.fast_refresh_min";
    public static final String PARAM_CAN_REFRESH_SET_FORCE = "can_refresh_set_force";
    public static final String PARAM_DRAWER_STICKERS_OPENED = "stickersSectionOpened";
    public static final String PARAM_SHARE_ENABLED = "param_share_enabled";
    public static final String PARAM_DB_ENABLED = "db_enabled";

    /**
     * The default of 25 recent stickers is below MAX_RECENT_COUNT of 500.
     */
    public static final int DEFAULT_RECENT_STICKER = 25;
    public static final String TAG_PROTECTED_STORAGE_STICKERS = "protect_storage_from_cleaners";
    
    /*   ACTIONS  */
    public static final int ACTION_LOGIN = 201;
    /**
     * Request codes sit in the 201 to 213 range and are all different, so a result handler can
     * switch on them; 210 and 211 are still unused.
     */
    public static final int ACTION_LOGIN_SYNC = 213;
    public static final int ACTION_REQUEST_PERMISSION_API23 = 202;
    public static final int ACTION_SELECT_IMAGE_FOR_STICKER = 203;
    public static final int ACTION_REQUEST_PERMISSION_STORAGE = 204;
    /**
     * Although it is not named ACTION_, it shares the same request-code range, so a new code must
     * not reuse 205.
     */
    public static final int VK_ADD_PERMISSIONS = 205;
    public static final int ACTION_STICKERS_LIST = 206;
    public static final int ACTION_SELECT_IMAGE_FOR_ATTACH = 207;
    public static final int ACTION_CREATE_WALL_POST = 208;
    public static final int ACTION_SELECT_FILE_FOR_ATTACH = 209;
    public static final int ACTION_REQUEST_OVERLAY_API_M = 212;

    /* VK SDK constants*/
    public static final int VK_APP_ID = 0;
    
    /* Jobs IDS */
    public static final int JOB_CHECKER_ID = 302;
    /**
     * The two job ids, 302 and 303, differ from each other and lie outside the 2xx request-code
     * range.
     */
    public static final int JOB_CHECKER_ON_NETWORK_ID = 303;
    
    /* notificationIds */
    public static final int NOTIFICATION_VOICE_LISTEN_ID = 414;

    /**
     * A stored key, like most strings here, despite the "_ID" in its name.
     */
    public static final String BOT_STICKERS_CREATOR_ID = "bot_id_stickers_creator";
}
