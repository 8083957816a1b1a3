// Stand-in for the app's backend server (not available): the bookshelf (reservations and loans),
// book search and categories, a user's collects, comments and reading footprint, and the region
// and kindergarten pickers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.Store.descending;
import static server.Store.contains;
import static server.Store.copy;
import static server.Store.num;
import static server.Store.same;
import static server.Store.str;
import static server.Store.time;

/**
 * Tables (seed: shelf.json, and seed.json's books, stock, libraries, borrows): borrows also get
 * DueDate (epoch ms; else ActionDate + LOAN_DAYS) and BreakageLevel ("" a plain return, "1"
 * reported damaged/lost); collects {FancyId, ISBN, CreateDate}; comments {SysNo, ISBN, FancyId,
 * Content, Score 0-10, CreateDate, PraiseCount}; categories {SysNo, ParentId, Group, Title,
 * PicPath, ISBNs}; tracks {FancyId, ISBN, CreateDate} (books read outside the loans); regions
 * {Id, Name, ParentId}; regionEdus {RegionId, EduSysNo, RechargeType, LimitDisposit} (with
 * family.json's kindergartens and eduClasses); users.Address.
 */
final class ShelfApi {

    private static final long DAY = 86400000L;
    private static final int LOAN_DAYS = 21;
    private static final int[] RESERVE_STATUSES = {1, 8, 64};
    private static final int[] LOAN_STATUSES = {512, 2048, 8192, 32768};

    private ShelfApi() {
    }

    static void register(BackendServer s) {
        s.store().load("/server/shelf.json");
        s.route("borrow/reserveList", ShelfApi::reserveList);
        s.route("borrow/cancel/reserve", ShelfApi::cancelReserve);
        s.route("borrow/getborrowturnover", ShelfApi::turnover);
        s.route("borrow/getlist", ShelfApi::loanList);
        s.route("borrow/delay/*", ShelfApi::renew);
        s.route("borrow/reportloss", ShelfApi::reportLoss);
        s.route("book/tags", ShelfApi::hotTags);
        s.route("book/search", ShelfApi::search);
        s.route("category/GetCategories", ShelfApi::categories);
        s.route("book/user/collectbook", ShelfApi::collects);
        s.route("comment/Get/ListAndBook/UserId", ShelfApi::myComments);
        s.route("track/getList", r -> footprint(r, r.requireUser(), true));
        s.route("track/getList-fid", r -> footprint(r, r.store.user(r.need("FancyId")), false));
        s.route("region/GetAllProvience", r -> regions(r, "0"));
        s.route("region/GetSubRegion/*", r -> regions(r, r.rest()));
        s.route("edu/GetEduInstitutionByRegionId/*", ShelfApi::kindergartens);
        s.route("class/get/*", ShelfApi::classes);
        s.route("User/ModifyAddress", ShelfApi::modifyAddress);
    }

    // ---- bookshelf ----

    private static boolean statusIn(JsonObject b, int[] statuses) {
        for (int s : statuses) {
            if (num(b, "Status") == s) return true;
        }
        return false;
    }

