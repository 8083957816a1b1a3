// Stand-in for the app's backend server (not available): recommendation packages, a family's own
// course media and comments with the course share parameter, and community posts and replies.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static server.Store.num;
import static server.Store.str;

/**
 * Tables (seed: packages.json): packages (PackageType Normal|Audio, ShowDate in seconds, Items:
 * the pages of the package, a book page naming an ISBN of seed.json's books); courseMedia and
 * courseComments (what a user uploaded and wrote for a course's attach index); courseShares;
 * communityBoards, communityComments, communityReplies, communityAlbum; community posts go to
 * seed.json's posts.
 */
final class PackageApi {

    private PackageApi() {
    }

    static void register(BackendServer s) {
        s.store().load("/server/packages.json");
        s.route("facade/package/type", PackageApi::packageList);
        s.route("facade/package", PackageApi::packagePages);
        s.route("course/media/delete", PackageApi::deleteMedia);
        s.route("course/media/upload", PackageApi::uploadMedia);
        s.route("course/commentmedia/delete", PackageApi::deleteComment);
        s.route("course/media/comment", PackageApi::comment);
        s.route("community/album/upload", PackageApi::uploadAlbum);
        s.route("community/album/delete", PackageApi::deleteAlbum);
        s.route("community/post", PackageApi::post);
        s.route("community/comment", PackageApi::commentPost);
        s.route("community/reply", PackageApi::reply);
    }

    // ---- packages ----

    /** PackageType → page of its packages, newest first, with the titles of their pages. */
    static Object packageList(Request r) throws ApiException {
        String type = r.need("PackageType");
        List<JsonObject> found = Store.descending(r.store.where("packages", "PackageType", type), "ShowDate");
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (JsonObject p : found) {
            JsonObject row = Store.copy(p, "SysNo", "Title", "ShowDate");
            row.add("HomePictures", r.store.imageUrls(p.get("HomePictures")));
            row.add("BackgroundPictures", r.store.imageUrls(p.get("BackgroundPictures")));
            JsonArray titles = new JsonArray();
            for (JsonElement item : p.getAsJsonArray("Items")) {
                JsonObject page = page(r.store, item.getAsJsonObject());
                if (page != null) titles.add(str(page, "Title"));
            }
            row.add("ItemTitleList", titles);
            rows.add(row);
        }
        return r.page(rows);
    }

    /** PackageSysNo → its pages as [{resourceType, resource (JSON text)}]. */
    static Object packagePages(Request r) throws ApiException {
        JsonObject p = r.store.find("packages", "SysNo", r.need("PackageSysNo"));
        if (p == null) {
            throw new ApiException("NotFound", "书包不存在");
        }
        JsonArray pages = new JsonArray();
        for (JsonElement item : p.getAsJsonArray("Items")) {
            JsonObject page = page(r.store, item.getAsJsonObject());
            if (page == null) continue;
            page.addProperty("PackageTitle", str(p, "Title"));
            JsonObject entry = new JsonObject();
            entry.addProperty("resourceType", num(item.getAsJsonObject(), "ResourceType"));
            entry.addProperty("resource", page.toString());
            pages.add(entry);
        }
        return pages;
    }

    /** A package page: a book page from the books table, any other as seeded, pictures made absolute. */
    private static JsonObject page(Store store, JsonObject item) {
        JsonObject page = item.deepCopy();
        if (num(item, "ResourceType") == 0) {
            JsonObject book = store.find("books", "ISBN", str(item, "ISBN"));
            if (book == null) return null;
            page.addProperty("Id", str(book, "ISBN"));
            page.addProperty("Title", str(book, "BookName"));
            page.add("PackagePictures", store.imageUrls(book.get("BookCoverId")));
        } else if (page.has("PackagePictures")) {
            page.add("PackagePictures", store.imageUrls(page.get("PackagePictures")));
        }
        return page;
    }

    // ---- course media ----

    /** CourseId, AttachIndex[, MediaType] → the user's media there are removed. */
    static Object deleteMedia(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String course = r.need("CourseId");
        String index = r.need("AttachIndex");
        String type = r.param("MediaType");
        List<JsonObject> media = r.store.table("courseMedia");
        for (int i = media.size() - 1; i >= 0; i--) {
            JsonObject m = media.get(i);
            if (str(m, "FancyId").equals(str(user, "FancyId")) && str(m, "CourseId").equals(course)
                    && str(m, "AttachIndex").equals(index) && (type == null || str(m, "MediaType").equals(type))) {
                media.remove(i);
            }
        }
        return true;
    }

