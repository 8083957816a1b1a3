// Stand-in for the app's backend server (not available): the paths the app calls on start, on
// login and when the six main tabs are first shown.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import static server.Store.descending;
import static server.Store.contains;
import static server.Store.copy;
import static server.Store.num;
import static server.Store.same;
import static server.Store.str;
import static server.Store.time;

/** Start, login and main-tab paths. Tables: see seed.json. */
final class StartApi {

    /** Borrow case statuses counted as read: borrowed, returned, overdue, renewed. */
    private static final int[] READ_STATUSES = {512, 2048, 8192, 32768};
    private static final int MAX_LOGIN_FAILURES = 5;
    private static final Random random = new Random();

    private StartApi() {
    }

    static void register(BackendServer s) {
        s.route("AppConfig/CurrentTime", StartApi::currentTime);
        s.route("AppConfig/Normal", StartApi::normalConfig);
        s.route("AppConfig/RandomText", StartApi::randomText);
        s.route("payment/channels", StartApi::payChannels);
        s.route("community/getnews", StartApi::communityNews);
        s.route("advert/get-list", StartApi::adverts);
        s.route("Region/GetAddressComponent", StartApi::locateCity);
        s.route("User/Login", StartApi::login);
        s.route("user/ck/gen", StartApi::cookie);
        s.route("User/GetUser", StartApi::getUser);
        s.route("library/get", StartApi::myLibraries);
        s.route("library/getlibraryinfo/sysnolist", StartApi::librariesByNo);
        s.route("Family/GetKiddies", StartApi::kiddies);
        s.route("facade/home", StartApi::homeFeed);
        s.route("facade/discover", StartApi::discover);
        s.route("borrow/getborrowlist", StartApi::borrowList);
        s.route("ranking/read/class", StartApi::rankClasses);
        s.route("ranking/read/list/kiddie", StartApi::kiddieRanking);
        s.route("ranking/read/list", StartApi::kiddieFootprint);
        s.route("ranking/read/praise", StartApi::praise);
    }

    // ---- app configuration ----

    /** Result: server time in epoch ms. */
    static Object currentTime(Request r) {
        return Store.now();
    }

    /**
     * Result: Config.AppConfig with every object/array value sent as JSON text (the app stores
     * the text and parses it later) and image names made absolute.
     */
    static Object normalConfig(Request r) {
        JsonObject result = new JsonObject();
        JsonObject config = r.store.config().getAsJsonObject("AppConfig");
        for (Map.Entry<String, JsonElement> e : config.entrySet()) {
            JsonElement v = withImageUrls(r.store, e.getKey(), e.getValue().deepCopy());
            if (v.isJsonPrimitive() || v.isJsonNull()) {
                result.add(e.getKey(), v);
            } else {
                result.addProperty(e.getKey(), v.toString());
            }
        }
        return result;
    }

