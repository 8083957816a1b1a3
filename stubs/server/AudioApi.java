// Stand-in for the app's backend server (not available): the audio paths (published recordings,
// plays, likes, collections, anchors' pages, book guide pages, course recordings, music packs and
// the membership a share earns) and the audio files themselves.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

import static server.Store.descending;
import static server.Store.contains;
import static server.Store.num;
import static server.Store.str;
import static server.Store.time;

/**
 * Tables (audio.json): taletelings (one published recording: SysNo, FancyId, BookISBN, Title,
 * Description, CreateDate ms, RecordingDate s, AudioList, PlayCount, Likes and Collects as lists
 * of FancyIds, Channels, Recommended), media (the seeded audio files: Name, Hz, Seconds, made as
 * MP3 tones when first asked for), anchorProfiles, bookParts, resources (music packs: SysNo,
 * ChannelId, ResourcePath, MemberOnly), memberships, courseRecordings. Uploaded files are kept
 * as sent and served from GET .../api/media/&lt;name&gt;.
 */
final class AudioApi {

    private static final String MEDIA = "api/media/";

    private final Store store;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    private AudioApi(Store store) {
        this.store = store;
    }

    static void register(BackendServer s) {
        s.store().load("/server/audio.json");
        final AudioApi a = new AudioApi(s.store());
        s.route("media/*", a::media);
        s.route("taleteling/upload", a::upload);
        s.route("taleteling/get-my-list", a::myList);
        s.route("taleteling/delete", a::delete);
        s.route("taleteling/get-list", a::bookList);
        s.route("taleteling/play", a::play);
        s.route("taleteling/like", a::like);
        s.route("taleteling/get-list-Channel", a::channel);
        s.route("taleteling/get-list-UserCollect", a::collected);
        s.route("taleteling/collect", r -> a.collect(r, true));
        s.route("taleteling/CancelCollect", r -> a.collect(r, false));
        s.route("taleteling/get-list-Recommended-fid", a::anchorStories);
        s.route("UserHomepage/Get-UserInfo", a::anchor);
        s.route("bookPart/Get/BookISBN", a::bookParts);
        s.route("course/recording/upload", a::courseUpload);
        s.route("resource/getbyuserid", a::resource);
        s.route("MemberShip/WeChatShareRecharge", a::shareRecharge);
    }

    // ---- audio files ----

    /** The bytes of an uploaded file, or of a seeded one made on first use; unknown names: NotFound. */
    Object media(Request r) throws ApiException {
        String name = r.rest();
        byte[] data = files.get(name);
        if (data == null) {
            JsonObject seed = store.find("media", "Name", name);
            if (seed == null) {
                throw new ApiException(404, "NotFound", "没有这个音频");
            }
            data = tone(num(seed, "Hz"), num(seed, "Seconds"));
            files.put(name, data);
        }
        return data;
    }