    /** Multipart file "Files" with CourseId, FacadeId, AttachIndex, MediaType[, Duration] → stored. */
    static Object uploadMedia(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        Request.Upload file = r.files.get("Files");
        if (file == null || file.data.length == 0) {
            throw new ApiException("ParamError", "请选择要上传的文件");
        }
        JsonObject m = new JsonObject();
        m.addProperty("FancyId", str(user, "FancyId"));
        m.addProperty("CourseId", r.need("CourseId"));
        m.addProperty("FacadeId", r.need("FacadeId"));
        m.addProperty("AttachIndex", r.need("AttachIndex"));
        m.addProperty("MediaType", r.need("MediaType"));
        m.addProperty("Duration", r.param("Duration", "0"));
        m.addProperty("ContentType", file.contentType);
        m.addProperty("Size", file.data.length);
        r.store.insert("courseMedia", m);
        return true;
    }

    /** SysNo of the user's comment → removed; 0 (no comment yet) removes nothing. */
    static Object deleteComment(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String sysNo = r.need("SysNo");
        JsonObject c = r.store.find("courseComments", "SysNo", sysNo);
        if (c != null && str(c, "FancyId").equals(str(user, "FancyId"))) {
            r.store.delete("courseComments", "SysNo", sysNo);
        } else if (!sysNo.equals("0")) {
            throw new ApiException("NotFound", "评论不存在");
        }
        return true;
    }

    /** CourseId, FacadeId, AttachIndex, Content → the new comment's SysNo. */
    static Object comment(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject c = new JsonObject();
        c.addProperty("FancyId", str(user, "FancyId"));
        c.addProperty("CourseId", r.need("CourseId"));
        c.addProperty("FacadeId", r.need("FacadeId"));
        c.addProperty("AttachIndex", r.need("AttachIndex"));
        c.addProperty("Content", r.need("Content"));
        return num(r.store.insert("courseComments", c), "SysNo");
    }

    // ---- community ----

    /** Multipart image "headIcon" → Result its URL, kept in the user's album. */
    static Object uploadAlbum(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        if (r.files.get("headIcon") == null) {
            throw new ApiException("ParamError", "请选择要上传的图片");
        }
        JsonObject photo = new JsonObject();
        photo.addProperty("FancyId", str(user, "FancyId"));
        r.store.insert("communityAlbum", photo);
        String url = r.store.imageUrl("img/community-" + num(photo, "SysNo") + ".png");
        photo.addProperty("Url", url);
        return url;
    }

    /** FileId (an uploaded photo's URL) → removed from the user's album. */
    static Object deleteAlbum(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject photo = r.store.find("communityAlbum", "Url", r.need("FileId"));
        if (photo == null || !str(photo, "FancyId").equals(str(user, "FancyId"))) {
            throw new ApiException("NotFound", "图片不存在");
        }
        r.store.delete("communityAlbum", "SysNo", num(photo, "SysNo"));
        return true;
    }

    /** BoardId, Title, Content, PvContent, PvPictures → the new post's SysNo. */
    static Object post(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String board = r.need("BoardId");
        if (r.store.find("communityBoards", "SysNo", board) == null) {
            throw new ApiException("NotFound", "版块不存在");
        }
        JsonObject post = new JsonObject();
        post.addProperty("BoardId", board);
        post.addProperty("FancyId", str(user, "FancyId"));
        post.addProperty("Title", r.need("Title"));
        post.addProperty("Content", r.need("Content"));
        post.addProperty("PvContent", r.param("PvContent", ""));
        post.addProperty("PvPictures", r.param("PvPictures", "[]"));
        post.addProperty("CreateDate", Store.now());
        return num(r.store.insert("posts", post), "SysNo");
    }

    /** PostId, Content → the new comment's SysNo. */
    static Object commentPost(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String postId = r.need("PostId");
        if (r.store.find("posts", "SysNo", postId) == null) {
            throw new ApiException("NotFound", "帖子不存在");
        }
        JsonObject c = new JsonObject();
        c.addProperty("PostId", postId);
        c.addProperty("FancyId", str(user, "FancyId"));
        c.addProperty("Content", r.need("Content"));
        return num(r.store.insert("communityComments", c), "SysNo");
    }

    /** CommentId, Content[, ToUser] → the new reply's SysNo. */
    static Object reply(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String commentId = r.need("CommentId");
        if (r.store.find("communityComments", "SysNo", commentId) == null) {
            throw new ApiException("NotFound", "评论不存在");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("CommentId", commentId);
        reply.addProperty("FancyId", str(user, "FancyId"));
        reply.addProperty("ToUser", r.param("ToUser", ""));
        reply.addProperty("Content", r.need("Content"));
        return num(r.store.insert("communityReplies", reply), "SysNo");
    }
}