    private static List<JsonObject> myBorrows(Request r, JsonObject user, int[] statuses) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject b : r.store.where("borrows", "FancyId", str(user, "FancyId"))) {
            if (statusIn(b, statuses)) rows.add(b);
        }
        return descending(rows, "CreateDate");
    }

    /** The user's own borrow case, or NotFound. */
    private static JsonObject myBorrow(Request r, String sysNo) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject b = r.store.find("borrows", "SysNo", sysNo);
        if (b == null || !same(b.get("FancyId"), str(user, "FancyId"))) {
            throw new ApiException("NotFound", "借阅记录不存在");
        }
        return b;
    }

    /** Result page of {CaseSysNo, BookName, Author, ISBN, PicPath, CommentScoreQty, CommentNum, LibrarySysNo, LibraryName, ReserveExpires, Status, CreateDate}. */
    static Object reserveList(Request r) throws ApiException {
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (JsonObject b : myBorrows(r, r.requireUser(), RESERVE_STATUSES)) {
            JsonObject o = bookItem(r.store, str(b, "ISBN"));
            o.add("CaseSysNo", b.get("SysNo"));
            o.add("LibrarySysNo", b.get("LibrarySysNo"));
            o.addProperty("LibraryName", str(r.store.find("libraries", "SysNo", str(b, "LibrarySysNo")), "LibraryName"));
            o.addProperty("ReserveExpires", time(b, "ReserveExpires"));
            o.add("Status", b.get("Status"));
            o.addProperty("CreateDate", time(b, "CreateDate"));
            items.add(o);
        }
        return r.page(items);
    }

    /** BorrowSysNo of a reservation in progress → Status 8; Result true. */
    static Object cancelReserve(Request r) throws ApiException {
        JsonObject b = myBorrow(r, r.need("BorrowSysNo"));
        if (num(b, "Status") != 1) {
            throw new ApiException("StatusError", "该预借已不能取消");
        }
        b.addProperty("Status", 8);
        b.addProperty("ActionDate", Store.now());
        return true;
    }

    /** CaseSysNo → Result [{BorrowEventSysNo, Type, CreateDate, BreakageLevel}]: reserved, then the case's current state. */
    static Object turnover(Request r) throws ApiException {
        JsonObject b = myBorrow(r, r.need("CaseSysNo"));
        JsonArray events = new JsonArray();
        events.add(event(1, time(b, "CreateDate"), ""));
        int status = num(b, "Status");
        if (status == 32768) {
            events.add(event(512, time(b, "ActionDate"), ""));
            events.add(event(16384, time(b, "RenewDate"), ""));
        } else if (status != 1) {
            events.add(event(status, time(b, "ActionDate"), str(b, "BreakageLevel")));
        }
        return events;
    }

    private static JsonObject event(int type, long date, String breakage) {
        JsonObject e = new JsonObject();
        e.addProperty("BorrowEventSysNo", type);
        e.addProperty("Type", type);
        e.addProperty("CreateDate", date);
        e.addProperty("BreakageLevel", breakage);
        return e;
    }

    private static long dueDate(JsonObject b) {
        return b.has("DueDate") ? time(b, "DueDate") : time(b, "ActionDate") + LOAN_DAYS * DAY;
    }

    /**
     * Result page of {SysNo, Status, BookName, Author, BookISBN, BookCoverId (URL), Score,
     * ActionDate (the due date while out, else the date of the return), IsLoanable, BreakageLevel,
     * IsReview, LibraryName}.
     */
    static Object loanList(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (JsonObject b : myBorrows(r, user, LOAN_STATUSES)) {
            JsonObject book = r.store.find("books", "ISBN", str(b, "ISBN"));
            int status = num(b, "Status");
            JsonObject o = copy(b, "SysNo", "Status");
            o.addProperty("BookName", str(book, "BookName"));
            o.addProperty("Author", str(book, "Author"));
            o.addProperty("BookISBN", str(b, "ISBN"));
            o.addProperty("BookCoverId", r.store.imageUrl(str(book, "BookCoverId")));
            o.addProperty("Score", num(b, "Score"));
            o.addProperty("ActionDate", status == 2048 ? time(b, "ActionDate") : dueDate(b));
            o.addProperty("IsLoanable", status == 512);
            o.addProperty("BreakageLevel", str(b, "BreakageLevel"));
            o.addProperty("IsReview", commentOf(r.store, user, str(b, "ISBN")) != null);
            o.addProperty("LibraryName", str(r.store.find("libraries", "SysNo", str(b, "LibrarySysNo")), "LibraryName"));
            items.add(o);
        }
        return r.page(items);
    }

    /** borrow/delay/{SysNo}: a book out (512) once renewed for another LOAN_DAYS → Status 32768. */
    static Object renew(Request r) throws ApiException {
        JsonObject b = myBorrow(r, r.rest());
        if (num(b, "Status") != 512) {
            throw new ApiException("StatusError", "该书不能续借");
        }
        b.addProperty("DueDate", dueDate(b) + LOAN_DAYS * DAY);
        b.addProperty("Status", 32768);
        b.addProperty("RenewDate", Store.now());
        return true;
    }

    /** BorrowSysNo of a book out → returned as damaged/lost (Status 2048, BreakageLevel "1"). */
    static Object reportLoss(Request r) throws ApiException {
        JsonObject b = myBorrow(r, r.need("BorrowSysNo"));
        if (num(b, "Status") == 2048 || !statusIn(b, LOAN_STATUSES)) {
            throw new ApiException("StatusError", "该书不在借阅中");
        }
        b.addProperty("Status", 2048);
        b.addProperty("BreakageLevel", "1");
        b.addProperty("ActionDate", Store.now());
        return true;
    }

    // ---- books ----

    private static JsonObject commentOf(Store store, JsonObject user, String isbn) {
        for (JsonObject c : store.where("comments", "ISBN", isbn)) {
            if (same(c.get("FancyId"), str(user, "FancyId"))) return c;
        }
        return null;
    }

    /** Average comment score of a book (0-10, 0 without comments). */
    private static int score(Store store, String isbn) {
        List<JsonObject> comments = store.where("comments", "ISBN", isbn);
        int sum = 0;
        for (JsonObject c : comments) sum += num(c, "Score");
        return comments.isEmpty() ? 0 : Math.round((float) sum / comments.size());
    }

    /** {ISBN, BookName, Author, PicPath (URL), Introduction, CommentScoreQty, CommentNum, BorrowCount} of a book. */
    static JsonObject bookItem(Store store, String isbn) {
        JsonObject book = store.find("books", "ISBN", isbn);
        JsonObject o = copy(book, "ISBN", "BookName", "Author", "Introduction");
        o.addProperty("ISBN", isbn);
        o.addProperty("PicPath", store.imageUrl(str(book, "BookCoverId")));
        o.addProperty("CommentScoreQty", score(store, isbn));
        o.addProperty("CommentNum", store.where("comments", "ISBN", isbn).size());
        o.addProperty("BorrowCount", store.where("borrows", "ISBN", isbn).size());
        return o;
    }

    /** Result: the books' tags, most used first (10 at most). */
    static Object hotTags(Request r) {
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (JsonObject book : r.store.table("books")) {
            if (book.has("Tags")) {
                for (JsonElement t : book.getAsJsonArray("Tags")) {
                    Integer n = counts.get(t.getAsString());
                    counts.put(t.getAsString(), n == null ? 1 : n + 1);
                }
            }
        }
        List<String> tags = new ArrayList<String>(counts.keySet());
        Collections.sort(tags, new Comparator<String>() {
            public int compare(String a, String b) {
                return counts.get(b) - counts.get(a);
            }
        });
        JsonArray result = new JsonArray();
        for (String t : tags.subList(0, Math.min(10, tags.size()))) result.add(t);
        return result;
    }

    /**
     * Keyword (in name, author or tags), Tag, CategorySysNo, LibrarySysNo (a copy free there),
     * Sort (1 most borrowed first, 0 best score first), PageIndex, PageSize → a page of bookItem.
     */
    static Object search(Request r) {
        String keyword = r.param("Keyword", "");
        String tag = r.param("Tag", "");
        JsonObject category = r.store.find("categories", "SysNo", r.param("CategorySysNo", "-1"));
        String library = r.param("LibrarySysNo", "");
        final boolean byBorrows = r.intParam("Sort", 1) == 1;
        final List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject book : r.store.table("books")) {
            String isbn = str(book, "ISBN");
            boolean match = keyword.length() == 0 || str(book, "BookName").contains(keyword)
                    || str(book, "Author").contains(keyword) || contains(book, "Tags", keyword);
            match &= tag.length() == 0 || contains(book, "Tags", tag);
            match &= r.param("CategorySysNo") == null || contains(category, "ISBNs", isbn);
            match &= library.length() == 0 || num(BookApi.stock(r.store, library, isbn), "Available") > 0;
            if (match) found.add(bookItem(r.store, isbn));
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                String key = byBorrows ? "BorrowCount" : "CommentScoreQty";
                return num(b, key) - num(a, key);
            }
        });
        return r.page(found);
    }

    /** Result [{Key (group), Value [{ParentId, Title, PicPath, SysNo}]}] in table order. */
    static Object categories(Request r) {
        Map<String, JsonArray> groups = new LinkedHashMap<String, JsonArray>();
        for (JsonObject c : r.store.table("categories")) {
            if (!groups.containsKey(str(c, "Group"))) groups.put(str(c, "Group"), new JsonArray());
            JsonObject o = copy(c, "ParentId", "Title", "SysNo");
            o.addProperty("PicPath", r.store.imageUrl(str(c, "PicPath")));
            groups.get(str(c, "Group")).add(o);
        }
        JsonArray result = new JsonArray();
        for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("Key", g.getKey());
            o.add("Value", g.getValue());
            result.add(o);
        }
        return result;
    }

    // ---- my collects, comments and footprint ----

    /** A page of the user's collects, newest first: bookItem + {ResourceId (ISBN), CreateDate, RecordType 0}. */
    static Object collects(Request r) throws ApiException {
        List<JsonObject> rows = descending(r.store.where("collects", "FancyId", str(r.requireUser(), "FancyId")), "CreateDate");
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (JsonObject c : rows) {
            JsonObject o = bookItem(r.store, str(c, "ISBN"));
            o.addProperty("ResourceId", str(c, "ISBN"));
            o.addProperty("CreateDate", time(c, "CreateDate"));
            o.addProperty("RecordType", 0);
            items.add(o);
        }
        return r.page(items);
    }

    /** A page of the user's comments, newest first: {BookName, Author, ISBN, PicPath, Content, Score, CreateDate}. */
    static Object myComments(Request r) throws ApiException {
        List<JsonObject> rows = descending(r.store.where("comments", "FancyId", str(r.requireUser(), "FancyId")), "CreateDate");
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (JsonObject c : rows) {
            JsonObject book = r.store.find("books", "ISBN", str(c, "ISBN"));
            JsonObject o = copy(book, "BookName", "Author");
            o.addProperty("ISBN", str(c, "ISBN"));
            o.addProperty("PicPath", r.store.imageUrl(str(book, "BookCoverId")));
            o.add("Content", c.get("Content"));
            o.addProperty("Score", num(c, "Score"));
            o.addProperty("CreateDate", time(c, "CreateDate"));
            items.add(o);
        }
        return r.page(items);
    }

    /**
     * The books read (returned loans and tracks, each book once, newest first) by the user, or by
     * the user's whole family → a page of {ISBN, BookName, Author, BookCover (URL)} + ShareURL.
     */
    static Object footprint(Request r, JsonObject user, boolean family) throws ApiException {
        if (user == null) throw new ApiException("NotFound", "用户不存在");
        List<JsonObject> members = family && user.has("FamilySysNo")
                ? r.store.where("users", "FamilySysNo", str(user, "FamilySysNo")) : Collections.singletonList(user);
        List<JsonObject> read = new ArrayList<JsonObject>();
        for (JsonObject m : members) {
            for (JsonObject b : r.store.where("borrows", "FancyId", str(m, "FancyId"))) {
                if (num(b, "Status") == 2048) read.add(b);
            }
            read.addAll(r.store.where("tracks", "FancyId", str(m, "FancyId")));
        }
        read = descending(read, "CreateDate");
        List<String> isbns = new ArrayList<String>();
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (JsonObject b : read) {
            String isbn = str(b, "ISBN");
            if (isbns.contains(isbn)) continue;
            isbns.add(isbn);
            JsonObject book = r.store.find("books", "ISBN", isbn);
            JsonObject o = copy(book, "ISBN", "BookName", "Author");
            o.addProperty("BookCover", r.store.imageUrl(str(book, "BookCoverId")));
            items.add(o);
        }
        JsonObject page = r.page(items);
        page.addProperty("ShareURL", "http://mall.service.example/share/footprint.html?fid=" + str(user, "FancyId"));
        return page;
    }

    // ---- pickers and address ----

    /** Result [{Id, Name}] of the regions under parent ("0" for the provinces). */
    static Object regions(Request r, String parent) {
        JsonArray result = new JsonArray();
        for (JsonObject g : r.store.where("regions", "ParentId", parent)) {
            result.add(copy(g, "Id", "Name"));
        }
        return result;
    }

    /** edu/GetEduInstitutionByRegionId/{district Id} → [{SysNo, Name, RechargeType, LimitDisposit}]. */
    static Object kindergartens(Request r) {
        JsonArray result = new JsonArray();
        for (JsonObject e : r.store.where("regionEdus", "RegionId", r.rest())) {
            JsonObject o = copy(e, "RechargeType", "LimitDisposit");
            o.add("SysNo", e.get("EduSysNo"));
            o.addProperty("Name", str(r.store.find("kindergartens", "SysNo", str(e, "EduSysNo")), "Name"));
            result.add(o);
        }
        return result;
    }

    /** class/get/{kindergarten SysNo} → [{SysNo, ClassName}]. */
    static Object classes(Request r) {
        JsonArray result = new JsonArray();
        for (JsonObject c : r.store.where("eduClasses", "EduSysNo", r.rest())) {
            result.add(copy(c, "SysNo", "ClassName"));
        }
        return result;
    }

    /** Province, City, District, Address → the signed-in user's postal address. */
    static Object modifyAddress(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject address = user.has("Address") && user.get("Address").isJsonObject()
                ? user.getAsJsonObject("Address") : new JsonObject();
        for (String key : new String[]{"Province", "City", "District", "Address"}) {
            address.addProperty(key, r.need(key));
        }
        user.add("Address", address);
        return true;
    }

}