    /** A mono 16 kHz sine tone encoded as a 32 kbps MP3. */
    static byte[] tone(int hz, int seconds) {
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        LameEncoder encoder = new LameEncoder(format, 32, LameEncoder.CHANNEL_MODE_MONO, 7, false);
        byte[] pcm = new byte[16000 * 2 * seconds];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (6000 * Math.sin(2 * Math.PI * hz * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[encoder.getMP3BufferSize()];
        int chunk = encoder.getPCMBufferSize();
        for (int p = 0; p < pcm.length; p += chunk) {
            out.write(buf, 0, encoder.encodeBuffer(pcm, p, Math.min(chunk, pcm.length - p), buf));
        }
        out.write(buf, 0, encoder.encodeFinish(buf));
        encoder.close();
        return out.toByteArray();
    }

    /** Keeps an uploaded MP3 ("Files") under a new name; a missing or non-MP3 part: ParamError. */
    private String keep(Request r, String prefix) throws ApiException {
        Request.Upload file = r.files.get("Files");
        byte[] d = file == null ? null : file.data;
        boolean mp3 = d != null && d.length > 3 && ((d[0] == 'I' && d[1] == 'D' && d[2] == '3')
                || ((d[0] & 0xff) == 0xff && (d[1] & 0xe0) == 0xe0));
        if (!mp3) {
            throw new ApiException("ParamError", "请上传MP3录音文件");
        }
        String name = prefix + (files.size() + 1) + "-" + Store.now() + ".mp3";
        files.put(name, d);
        return MEDIA + name;
    }

    // ---- published recordings ----

    /** Publishes a recording: BookISBN, Title, Description, RecordingDate (s) and the file "Files". */
    Object upload(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String title = r.need("Title");
        String isbn = r.need("BookISBN");
        JsonObject row = new JsonObject();
        row.addProperty("FancyId", str(user, "FancyId"));
        row.addProperty("BookISBN", isbn);
        row.addProperty("Title", title);
        row.addProperty("Description", r.param("Description", ""));
        row.addProperty("CreateDate", Store.now());
        row.addProperty("RecordingDate", r.intParam("RecordingDate", 0));
        JsonArray audio = new JsonArray();
        audio.add(keep(r, "rec-"));
        row.add("AudioList", audio);
        row.addProperty("PlayCount", 0);
        row.add("Likes", new JsonArray());
        row.add("Collects", new JsonArray());
        row.add("Channels", new JsonArray());
        store.insert("taletelings", row);
        return true;
    }

    /** The signed-in user's recordings, newest first, one page: {TValues, TotalCount, ...}. */
    Object myList(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (JsonObject t : descending(store.where("taletelings", "FancyId", str(user, "FancyId")), "CreateDate")) {
            rows.add(recording(t));
        }
        return r.page(rows);
    }

    /** Deletes one of the signed-in user's recordings (SysNo) with its file. */
    Object delete(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject t = own(r, user);
        for (JsonElement path : t.getAsJsonArray("AudioList")) {
            files.remove(path.getAsString().substring(MEDIA.length()));
        }
        store.table("taletelings").remove(t);
        return true;
    }

    /**
     * A book's recordings (ISBN), the viewer's own first, then by SortType: 0 ranking (likes,
     * then plays), 1 newest. Ranking is the place in the book's ranking.
     */
    Object bookList(Request r) throws ApiException {
        JsonObject viewer = r.user();
        String fid = viewer == null ? "" : str(viewer, "FancyId");
        List<JsonObject> ranked = ranked(store.where("taletelings", "BookISBN", r.need("ISBN")));
        List<JsonObject> order = r.intParam("SortType", 0) == 1 ? descending(ranked, "CreateDate") : ranked;
        List<JsonElement> own = new ArrayList<JsonElement>();
        List<JsonElement> others = new ArrayList<JsonElement>();
        for (JsonObject t : order) {
            JsonObject o = recording(t);
            o.addProperty("Ranking", ranked.indexOf(t) + 1);
            o.addProperty("LikeCount", t.getAsJsonArray("Likes").size());
            o.addProperty("Liked", contains(t, "Likes", fid));
            o.addProperty("SelfFlag", str(t, "FancyId").equals(fid));
            o.addProperty("UserNickName", str(store.user(str(t, "FancyId")), "NickName"));
            o.addProperty("UserPortrait", store.imageUrl(str(store.user(str(t, "FancyId")), "Portrait")));
            (str(t, "FancyId").equals(fid) ? own : others).add(o);
        }
        own.addAll(others);
        return r.page(own);
    }

    /** Counts one play of a recording (SysNo). */
    Object play(Request r) throws ApiException {
        JsonObject t = find(r);
        t.addProperty("PlayCount", num(t, "PlayCount") + 1);
        return true;
    }

    /** The signed-in user likes a recording (SysNo) once. */
    Object like(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject t = find(r);
        if (contains(t, "Likes", str(user, "FancyId"))) {
            throw new ApiException("Repeat", "您已经点过赞了");
        }
        t.getAsJsonArray("Likes").add(str(user, "FancyId"));
        return true;
    }

    // ---- story radio and anchors ----

    /** One page of a radio channel (ChannelId), newest first, as an array. */
    Object channel(Request r) throws ApiException {
        String channel = r.need("ChannelId");
        JsonObject viewer = r.user();
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (JsonObject t : descending(store.table("taletelings"), "CreateDate")) {
            if (contains(t, "Channels", channel)) {
                rows.add(radio(t, viewer));
            }
        }
        return r.page(rows).get("TValues");
    }

    /** One page of the recordings the signed-in user collected, as an array. */
    Object collected(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (JsonObject t : descending(store.table("taletelings"), "CreateDate")) {
            if (contains(t, "Collects", str(user, "FancyId"))) {
                rows.add(radio(t, user));
            }
        }
        return r.page(rows).get("TValues");
    }

    /** Collects (or with add false, un-collects) a recording (SysNo) for the signed-in user. */
    Object collect(Request r, boolean add) throws ApiException {
        String fid = str(r.requireUser(), "FancyId");
        JsonObject t = find(r);
        JsonArray collects = t.getAsJsonArray("Collects");
        if (contains(t, "Collects", fid) == add) {
            throw new ApiException("Repeat", add ? "已经收藏过了" : "还没有收藏");
        }
        if (add) {
            collects.add(fid);
        } else {
            for (int i = collects.size() - 1; i >= 0; i--) {
                if (collects.get(i).getAsString().equals(fid)) collects.remove(i);
            }
        }
        return true;
    }

    /** One page of an anchor's (FancyId) recordings, recommended first, as an array of stories. */
    Object anchorStories(Request r) throws ApiException {
        JsonObject viewer = r.user();
        String fid = viewer == null ? "" : str(viewer, "FancyId");
        List<JsonObject> mine = descending(store.where("taletelings", "FancyId", r.need("FancyId")), "CreateDate");
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (int pass = 0; pass < 2; pass++) {
            for (JsonObject t : mine) {
                boolean recommended = t.has("Recommended") && t.get("Recommended").getAsBoolean();
                if (recommended == (pass == 0)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("SysNo", num(t, "SysNo"));
                    o.addProperty("BookISBN", str(t, "BookISBN"));
                    o.addProperty("BookImg", book(t, "BookCoverId"));
                    o.addProperty("Title", str(t, "Title"));
                    o.addProperty("PlayCount", num(t, "PlayCount"));
                    o.addProperty("RecordingDate", num(t, "RecordingDate"));
                    o.addProperty("CollectCount", t.getAsJsonArray("Collects").size());
                    o.addProperty("IsRecommended", recommended);
                    o.addProperty("IsCollect", contains(t, "Collects", fid));
                    o.add("TaletelingPath", t.get("AudioList").deepCopy());
                    rows.add(o);
                }
            }
        }
        return r.page(rows).get("TValues");
    }

    /** An anchor's home page (Fid): the user's name, portrait and profile plus anchorProfiles. */
    Object anchor(Request r) throws ApiException {
        JsonObject user = store.user(r.need("Fid"));
        if (user == null) {
            throw new ApiException("NotFound", "用户不存在");
        }
        JsonObject profile = store.find("anchorProfiles", "FancyId", str(user, "FancyId"));
        JsonObject o = new JsonObject();
        o.addProperty("Fid", str(user, "FancyId"));
        o.addProperty("NickName", str(user, "NickName"));
        o.addProperty("Portrait", store.imageUrl(str(user, "Portrait")));
        o.addProperty("PersonalProfile", str(user, "PersonalProfile"));
        for (String key : new String[]{"Identification", "EduInstitutions", "Kids"}) {
            o.add(key, profile != null && profile.has(key) ? profile.get(key).deepCopy() : new JsonArray());
        }
        o.add("Photos", profile != null && profile.has("Photos") ? store.imageUrls(profile.get("Photos")) : new JsonArray());
        return o;
    }

    // ---- book guide pages, course recordings, music packs ----

    /** A book's guide pages (BookISBN) in page order: [{PicPath, Content, PageIndex}]. */
    Object bookParts(Request r) throws ApiException {
        List<JsonObject> parts = new ArrayList<JsonObject>(store.where("bookParts", "ISBN", r.need("BookISBN")));
        Collections.sort(parts, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return num(a, "PageIndex") - num(b, "PageIndex");
            }
        });
        JsonArray result = new JsonArray();
        for (JsonObject p : parts) {
            JsonObject o = new JsonObject();
            o.addProperty("PicPath", store.imageUrl(str(p, "PicPath")));
            o.addProperty("Content", str(p, "Content"));
            o.addProperty("PageIndex", num(p, "PageIndex"));
            result.add(o);
        }
        return result;
    }

