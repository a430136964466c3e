package com.melvevex.stickersvk.vk;

import android.app.Activity;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking uploads (run them off the UI thread). Each returns the saved entity on success, the
 * failing VkApi on an API or upload-server error (its response keeps the error body, e.g.
 * {"error":"wrong_file"}), or null otherwise, including a cancelled upload.
 */
public class VKUploadUtils {

    /**
     * A sticker image as graffiti: to the group's docs when groupId is set (plain or negative id),
     * as a plain user doc when requireDocs, else as a message graffiti.
     */
    public static Object uploadGraffiti(Activity activity, String path, String title, Callback progress, String groupId, boolean requireDocs) {
        VkApi api = new VkApi(activity);
        try {
            // Only the upload server is requested here. saveDoc checks its error before uploading.
            if (groupId != null)
                api.api("docs.getWallUploadServer", "group_id", VKParse.getAbsGroupId(groupId));
            else if (requireDocs)
                api.api("docs.getUploadServer");
            else
                api.api("docs.getMessagesUploadServer", "type", "graffiti");

            JSONObject saved = saveDoc(api, path, title == null ? "graffiti" : title, progress);
            if (saved != null) {
                // Only the type "graffiti" is read as an attachment item. Any other type is read
                // from its "doc" object.
                if (saved.getString("type").equals("graffiti")) {
                    // {"type":"graffiti","graffiti":{...}} has the shape of an attachment item
                    Attachment attach = new Attachment(null);
                    VKParse.parseResponseAttachments(attach, new JSONObject().put("attachments", new JSONArray().put(saved)));
                    return attach.graffiti;
                }
                Attachment.Graffiti g = parseDoc(saved.getJSONObject("doc"), new Attachment.Graffiti());
                // A doc with no preview shows its own url as the preview.
                if (g.preview_url == null) g.preview_url = g.url;
                return g;
            }
        } catch (Exception e) {
            MyLog.log(e);
        }
        // A JSON error without an API error, such as a missing field, gives null.
        return api.hasError() ? api : null;
    }

    /**
     * A sticker image as a photo: for the wall of wallOwnerId (negative for a group) when it is
     * set, else for messages, of the community groupId when that is set.
     */
    public static Object uploadGraffitiAsImage(Activity activity, String path, Callback progress, String groupId, String wallOwnerId) {
        VkApi api = new VkApi(activity);
        try {
            boolean wall = wallOwnerId != null;
            String owner = wall ? wallOwnerId : groupId;
            // For a wall, the sign of wallOwnerId decides whether it is a group. For messages, any
            // groupId counts as a group.
            boolean isGroup = wall ? VkUtils.isGroup(owner) : owner != null;
            // The server calls take the id without its minus sign.
            if (owner != null) owner = VKParse.getAbsGroupId(owner);

            String server = wall ? "photos.getWallUploadServer" : "photos.getMessagesUploadServer";
            if (isGroup) api.api(server, "group_id", owner);
            else api.api(server);
            // Stops before uploading when no upload_url was returned.
            if (api.hasError()) return api;

            api.uploadPhoto(api.getResponseString("upload_url"), path, progress);
            if (api.hasError()) return api;

            // The upload answer must hold photo, server and hash. A missing key throws, and the
            // call ends with null unless the api has an error.
            JSONObject up = new JSONObject(api.getResponse());
            ArrayList<String> params = VkApi.paramsAsList("photo=" + up.getString("photo"),
                    "server=" + up.getString("server"), "hash=" + up.getString("hash"));
            // With no owner, neither group_id nor user_id is sent.
            if (owner != null) params.add((isGroup ? "group_id=" : "user_id=") + owner);
            api.api(wall ? "photos.saveWallPhoto" : "photos.saveMessagesPhoto", params);

            if (!api.hasError()) {
                Attachment.Photo photo = new Attachment.Photo();
                // Only the first saved photo is returned.
                VKParse.setImageInfo(photo, api.getResponseArray().getJSONObject(0));
                return photo;
            }
        } catch (Exception e) {
            MyLog.log(e);
        }
        return api.hasError() ? api : null;
    }

    /**
     * Any file into the documents of the user, or of the community groupId when set. Progress
     * follows VkApi.uploadFile; api.setCanceled() aborts the upload.
     */
    public static Object uploadDoc(VkApi api, String path, String groupId, Callback progress) {
        try {
            if (groupId != null)
                api.api("docs.getUploadServer", "group_id", VKParse.getAbsGroupId(groupId));
            else
                api.api("docs.getUploadServer");

            // The document is titled with the file's own name.
            JSONObject saved = saveDoc(api, path, new File(path).getName(), progress);
            if (saved != null)
                return parseDoc(saved.getJSONObject("doc"), new Attachment.Doc());
        } catch (Exception e) {
            MyLog.log(e);
        }
        return api.hasError() ? api : null;
    }

    /**
     * Posts the file (field "file") to the upload_url that api has just received and saves it
     * with docs.save. The saved object ({"type":..., type:{...}}), or null on an error.
     */
    private static JSONObject saveDoc(VkApi api, String path, String title, Callback progress) throws JSONException {
        // The upload server request failed, and api keeps that error.
        if (api.hasError()) return null;
        api.uploadFile(api.getResponseString("upload_url"), path, "file", new File(path).getName(), progress);
        // A cancelled upload gives null with no error, so callers return null rather than the api.
        if (api.hasError() || api.isCanceled()) return null;

        // The "file" string from the upload answer is what docs.save accepts.
        String file = new JSONObject(api.getResponse()).getString("file");
        api.api("docs.save", "file", file, "title", title);
        return api.hasError() ? null : api.getJsonResponse();
    }

    /** Fills d from a doc object; access_key and preview are optional here. */
    private static <T extends Attachment.Doc> T parseDoc(JSONObject doc, T d) throws JSONException {
        // id, owner_id and url are required, and a missing one throws. The other fields fall back
        // to "" or 0.
        d.id = doc.getString("id");
        d.owner_id = doc.getString("owner_id");
        d.url = doc.getString("url");
        d.title = doc.optString("title");
        d.ext = doc.optString("ext");
        d.acc_key = doc.optString("access_key");
        d.date = doc.optLong("date");
        d.sizeBytes = doc.optLong("size");
        // The size is 0 when absent, and is formatted from that value.
        d.size = Utils.convertBytesToReadableSize(d.sizeBytes);

        JSONObject preview = doc.optJSONObject("preview");
        if (preview != null && preview.has("photo"))
            d.preview_url = VKParse.getMidDocPreview(preview.getJSONObject("photo").getJSONArray("sizes"));
        return d;
    }
}
