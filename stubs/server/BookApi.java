// Stand-in for the app's backend server (not available): the book page (detail, stock, reserving,
// collecting, comments and their praises, recommended story radios, the reading-test checks).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static server.Store.contains;
import static server.Store.copy;
import static server.Store.num;
import static server.Store.same;
import static server.Store.str;

/**
 * Tables (seed: books.json): books (more columns: Recommend, AboutAuthor, WinReason, Price,
 * MallOnSale, ReadingTypeView, VideoList, AudioList, HasAudio, IsExistBookPart, IsExistReadingG),
 * stock (LocationViews [{LocationViewName, PicPaths}], IsLock), borrows (a reservation is a row with
 * Status 1), collects {FancyId, ISBN, CreateDate}, comments {SysNo, ISBN, FancyId, Content, Score
 * 0-10, CreateDate, PraiseCount}, commentPraises {FancyId, CommentSysNo}; it reads taletelings
 * (audio.json), enrolments, readerActivities (family.json) and readRecords (wallet.json).
 */
final class BookApi {

    private static final int[] ACTIVE = {1, 512, 8192, 32768};

    private BookApi() {
    }

    static void register(BackendServer s) {
        s.store().load("/server/books.json");
        s.route("book/GetBookByUser", BookApi::book);
        s.route("inventory/get/Isbn", BookApi::inventory);
        s.route("borrow/reserve", BookApi::reserve);
        s.route("book/add/Collect", BookApi::collect);
        s.route("book/Cancel/Collect", BookApi::uncollect);
        s.route("comment/GetCommentListByResourceSysNo", BookApi::comments);
        s.route("comment/add", BookApi::addComment);
        s.route("comment/Praise", BookApi::praise);
        s.route("comment/delete", BookApi::deleteComment);
        s.route("Taleteling/get-list-Recommended-isbn", r -> radios(r, r.need("ISBN"), r.intParam("ElementNum", 50)));
        s.route("Reader/GetActivityByKiddie", BookApi::kiddieActivities);
        s.route("Reader/GetBookRecord", BookApi::bookRecord);
    }

    private static JsonObject needBook(Request r, String key) throws ApiException {
        JsonObject book = r.store.find("books", "ISBN", r.need(key));
        if (book == null) {
            throw new ApiException("NotFound", "未找到该图书");
        }
        return book;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray().deepCopy() : new JsonArray();
    }