    /** Keeps a course speaking answer: CourseId, FacadeId, Duration (s) and the file "Files". */
    Object courseUpload(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject row = new JsonObject();
        row.addProperty("FancyId", str(user, "FancyId"));
        row.addProperty("CourseId", r.need("CourseId"));
        row.addProperty("FacadeId", r.param("FacadeId", ""));
        row.addProperty("Duration", r.intParam("Duration", 0));
        row.addProperty("Path", keep(r, "course-"));
        store.insert("courseRecordings", row);
        return true;
    }

    /** A resource pack's file path (ResourcePackSysNo); members-only packs need a membership. */
    Object resource(Request r) throws ApiException {
        JsonObject pack = store.find("resources", "SysNo", r.need("ResourcePackSysNo"));
        if (pack == null) {
            throw new ApiException("NotFound", "资源不存在");
        }
        if (pack.has("MemberOnly") && pack.get("MemberOnly").getAsBoolean()) {
            JsonObject user = r.user();
            if (user == null || store.find("memberships", "FancyId", str(user, "FancyId")) == null) {
                throw new ApiException("NoPermission", "开通会员后才能收听");
            }
        }
        return Store.copy(pack, "ResourcePath", "RequestUrl");
    }

    /** A WeChat share earns the signed-in user seven days of the membership of MemberType. */
    Object shareRecharge(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        if (store.find("memberships", "FancyId", str(user, "FancyId")) == null) {
            JsonObject m = new JsonObject();
            m.addProperty("FancyId", str(user, "FancyId"));
            m.addProperty("MemberType", r.intParam("MemberType", 3));
            m.addProperty("CutoffDate", Store.now() + 7 * 86400000L);
            store.insert("memberships", m);
        }
        return true;
    }

