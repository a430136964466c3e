// Stands in for the social network's uploads: the *.getUploadServer methods hand out an upload_url on
// this server (https://api.vk.com/upload/<token>), the multipart POST to it keeps the file under that
// token, and docs.save / photos.save*Photo turn it into a document or photo of the store, whose file
// the data server then serves from web/vk.com/doc/ or web/vk.com/photos/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Keeps one shared, synchronized map from upload token to what that token was issued for. server()
 * adds an entry, handle() fills in its file name and bytes, and take() removes it once docs.save
 * or a photo save accepts it. So each upload can be saved only once, only by the user it was
 * issued to, and only by a save method of a matching kind. Photo saves also need the hash that
 * handle() answered, which is derived from the token alone.
 */
final class ApiUploads {
    /** What an upload_url was made for, with the uploaded file once it came. */
    private static final class Upload {
        final String kind; // doc, graffiti, photo_wall, photo_messages
        final long userId, groupId;
        String fileName;
        byte[] bytes;

        Upload(String kind, long userId, long groupId) {
            this.kind = kind;
            this.userId = userId;
            this.groupId = groupId;
        }
    }

    private static final Map<String, Upload> uploads = new LinkedHashMap<>();

    private ApiUploads() {
    }

    static void register(Map<String, VkApiServer.Method> methods, VkStore store) {
        methods.put("docs.getUploadServer", c -> server(c, "doc"));
        methods.put("docs.getWallUploadServer", c -> server(c, "doc"));
        methods.put("docs.getMessagesUploadServer", c -> server(c, "graffiti".equals(c.opt("type", "")) ? "graffiti" : "doc"));
        methods.put("photos.getWallUploadServer", c -> server(c, "photo_wall"));
        methods.put("photos.getMessagesUploadServer", c -> server(c, "photo_messages"));
        methods.put("docs.save", c -> docsSave(c, store));
        methods.put("photos.saveWallPhoto", c -> photoSave(c, store, "photo_wall", -7));
        methods.put("photos.saveMessagesPhoto", c -> photoSave(c, store, "photo_messages", -14));
    }

    private static Object server(VkApiServer.Call c, String kind) {
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (uploads) {
            uploads.put(token, new Upload(kind, c.userId, Math.abs(VkStore.num(c.opt("group_id", "0")))));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("upload_url", "https://api.vk.com/upload/" + token);
        r.put("user_id", c.userId);
        return r;
    }

    /** The POST to an upload_url: keeps the multipart body's file, answers as the upload server does. */
    static void handle(HttpExchange ex, String token) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Upload u;
        synchronized (uploads) {
            u = uploads.get(token);
        }
        Object answer;
        int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (u == null) {
            answer = Map.of("error", "invalid upload url");
        } else if (headEnd < 0) {
            answer = Map.of("error", "no_file");
        } else {
            String head = new String(body, 0, headEnd, StandardCharsets.UTF_8);
            String boundary = head.substring(0, head.indexOf("\r\n"));
            int end = indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            // The part's form-field name is never read here: whichever file comes first in the
            // body is kept. The real upload server expects the file under the field named file for
            // documents and photo for photos.
            int fn = head.indexOf("filename=\"");
            u.fileName = fn < 0 ? "file" : head.substring(fn + 10, head.indexOf('"', fn + 10));
            u.bytes = Arrays.copyOfRange(body, headEnd + 4, end < 0 ? body.length : end);
            if (u.bytes.length == 0)
                answer = Map.of("error", "no_file");
            else if (u.kind.startsWith("photo") && size(u.bytes) == null)
                answer = Map.of("server", 1, "photo", "[]", "hash", "");
            else if (u.kind.startsWith("photo"))
                answer = Map.of("server", 1, "photo", token, "hash", hash(token));
            else
                answer = Map.of("file", token);
        }
        StubServers.reply(ex, 200, "application/json; charset=utf-8", Json.write(answer));
    }

    private static Upload take(VkApiServer.Call c, String token, String... kinds) {
        synchronized (uploads) {
            Upload u = uploads.get(token);
            if (u == null || u.bytes == null || u.userId != c.userId || !Arrays.asList(kinds).contains(u.kind))
                return null;
            uploads.remove(token);
            return u;
        }
    }