    /** Image names ("img/…") in a config value made absolute; FloorImage stays an image id. */
    private static JsonElement withImageUrls(Store store, String key, JsonElement v) {
        if (v.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
                e.setValue(withImageUrls(store, e.getKey(), e.getValue()));
            }
        } else if (v.isJsonArray()) {
            JsonArray a = v.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, withImageUrls(store, key, a.get(i)));
            }
        } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()
                && v.getAsString().startsWith("img/") && !key.equals("FloorImage")) {
            return new com.google.gson.JsonPrimitive(store.imageUrl(v.getAsString()));
        }
        return v;
    }

    /**
     * Category = "ShareWord" or a comma list such as "ShareWord,ShareBackground,ShareQRimg".
     * Result: one randomly chosen Config.RandomText entry per category (images as URLs).
     */
    static Object randomText(Request r) throws ApiException {
        JsonObject texts = r.store.config().getAsJsonObject("RandomText");
        JsonObject result = new JsonObject();
        for (String category : r.need("Category").split(",")) {
            category = category.trim();
            JsonArray choices = texts.has(category) ? texts.getAsJsonArray(category) : new JsonArray();
            if (choices.size() == 0) {
                throw new ApiException("NotFound", "没有这个分类: " + category);
            }
            String pick = choices.get(random.nextInt(choices.size())).getAsString();
            result.addProperty(category, pick.startsWith("img/") ? r.store.imageUrl(pick) : pick);
        }
        return result;
    }

    /** Result: [{SysNo, Type (1 = pay channel), Category (0 WeChat, 1 Alipay), ChannelId, Name}]. */
    static Object payChannels(Request r) {
        JsonArray result = new JsonArray();
        for (JsonObject c : r.store.table("payChannels")) {
            result.add(copy(c, "SysNo", "Type", "Category", "ChannelId", "Name"));
        }
        return result;
    }

    /** Result: the number of the newest community post (0 without posts). */
    static Object communityNews(Request r) {
        int newest = 0;
        for (JsonObject p : r.store.table("posts")) {
            newest = Math.max(newest, num(p, "SysNo"));
        }
        return newest;
    }

    /**
     * Classify = Start, Recommend, RecommendBanner, Bookdetail, MyQR…; RegionId optional.
     * Result: [{SysNo, Classify, Title, Introduction ("type=Book&ISBN=…" etc.), PictureUrl}] by Sort.
     */
    static Object adverts(Request r) throws ApiException {
        String classify = r.need("Classify");
        String region = r.param("RegionId", "");
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject a : r.store.table("adverts")) {
            if (str(a, "Classify").equalsIgnoreCase(classify) && inRegion(a, region)) rows.add(a);
        }
        sortBy(rows, "Sort");
        JsonArray result = new JsonArray();
        for (JsonObject a : rows) {
            JsonObject o = copy(a, "SysNo", "Classify", "Title", "Introduction");
            o.addProperty("PictureUrl", r.store.imageUrl(str(a, "PictureUrl")));
            result.add(o);
        }
        return result;
    }

    /** Longitude, Latitude → Result {Id, Name} of the nearest city in "cities". */
    static Object locateCity(Request r) throws ApiException {
        double lon, lat;
        try {
            lon = Double.parseDouble(r.need("Longitude"));
            lat = Double.parseDouble(r.need("Latitude"));
        } catch (NumberFormatException e) {
            throw new ApiException("ParamError", "经纬度格式不正确");
        }
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonObject c : r.store.table("cities")) {
            double dx = (c.get("Longitude").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            double dy = c.get("Latitude").getAsDouble() - lat;
            double d = dx * dx + dy * dy;
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        if (best == null) {
            throw new ApiException("NotFound", "无法确定所在城市");
        }
        return copy(best, "Id", "Name");
    }

    // ---- account ----

    /**
     * AppNo, UserIdentity (mobile or FancyId), Password → Result {Token, FancyId}. A wrong
     * password counts up; the fifth in a row locks the account until a reset.
     */
    static Object login(Request r) throws ApiException {
        String identity = r.need("UserIdentity");
        String password = r.param("Password", "");
        JsonObject user = r.store.find("users", "Mobile", identity);
        if (user == null) user = r.store.user(identity);
        if (user == null) {
            throw new ApiException("NotFound", "该手机号尚未注册");
        }
        if (user.has("Locked") && user.get("Locked").getAsBoolean()) {
            throw new ApiException("Locked", "用户已锁定，请重置密码");
        }
        if (!password.equals(str(user, "Password"))) {
            int failures = num(user, "LoginFailures") + 1;
            user.addProperty("LoginFailures", failures);
            if (failures >= MAX_LOGIN_FAILURES) {
                user.addProperty("Locked", true);
                throw new ApiException("Locked", "用户已锁定，请重置密码");
            }
            throw new ApiException("PasswordError", "密码错误，还可以尝试" + (MAX_LOGIN_FAILURES - failures) + "次");
        }
        user.addProperty("LoginFailures", 0);
        user.addProperty("LastLoginDate", Store.date(Store.now()));
        JsonObject result = new JsonObject();
        result.addProperty("Token", r.store.issueToken(user));
        result.addProperty("FancyId", str(user, "FancyId"));
        return result;
    }

    /** Result {Name, Value, Expires, Domain}: the session cookie for the mall pages (value = token). */
    static Object cookie(Request r) throws ApiException {
        r.requireUser();
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        JsonObject result = new JsonObject();
        result.addProperty("Name", "FANCY_SESSION");
        result.addProperty("Value", r.header("X-FANCY-USERTOKEN"));
        result.addProperty("Expires", http.format(new Date(Store.now() + 30L * 86400000L)));
        result.addProperty("Domain", "127.0.0.1");
        return result;
    }

    /** Result: the signed-in user's profile (Portrait is an image id, the app adds its host). */
    static Object getUser(Request r) throws ApiException {
        return copy(r.requireUser(), "FancyId", "Mobile", "NickName", "Portrait", "Gender", "Birthday", "Email",
                "RealName", "PersonalProfile", "Binder", "LastLoginDate", "Address", "UserPhotos");
    }

    /** Result: the kiddies of the signed-in user's family [{SysNo, RealName, PortraitId, Gender, Birthday, FamilySysNo}]. */
    static Object kiddies(Request r) throws ApiException {
        JsonArray result = new JsonArray();
        for (JsonObject k : familyKiddies(r.store, r.requireUser())) {
            result.add(k.deepCopy());
        }
        return result;
    }

    private static List<JsonObject> familyKiddies(Store store, JsonObject user) {
        if (!user.has("FamilySysNo")) return new ArrayList<JsonObject>();
        return store.where("kiddies", "FamilySysNo", str(user, "FamilySysNo"));
    }

    // ---- libraries ----

    /**
     * Result: the libraries where the signed-in user has a paid deposit (deposits row with
     * Status 1); a guest gets an empty list.
     */
    static Object myLibraries(Request r) {
        JsonArray result = new JsonArray();
        JsonObject user = r.user();
        if (user == null) return result;
        for (JsonObject d : r.store.where("deposits", "FancyId", str(user, "FancyId"))) {
            JsonObject lib = r.store.find("libraries", "SysNo", str(d, "LibrarySysNo"));
            if (num(d, "Status") == 1 && lib != null) result.add(library(lib));
        }
        return result;
    }

    /** SysNo = "[1,2]" (or "1,2") → Result: those libraries. */
    static Object librariesByNo(Request r) throws ApiException {
        String list = r.need("SysNo").replace("[", "").replace("]", "");
        JsonArray result = new JsonArray();
        for (String no : list.split(",")) {
            JsonObject lib = r.store.find("libraries", "SysNo", no.trim());
            if (lib != null) result.add(library(lib));
        }
        return result;
    }

    private static JsonObject library(JsonObject lib) {
        return copy(lib, "SysNo", "LibraryName", "Introduction", "Address", "Phone", "RegionId");
    }

    // ---- recommend and discovery tabs ----

    /**
     * PageIndex, PageSize, RegionId → Result {TValues:[{SysNo, ResourceType, ResourceSysNo,
     * Resource}]} where Resource is JSON text: for a book (0) {Id = ISBN, Title, RecommendPictures,
     * ExpertName, ExpertComment, PatriarchComment, Tags}, an article (1) {Id, Title,
     * RecommendPictures, TsCreateDate, ReadCount}, a live class (6) {Id, Title, RecommendPictures,
     * StartTime, EndTime}.
     */
    static Object homeFeed(Request r) {
        String region = r.param("RegionId", "");
        List<JsonElement> entries = new ArrayList<JsonElement>();
        for (JsonObject f : r.store.table("homeFeed")) {
            if (!inRegion(f, region)) continue;
            JsonObject resource = homeResource(r.store, f);
            if (resource == null) continue;
            JsonObject entry = copy(f, "SysNo", "ResourceType");
            entry.addProperty("ResourceSysNo", str(resource, "Id"));
            entry.addProperty("Resource", resource.toString());
            entries.add(entry);
        }
        return r.page(entries);
    }

    private static JsonObject homeResource(Store store, JsonObject f) {
        int type = num(f, "ResourceType");
        JsonObject o = new JsonObject();
        if (type == 0) {
            JsonObject book = store.find("books", "ISBN", str(f, "ISBN"));
            if (book == null) return null;
            o.addProperty("Id", str(book, "ISBN"));
            o.addProperty("Title", str(book, "BookName"));
            o.add("RecommendPictures", store.imageUrls(book.get("BookCoverId")));
            o.addProperty("ExpertName", str(f, "ExpertName"));
            o.addProperty("ExpertComment", str(f, "ExpertComment"));
            o.addProperty("PatriarchComment", str(f, "PatriarchComment"));
            o.add("Tags", book.has("Tags") ? book.get("Tags").deepCopy() : new JsonArray());
        } else if (type == 1) {
            JsonObject info = store.find("infos", "SysNo", str(f, "ResourceSysNo"));
            if (info == null) return null;
            o.addProperty("Id", num(info, "SysNo"));
            o.addProperty("Title", str(info, "Title"));
            o.add("RecommendPictures", store.imageUrls(info.get("Pictures")));
            o.addProperty("TsCreateDate", time(info, "CreateDate"));
            o.addProperty("ReadCount", num(info, "ReadCount"));
        } else if (type == 6) {
            JsonObject live = store.find("lives", "SysNo", str(f, "ResourceSysNo"));
            if (live == null) return null;
            o.addProperty("Id", num(live, "SysNo"));
            o.addProperty("Title", str(live, "Title"));
            o.add("RecommendPictures", store.imageUrls(live.get("Picture")));
            o.addProperty("StartTime", Store.date(time(live, "StartTime")));
            o.addProperty("EndTime", Store.date(time(live, "EndTime")));
        } else {
            return null;
        }
        return o;
    }

    /**
     * PageIndex, PageSize, RegionId → Result {TValues:[{ResourceType, ResourceSysNo, Resource}]}.
     * Resource is JSON text of a Discover: {Id, SysNo, Type, Title, Description, Url,
     * DiscoverPictures, SponsorPictures, ContentPictures, ReadCount, PraiseCount, CreateDate
     * ("yyyy-MM-dd HH:mm:ss"), and for goods/activities SellingPoints, OriginalPrice, CurrentPrice,
     * ShowDiscount, BoughtCount, ActionAddress, ActionDate, PackageTitle, HoldCount, AppliedCount}.
     * An article (ResourceType 1) is built from its "infos" row, Id = the info's SysNo.
     */
    static Object discover(Request r) {
        String region = r.param("RegionId", "");
        List<JsonElement> entries = new ArrayList<JsonElement>();
        for (JsonObject d : r.store.table("discovers")) {
            if (!inRegion(d, region)) continue;
            JsonObject resource;
            if (num(d, "ResourceType") == 1) {
                JsonObject info = r.store.find("infos", "SysNo", str(d, "ResourceSysNo"));
                if (info == null) continue;
                resource = copy(info, "Title", "Description", "ReadCount", "PraiseCount");
                resource.addProperty("Id", num(info, "SysNo"));
                resource.addProperty("Type", 0);
                resource.addProperty("Url", "");
                resource.add("DiscoverPictures", r.store.imageUrls(info.get("Pictures")));
                resource.addProperty("CreateDate", Store.date(time(info, "CreateDate")));
            } else {
                resource = d.deepCopy();
                resource.remove("RegionIds");
                resource.addProperty("Id", num(d, "SysNo"));
                for (String pictures : new String[]{"DiscoverPictures", "SponsorPictures", "ContentPictures"}) {
                    resource.add(pictures, r.store.imageUrls(d.get(pictures)));
                }
                if (d.has("CreateDate")) resource.addProperty("CreateDate", Store.date(time(d, "CreateDate")));
            }
            resource.addProperty("SysNo", num(d, "SysNo"));
            resource.addProperty("ResourceType", num(d, "ResourceType"));
            JsonObject entry = new JsonObject();
            entry.addProperty("ResourceType", num(d, "ResourceType"));
            entry.addProperty("ResourceSysNo", num(resource, "Id"));
            entry.addProperty("Resource", resource.toString());
            entries.add(entry);
        }
        return r.page(entries);
    }

    /**
     * The signed-in user's borrow cases, newest first, paged: Result {TValues:[BorrowItem]}, see
     * borrowItem. Status 1 reserved, 512 borrowed, 8192 overdue (the Recommend header counts them).
     */
    static Object borrowList(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        List<JsonObject> cases = descending(r.store.where("borrows", "FancyId", str(user, "FancyId")), "CreateDate");
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (JsonObject b : cases) {
            items.add(borrowItem(r.store, b));
        }
        return r.page(items);
    }

    /**
     * One borrow case as the app's BorrowItems read it: {SysNo, Status, KiddieSysNo,
     * LibrarySysNo, LibraryName, BookISBN, BookName, Author, BookCoverId (image id), Audios,
     * Videos (null when the book has none), CreateDate, ActionDate (epoch ms), Score}.
     */
    static JsonObject borrowItem(Store store, JsonObject b) {
        JsonObject book = store.find("books", "ISBN", str(b, "ISBN"));
        JsonObject lib = store.find("libraries", "SysNo", str(b, "LibrarySysNo"));
        JsonObject o = copy(b, "SysNo", "Status", "KiddieSysNo", "LibrarySysNo", "CreateDate", "ActionDate");
        o.addProperty("Score", num(b, "Score"));
        o.addProperty("LibraryName", str(lib, "LibraryName"));
        o.addProperty("BookISBN", str(b, "ISBN"));
        o.addProperty("BookName", str(book, "BookName"));
        o.addProperty("Author", str(book, "Author"));
        o.addProperty("BookCoverId", str(book, "BookCoverId"));
        o.add("Audios", book != null && book.has("Audios") ? book.get("Audios").deepCopy() : null);
        o.add("Videos", book != null && book.has("Videos") ? book.get("Videos").deepCopy() : null);
        return o;
    }

    // ---- reading ranking ----

    /**
     * Result: the rankings that hold a kiddie of the signed-in user's family, [{SysNo, Name,
     * Items:[{SysNo (item), KiddieSysNo, KiddieName, KiddiePortrait, BorrowCount, PraiseCount,
     * MyPraise}]}] with items by books read in the ranking period. Code "NotFound" without a
     * kiddie, "NoDeposit" without a paid deposit.
     */
    static Object rankClasses(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        List<JsonObject> kiddies = familyKiddies(r.store, user);
        if (kiddies.isEmpty()) {
            throw new ApiException("NotFound", "您还没有绑定宝宝，绑定后即可查看阅读排行");
        }
        boolean paid = false;
        for (JsonObject d : r.store.where("deposits", "FancyId", str(user, "FancyId"))) {
            paid |= num(d, "Status") == 1;
        }
        if (!paid) {
            throw new ApiException("NoDeposit", "缴纳借阅押金后即可查看阅读排行");
        }
        JsonArray result = new JsonArray();
        for (JsonObject ranking : r.store.table("rankings")) {
            boolean mine = false;
            for (JsonObject k : kiddies) {
                mine |= contains(ranking, "Kiddies", str(k, "SysNo"));
            }
            if (!mine) continue;
            JsonObject o = copy(ranking, "SysNo", "Name");
            JsonArray items = new JsonArray();
            for (JsonObject item : rankItems(r.store, ranking, user)) {
                items.add(item);
            }
            o.add("Items", items);
            result.add(o);
        }
        return result;
    }

    /** The ranking's items, most books read first (then most praise). */
    private static List<JsonObject> rankItems(Store store, JsonObject ranking, JsonObject user) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonElement no : ranking.getAsJsonArray("Kiddies")) {
            JsonObject kiddie = store.find("kiddies", "SysNo", no.getAsString());
            if (kiddie == null) continue;
            int itemNo = num(ranking, "SysNo") * 10000 + num(kiddie, "SysNo");
            int praises = 0;
            boolean mine = false;
            for (JsonObject p : store.where("praises", "ItemSysNo", itemNo)) {
                praises++;
                mine |= user != null && same(p.get("FancyId"), str(user, "FancyId"));
            }
            JsonObject item = new JsonObject();
            item.addProperty("SysNo", itemNo);
            item.addProperty("KiddieSysNo", num(kiddie, "SysNo"));
            item.addProperty("KiddieName", str(kiddie, "RealName"));
            item.addProperty("KiddiePortrait", str(kiddie, "PortraitId"));
            item.addProperty("BorrowCount", readCases(store, kiddie, ranking).size());
            item.addProperty("PraiseCount", praises);
            item.addProperty("MyPraise", mine);
            items.add(item);
        }
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = num(b, "BorrowCount") - num(a, "BorrowCount");
                if (c == 0) c = num(b, "PraiseCount") - num(a, "PraiseCount");
                return c != 0 ? c : num(a, "KiddieSysNo") - num(b, "KiddieSysNo");
            }
        });
        return items;
    }

    /** The kiddie's borrow cases that count as read, within the ranking period when one is given. */
    private static List<JsonObject> readCases(Store store, JsonObject kiddie, JsonObject ranking) {
        List<JsonObject> read = new ArrayList<JsonObject>();
        for (JsonObject b : store.where("borrows", "KiddieSysNo", str(kiddie, "SysNo"))) {
            boolean counted = false;
            for (int s : READ_STATUSES) counted |= num(b, "Status") == s;
            long at = time(b, "ActionDate");
            if (counted && (ranking == null
                    || (at >= time(ranking, "StartDate") && at <= time(ranking, "EndDate")))) {
                read.add(b);
            }
        }
        return descending(read, "ActionDate");
    }

    /**
     * RankingSysNo, KiddieId → Result {KiddieSysNo, KiddieName, KiddiePortrait, RankingNum,
     * Title, StartDate, EndDate (epoch ms), BorrowItems:[BorrowItem]} for that ranking.
     */
    static Object kiddieRanking(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject ranking = r.store.find("rankings", "SysNo", r.need("RankingSysNo"));
        JsonObject kiddie = r.store.find("kiddies", "SysNo", r.need("KiddieId"));
        if (ranking == null || kiddie == null || !contains(ranking, "Kiddies", str(kiddie, "SysNo"))) {
            throw new ApiException("NotFound", "没有找到这个排行");
        }
        List<JsonObject> read = readCases(r.store, kiddie, ranking);
        return rankDetails(r.store, kiddie, rankingNum(r.store, ranking, kiddie, user), read,
                time(ranking, "StartDate"), time(ranking, "EndDate"));
    }

    /**
     * KiddieId → the same Result over every book the kiddie has read (its reading footprint);
     * RankingNum from the first ranking holding the kiddie (0 without one). Code "UnDefined"
     * when nothing has been read yet.
     */
    static Object kiddieFootprint(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject kiddie = r.store.find("kiddies", "SysNo", r.need("KiddieId"));
        if (kiddie == null) {
            throw new ApiException("NotFound", "没有找到这个宝宝");
        }
        List<JsonObject> read = readCases(r.store, kiddie, null);
        if (read.isEmpty()) {
            throw new ApiException("UnDefined", "暂无阅读足迹");
        }
        int rankingNum = 0;
        for (JsonObject ranking : r.store.table("rankings")) {
            if (contains(ranking, "Kiddies", str(kiddie, "SysNo"))) {
                rankingNum = rankingNum(r.store, ranking, kiddie, user);
                break;
            }
        }
        long start = time(read.get(read.size() - 1), "ActionDate");
        return rankDetails(r.store, kiddie, rankingNum, read, start, Store.now());
    }

    private static int rankingNum(Store store, JsonObject ranking, JsonObject kiddie, JsonObject user) {
        List<JsonObject> items = rankItems(store, ranking, user);
        for (int i = 0; i < items.size(); i++) {
            if (same(items.get(i).get("KiddieSysNo"), str(kiddie, "SysNo"))) return i + 1;
        }
        return 0;
    }

    private static JsonObject rankDetails(Store store, JsonObject kiddie, int rankingNum, List<JsonObject> read,
                                          long start, long end) {
        JsonObject o = new JsonObject();
        o.addProperty("KiddieSysNo", num(kiddie, "SysNo"));
        o.addProperty("KiddieName", str(kiddie, "RealName"));
        o.addProperty("KiddiePortrait", str(kiddie, "PortraitId"));
        o.addProperty("RankingNum", rankingNum);
        o.addProperty("Title", "共阅读" + read.size() + "本");
        o.addProperty("StartDate", start);
        o.addProperty("EndDate", end);
        JsonArray items = new JsonArray();
        for (JsonObject b : read) {
            items.add(borrowItem(store, b));
        }
        o.add("BorrowItems", items);
        return o;
    }

    /** ItemSysNo → praises a ranking item once per user; Result true. */
    static Object praise(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String itemNo = r.need("ItemSysNo");
        int no;
        try {
            no = Integer.parseInt(itemNo);
        } catch (NumberFormatException e) {
            throw new ApiException("ParamError", "参数错误");
        }
        JsonObject ranking = r.store.find("rankings", "SysNo", no / 10000);
        if (ranking == null || !contains(ranking, "Kiddies", no % 10000)) {
            throw new ApiException("NotFound", "没有找到这个排行");
        }
        for (JsonObject p : r.store.where("praises", "ItemSysNo", no)) {
            if (same(p.get("FancyId"), str(user, "FancyId"))) {
                throw new ApiException("RepetitiveOperation", "您已经赞过了");
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("ItemSysNo", no);
        p.addProperty("FancyId", str(user, "FancyId"));
        p.addProperty("CreateDate", Store.now());
        r.store.insert("praises", p);
        return true;
    }

    // ---- helpers ----

    /** True when the row has no RegionIds list, the request names no region, or the list holds it. */
    private static boolean inRegion(JsonObject row, String region) {
        return region.length() == 0 || !row.has("RegionIds") || row.getAsJsonArray("RegionIds").size() == 0
                || contains(row, "RegionIds", region);
    }

    private static void sortBy(List<JsonObject> rows, final String key) {
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(time(a, key), time(b, key));
            }
        });
    }
}