    // ---- helpers ----

    private JsonObject find(Request r) throws ApiException {
        JsonObject t = store.find("taletelings", "SysNo", r.need("SysNo"));
        if (t == null) {
            throw new ApiException("NotFound", "录音不存在");
        }
        return t;
    }

    private JsonObject own(Request r, JsonObject user) throws ApiException {
        JsonObject t = find(r);
        if (!str(t, "FancyId").equals(str(user, "FancyId"))) {
            throw new ApiException("NotFound", "录音不存在");
        }
        return t;
    }

    private String book(JsonObject t, String key) {
        JsonObject b = store.find("books", "ISBN", str(t, "BookISBN"));
        return key.equals("BookCoverId") ? store.imageUrl(str(b, key)) : str(b, key);
    }

    /** The fields both recording lists share; CreateDate in seconds. */
    private JsonObject recording(JsonObject t) {
        JsonObject o = new JsonObject();
        o.addProperty("SysNo", num(t, "SysNo"));
        o.addProperty("BookISBN", str(t, "BookISBN"));
        o.addProperty("BookName", book(t, "BookName"));
        o.addProperty("BookFrontCover", book(t, "BookCoverId"));
        o.addProperty("Title", str(t, "Title"));
        o.addProperty("Description", str(t, "Description"));
        o.addProperty("CreateDate", time(t, "CreateDate") / 1000);
        o.addProperty("RecordingDate", num(t, "RecordingDate"));
        o.addProperty("PlayCount", num(t, "PlayCount"));
        o.add("AudioList", t.get("AudioList").deepCopy());
        return o;
    }

    /** A story radio row as the radio station reads it. */
    private JsonObject radio(JsonObject t, JsonObject viewer) {
        JsonObject anchor = store.user(str(t, "FancyId"));
        JsonObject o = new JsonObject();
        o.addProperty("SysNo", num(t, "SysNo"));
        o.addProperty("TaletelingSysNo", num(t, "SysNo"));
        o.addProperty("FancyId", str(t, "FancyId"));
        o.addProperty("Title", str(t, "Title"));
        o.addProperty("BookISBN", str(t, "BookISBN"));
        o.addProperty("BookImg", book(t, "BookCoverId"));
        o.addProperty("NickName", str(anchor, "NickName"));
        o.addProperty("Portrait", store.imageUrl(str(anchor, "Portrait")));
        o.add("TaletelingPath", t.get("AudioList").deepCopy());
        o.addProperty("PlayCount", num(t, "PlayCount"));
        o.addProperty("RecordingDate", num(t, "RecordingDate"));
        o.addProperty("CollectCount", t.getAsJsonArray("Collects").size());
        o.addProperty("IsCollection", viewer != null && contains(t, "Collects", str(viewer, "FancyId")));
        return o;
    }

    private static List<JsonObject> ranked(List<JsonObject> rows) {
        List<JsonObject> sorted = new ArrayList<JsonObject>(rows);
        Collections.sort(sorted, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                int likes = b.getAsJsonArray("Likes").size() - a.getAsJsonArray("Likes").size();
                return likes != 0 ? likes : num(b, "PlayCount") - num(a, "PlayCount");
            }
        });
        return sorted;
    }
}