    /** ISBN → the book as the page reads it, or a null Result for an unknown ISBN. */
    static Object book(Request r) throws ApiException {
        JsonObject book = r.store.find("books", "ISBN", r.need("ISBN"));
        if (book == null) return JsonNull.INSTANCE;
        String isbn = str(book, "ISBN");
        JsonObject user = r.user();
        JsonObject o = ShelfApi.bookItem(r.store, isbn);
        for (Map.Entry<String, JsonElement> e : copy(book, "Recommend", "AboutAuthor", "WinReason", "Price",
                "ReadingTypeView", "HasAudio", "IsExistBookPart", "IsExistReadingG", "IsAutoRead").entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        o.addProperty("MallOnSale", book.has("MallOnSale") ? num(book, "MallOnSale") : -1);
        o.add("VideoList", array(book, "VideoList"));
        o.add("AudioList", array(book, "AudioList"));
        o.add("BookTags", array(book, "Tags"));
        o.add("RecommendedModelList", radios(r, isbn, 50));
        o.addProperty("IsPraise", user != null && collected(r.store, user, isbn) != null);
        o.addProperty("IsExistInventory", !r.store.where("stock", "ISBN", isbn).isEmpty());
        return o;
    }

    /** LibrarySysNo, ISBN → {Qty, IsLock, IsOnSale, LocationViews}; null when the library has no copy. */
    static Object inventory(Request r) throws ApiException {
        JsonObject stock = stock(r.store, r.need("LibrarySysNo"), r.need("ISBN"));
        if (stock == null) return JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("Qty", num(stock, "Available"));
        o.addProperty("IsLock", stock.has("IsLock") && stock.get("IsLock").getAsBoolean());
        o.addProperty("IsOnSale", true);
        o.add("LocationViews", array(stock, "LocationViews"));
        return o;
    }

    static JsonObject stock(Store store, String library, String isbn) {
        for (JsonObject s : store.where("stock", "ISBN", isbn)) {
            if (same(s.get("LibrarySysNo"), library)) return s;
        }
        return null;
    }

    /**
     * LibrarySysNo, ISBN → a reservation (borrows row, Status 1, to be picked up within 3 days) for
     * the family's first baby; one copy less available. Needs a paid deposit at that library, a
     * bound baby, a free copy and no open case of the same book.
     */
    static Object reserve(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String library = r.need("LibrarySysNo");
        JsonObject book = needBook(r, "ISBN");
        boolean paid = false;
        for (JsonObject d : r.store.where("deposits", "FancyId", str(user, "FancyId"))) {
            paid |= num(d, "Status") == 1 && same(d.get("LibrarySysNo"), library);
        }
        if (!paid) {
            throw new ApiException("NoDeposit", "您暂未缴纳图书借阅押金，请到我的钱包中进行充值");
        }
        List<JsonObject> kiddies = user.has("FamilySysNo")
                ? r.store.where("kiddies", "FamilySysNo", str(user, "FamilySysNo")) : new ArrayList<JsonObject>();
        if (kiddies.isEmpty()) {
            throw new ApiException("NoKiddie", "您暂未绑定宝宝，无法预借，请到我的宝宝中进行绑定");
        }
        for (JsonObject b : r.store.where("borrows", "FancyId", str(user, "FancyId"))) {
            for (int status : ACTIVE) {
                if (same(b.get("ISBN"), str(book, "ISBN")) && num(b, "Status") == status) {
                    throw new ApiException("Exists", "您已预借或借阅了这本书");
                }
            }
        }
        JsonObject stock = stock(r.store, library, str(book, "ISBN"));
        if (stock == null || num(stock, "Available") <= 0) {
            throw new ApiException("NoStock", "图书已借完");
        }
        stock.addProperty("Available", num(stock, "Available") - 1);
        JsonObject row = new JsonObject();
        row.addProperty("FancyId", str(user, "FancyId"));
        row.addProperty("KiddieSysNo", num(kiddies.get(0), "SysNo"));
        row.addProperty("ISBN", str(book, "ISBN"));
        row.addProperty("LibrarySysNo", Integer.parseInt(library));
        row.addProperty("Status", 1);
        row.addProperty("CreateDate", Store.now());
        row.addProperty("ReserveExpires", Store.now() + 3 * 86400000L);
        row.addProperty("ActionDate", Store.now());
        row.addProperty("Score", 0);
        r.store.insert("borrows", row);
        return true;
    }

    private static JsonObject collected(Store store, JsonObject user, String isbn) {
        for (JsonObject c : store.where("collects", "FancyId", str(user, "FancyId"))) {
            if (same(c.get("ISBN"), isbn)) return c;
        }
        return null;
    }

    /** ResourceId = ISBN → the book is in the user's collects. */
    static Object collect(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject book = needBook(r, "ResourceId");
        if (collected(r.store, user, str(book, "ISBN")) == null) {
            JsonObject row = new JsonObject();
            row.addProperty("FancyId", str(user, "FancyId"));
            row.addProperty("ISBN", str(book, "ISBN"));
            row.addProperty("CreateDate", Store.now());
            r.store.table("collects").add(row);
        }
        return true;
    }

    /** ResourceId = ISBN → the book leaves the user's collects. */
    static Object uncollect(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject row = collected(r.store, user, r.need("ResourceId"));
        if (row == null) {
            throw new ApiException("NotFound", "您还没有收藏这本书");
        }
        r.store.table("collects").remove(row);
        return true;
    }

    /**
     * ResourceSysNo = ISBN, PageIndex, PageSize → newest first {TValues:[{SysNo, CreateDate,
     * NickName, Portrait, PraiseCount, IsPraised, IsSelf, Content, Score}]}; a null Result when the
     * page is empty.
     */
    static Object comments(Request r) throws ApiException {
        JsonObject user = r.user();
        List<JsonObject> rows = r.store.where("comments", "ISBN", r.need("ResourceSysNo"));
        Collections.reverse(rows);
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (JsonObject c : rows) {
            JsonObject o = copy(c, "SysNo", "CreateDate", "PraiseCount", "Content", "Score");
            JsonObject author = r.store.user(str(c, "FancyId"));
            o.addProperty("NickName", str(author, "NickName"));
            o.addProperty("Portrait", r.store.imageUrl(str(author, "Portrait")));
            o.addProperty("IsPraised", user != null && praised(r.store, user, str(c, "SysNo")));
            o.addProperty("IsSelf", user != null && same(c.get("FancyId"), str(user, "FancyId")));
            items.add(o);
        }
        JsonObject page = r.page(items);
        return page.getAsJsonArray("TValues").size() == 0 ? JsonNull.INSTANCE : page;
    }

    private static boolean praised(Store store, JsonObject user, String comment) {
        for (JsonObject p : store.where("commentPraises", "CommentSysNo", comment)) {
            if (same(p.get("FancyId"), str(user, "FancyId"))) return true;
        }
        return false;
    }

    /** ResourceId = ISBN, Content, Score (0-10) → a new comment of the user. */
    static Object addComment(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject book = needBook(r, "ResourceId");
        String content = r.need("Content");
        int score = r.intParam("Score", 0);
        if (score < 0 || score > 10) {
            throw new ApiException("ParamError", "评分不正确");
        }
        JsonObject row = new JsonObject();
        row.addProperty("ISBN", str(book, "ISBN"));
        row.addProperty("FancyId", str(user, "FancyId"));
        row.addProperty("Content", content);
        row.addProperty("Score", score);
        row.addProperty("CreateDate", Store.now());
        row.addProperty("PraiseCount", 0);
        r.store.insert("comments", row);
        return true;
    }

    private static JsonObject needComment(Request r) throws ApiException {
        JsonObject c = r.store.find("comments", "SysNo", r.need("SysNo"));
        if (c == null) {
            throw new ApiException("NotFound", "评论不存在");
        }
        return c;
    }

    /** SysNo → the user praises the comment once. */
    static Object praise(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject c = needComment(r);
        if (praised(r.store, user, str(c, "SysNo"))) {
            throw new ApiException("Exists", "您已经赞过了");
        }
        JsonObject row = new JsonObject();
        row.addProperty("FancyId", str(user, "FancyId"));
        row.addProperty("CommentSysNo", num(c, "SysNo"));
        r.store.table("commentPraises").add(row);
        c.addProperty("PraiseCount", num(c, "PraiseCount") + 1);
        return true;
    }

    /** SysNo → the user's own comment and its praises are gone. */
    static Object deleteComment(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject c = needComment(r);
        if (!same(c.get("FancyId"), str(user, "FancyId"))) {
            throw new ApiException("NoPermission", "只能删除自己的评论");
        }
        r.store.table("comments").remove(c);
        r.store.delete("commentPraises", "CommentSysNo", str(c, "SysNo"));
        return true;
    }

    /** The book's recommended recordings (at most max), as RecommendedModelList rows (RecordingDate in ms). */
    private static JsonArray radios(Request r, String isbn, int max) {
        JsonObject user = r.user();
        JsonArray result = new JsonArray();
        for (JsonObject t : r.store.where("taletelings", "BookISBN", isbn)) {
            if (result.size() >= max) break;
            if (!t.has("Recommended") || !t.get("Recommended").getAsBoolean()) continue;
            JsonObject o = copy(t, "SysNo", "FancyId", "PlayCount");
            o.addProperty("RecordingDate", num(t, "RecordingDate") * 1000L);
            o.add("TaletelingPath", array(t, "AudioList"));
            o.addProperty("CollectCount", array(t, "Collects").size());
            JsonObject author = r.store.user(str(t, "FancyId"));
            o.addProperty("NickName", str(author, "NickName"));
            o.addProperty("UserPath", r.store.imageUrl(str(author, "Portrait")));
            o.addProperty("IsCollect", user != null && contains(t, "Collects", str(user, "FancyId")));
            result.add(o);
        }
        return result;
    }

    private static JsonObject ownKiddie(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject kiddie = r.store.find("kiddies", "SysNo", r.need("KiddieSysNo"));
        if (kiddie == null || !user.has("FamilySysNo") || !same(kiddie.get("FamilySysNo"), str(user, "FamilySysNo"))) {
            throw new ApiException("NotFound", "没有这个宝宝");
        }
        return kiddie;
    }

    /** KiddieSysNo → [ActivitySysNo] of the reading schemes the baby takes part in. */
    static Object kiddieActivities(Request r) throws ApiException {
        JsonArray result = new JsonArray();
        for (JsonObject e : r.store.where("enrolments", "KiddieSysNo", str(ownKiddie(r), "SysNo"))) {
            result.add(str(e, "ActivitySysNo"));
        }
        return result;
    }

    /**
     * ISBN, KiddieSysNo, ActivitySysNo → {State, RecordSysNo}: 1 the book is not in the scheme,
     * 2 the baby has no reading record of it yet, 3 an open record, 4 an answered one.
     */
    static Object bookRecord(Request r) throws ApiException {
        JsonObject kiddie = ownKiddie(r);
        JsonObject book = needBook(r, "ISBN");
        JsonObject activity = r.store.find("readerActivities", "SysNo", r.need("ActivitySysNo"));
        JsonObject o = new JsonObject();
        o.addProperty("RecordSysNo", "");
        if (activity == null || !contains(activity, "ISBNs", str(book, "ISBN"))) {
            o.addProperty("State", 1);
            return o;
        }
        o.addProperty("State", 2);
        for (JsonObject rec : r.store.where("readRecords", "KiddieSysNo", str(kiddie, "SysNo"))) {
            if (same(rec.get("ISBN"), str(book, "ISBN"))) {
                o.addProperty("State", rec.get("IsAnswered").getAsBoolean() ? 4 : 3);
                o.addProperty("RecordSysNo", str(rec, "SysNo"));
            }
        }
        return o;
    }
}