    private static Object docsSave(VkApiServer.Call c, VkStore store) {
        Upload u = take(c, c.req("file"), "doc", "graffiti");
        if (u == null)
            throw new VkApiServer.ApiError(105, "Couldn't save file");
        long owner = u.groupId > 0 ? -u.groupId : u.userId, id = store.nextId("docs");
        String ext = u.fileName.contains(".") ? u.fileName.substring(u.fileName.lastIndexOf('.') + 1).toLowerCase() : "";
        String url = "https://vk.com/doc/" + owner + "_" + id + (ext.isEmpty() ? "" : "." + ext);
        write(url, u.bytes);
        int[] wh = size(u.bytes);
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("id", id);
        doc.put("owner_id", owner);
        doc.put("title", c.opt("title", u.fileName));
        doc.put("size", u.bytes.length);
        doc.put("ext", ext);
        doc.put("date", VkStore.now());
        doc.put("type", ext.equals("gif") ? 3 : wh != null ? 4 : 8);
        doc.put("url", url);
        if (u.kind.equals("graffiti")) {
            doc.put("graffiti", true);
            doc.put("access_key", "k" + id);
        }
        if (wh != null) {
            List<Object> sizes = new ArrayList<>();
            for (String t : new String[]{"m", "o"})
                sizes.add(new LinkedHashMap<>(Map.of("type", t, "src", url, "width", wh[0], "height", wh[1])));
            doc.put("preview", Map.of("photo", Map.of("sizes", sizes)));
        }
        store.list("docs").add(doc);
        Map<String, Object> r = new LinkedHashMap<>();
        if (u.kind.equals("graffiti")) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("id", id);
            g.put("owner_id", owner);
            g.put("url", url);
            g.put("width", wh == null ? 0 : wh[0]);
            g.put("height", wh == null ? 0 : wh[1]);
            g.put("access_key", doc.get("access_key"));
            r.put("type", "graffiti");
            r.put("graffiti", g);
        } else {
            r.put("type", "doc");
            r.put("doc", new LinkedHashMap<>(doc));
        }
        return r;
    }

    private static Object photoSave(VkApiServer.Call c, VkStore store, String kind, long albumId) {
        String token = c.req("photo");
        if (!hash(token).equals(c.opt("hash", "")))
            throw new VkApiServer.ApiError(121, "Invalid hash");
        Upload u = take(c, token, kind);
        if (u == null)
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: photo is undefined");
        long group = Math.abs(VkStore.num(c.opt("group_id", "0")));
        long owner = group > 0 && kind.equals("photo_wall") ? -group : u.userId, id = store.nextId("photos");
        String url = "https://vk.com/photos/" + owner + "_" + id + ".jpg";
        write(url, u.bytes);
        int[] wh = size(u.bytes);
        Map<String, Object> photo = new LinkedHashMap<>();
        photo.put("id", id);
        photo.put("owner_id", owner);
        photo.put("album_id", albumId);
        photo.put("user_id", u.userId);
        photo.put("date", VkStore.now());
        photo.put("text", "");
        photo.put("access_key", "k" + id);
        List<Object> sizes = new ArrayList<>();
        for (String t : new String[]{"m", "x"})
            sizes.add(new LinkedHashMap<>(Map.of("type", t, "url", url, "width", wh[0], "height", wh[1])));
        photo.put("sizes", sizes);
        store.list("photos").add(photo);
        return List.of(new LinkedHashMap<>(photo));
    }

    /** Writes the file that url (https://vk.com/...) names into the data server's web root. */
    private static void write(String url, byte[] bytes) {
        try {
            Path file = StubServers.webRoot().resolve(url.substring("https://".length()));
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new VkApiServer.ApiError(1, "Unknown error occurred: " + e.getMessage());
        }
    }

    /** Width and height of an image, or null when the bytes are no image. */
    private static int[] size(byte[] bytes) {
        try {
            java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            return img == null ? null : new int[]{img.getWidth(), img.getHeight()};
        } catch (IOException e) {
            return null;
        }
    }

    private static String hash(String token) {
        return Integer.toHexString(("upload-" + token).hashCode());
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
