// Stand-in for the app's backend server (not available): families and babies, reading enrolments,
// kindergartens and teachers, articles, live rooms, the photo wall and picture-book lists.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static server.Store.descending;
import static server.Store.contains;
import static server.Store.copy;
import static server.Store.num;
import static server.Store.same;
import static server.Store.str;
import static server.Store.time;

/**
 * Tables (seed: family.json): families, kiddies and users.FamilySysNo (seed.json); familyCodes
 * (verification codes sent for adding a member); eduClasses, kindergartens, eduMedia, teachers;
 * readerActivities (age range and books of a reading scheme) and enrolments; optionalBooks (a
 * user's reading list); infoVideos, infoPraises, infoCollects (for seed.json's infos); lives
 * (seed.json) and liveViewers; users.UserPhotos.
 */
final class FamilyApi {

    private static final int MAX_PHOTOS = 5;
    private static final int[] ACTIVE_BORROWS = {1, 512, 8192, 32768};
    private static final SecureRandom random = new SecureRandom();

    private FamilyApi() {
    }

    static void register(BackendServer s) {
        s.store().load("/server/family.json");
        // The kindergarten list header the app keeps from AppConfig/Normal.
        JsonObject config = s.store().config();
        config.getAsJsonObject("AppConfig").add("EducationListInfo", config.remove("EducationListInfo"));
        s.route("Family/Members", FamilyApi::members);
        s.route("Family/SendAddMemberSms", FamilyApi::sendCode);
        s.route("Family/SendAddMemberVoice", FamilyApi::sendCode);
        s.route("Family/AddMember", FamilyApi::addMember);
        s.route("Family/DeleteGuardian", FamilyApi::deleteGuardian);
        s.route("Family/Resolve", FamilyApi::resolve);
        s.route("Family/Quit", FamilyApi::quit);
        s.route("Family/AddKiddie", FamilyApi::addKiddie);
        s.route("Family/ModifyKiddieInfo", FamilyApi::modifyKiddie);
        s.route("Family/DeleteKiddie", FamilyApi::deleteKiddie);
        s.route("Reader/GetActivities", FamilyApi::activities);
        s.route("Reader/Enter", FamilyApi::enter);
        s.route("Reader/IsActivityExistsBook", FamilyApi::activityHasBook);
        s.route("optional/search", FamilyApi::searchBooks);
        s.route("optional/add", FamilyApi::addOptional);
        s.route("edu/GetEduGroup", FamilyApi::kindergartens);
        s.route("edu/Get", FamilyApi::kindergarten);
        s.route("edu/GetEduMedia", FamilyApi::eduMedia);
        s.route("taleteling/get-list-Recommended-Edu", FamilyApi::eduTeachers);
        s.route("MemberShip/GetUserMakeModel", FamilyApi::goldTeachers);
        s.route("info/get", FamilyApi::info);
        s.route("info/UpdateCollectNum", FamilyApi::collectInfo);
        s.route("info/CancelCollectNum", FamilyApi::uncollectInfo);
        s.route("info/UpdatePriceNum", FamilyApi::praiseInfo);
        s.route("live/get-item", FamilyApi::live);
        s.route("live/get-onlineUsers", FamilyApi::onlineUsers);
        s.route("im/tencent/user/import", FamilyApi::imUser);
        s.route("User/UploadPhotos", FamilyApi::uploadPhoto);
        s.route("User/RemovePhotos", FamilyApi::removePhoto);
    }

    // ---- family ----

    private static JsonObject family(Store store, JsonObject user) {
        return store.find("families", "SysNo", str(user, "FamilySysNo"));
    }

    private static boolean isLeader(JsonObject family, JsonObject user) {
        return family != null && same(family.get("OwnerFancyId"), str(user, "FancyId"));
    }

    /** The user's family, or a new one led by the user. */
    private static JsonObject familyOrNew(Store store, JsonObject user) {
        JsonObject family = family(store, user);
        if (family == null) {
            family = new JsonObject();
            family.addProperty("Name", str(user, "NickName") + "的家");
            family.addProperty("OwnerFancyId", str(user, "FancyId"));
            store.insert("families", family);
            user.addProperty("FamilySysNo", num(family, "SysNo"));
        }
        return family;
    }

    private static JsonObject leaderFamily(Request r, JsonObject user) throws ApiException {
        JsonObject family = family(r.store, user);
        if (!isLeader(family, user)) {
            throw new ApiException("NoPermission", "只有家庭管理员可以进行此操作");
        }
        return family;
    }

    /** Result {Kiddies:[...], Guardians:[{MemberId, NickName, Portrait, Mobile, IsLeader}], IsLeader}. */
    static Object members(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject family = family(r.store, user);
        JsonArray kiddies = new JsonArray();
        JsonArray guardians = new JsonArray();
        if (family != null) {
            for (JsonObject k : r.store.where("kiddies", "FamilySysNo", str(family, "SysNo"))) {
                kiddies.add(kiddie(r.store, k));
            }
            for (JsonObject u : r.store.where("users", "FamilySysNo", str(family, "SysNo"))) {
                JsonObject g = new JsonObject();
                g.addProperty("MemberId", str(u, "FancyId"));
                g.addProperty("NickName", str(u, "NickName"));
                g.addProperty("Portrait", str(u, "Portrait"));
                g.addProperty("Mobile", str(u, "Mobile"));
                g.addProperty("IsLeader", isLeader(family, u));
                guardians.add(g);
            }
        }
        JsonObject result = new JsonObject();
        result.add("Kiddies", kiddies);
        result.add("Guardians", guardians);
        result.addProperty("IsLeader", isLeader(family, user));
        return result;
    }

    private static JsonObject kiddie(Store store, JsonObject k) {
        JsonObject o = copy(k, "SysNo", "RealName", "Gender", "Birthday");
        o.addProperty("NickName", str(k, "NickName").length() > 0 ? str(k, "NickName") : str(k, "RealName"));
        o.addProperty("Portrait", str(k, "PortraitId"));
        JsonObject cls = store.find("eduClasses", "SysNo", str(k, "ClassSysNo"));
        JsonObject edu = cls == null ? null : store.find("kindergartens", "SysNo", str(cls, "EduSysNo"));
        o.addProperty("ClassName", str(cls, "ClassName"));
        o.addProperty("EduName", str(edu, "Name"));
        return o;
    }

    /** Mobile (a registered user) → a 6-digit code kept for Family/AddMember. */
    static Object sendCode(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String mobile = r.need("Mobile");
        if (r.store.find("users", "Mobile", mobile) == null) {
            throw new ApiException("NotFound", "该手机号尚未注册");
        }
        r.store.delete("familyCodes", "Mobile", mobile);
        JsonObject code = new JsonObject();
        code.addProperty("Mobile", mobile);
        // This stub delivers no SMS or voice message: the six-digit code only goes into
        // familyCodes, and Channel records which route asked for it. A real sender has to reach
        // the phone, because Family/AddMember needs the typed-in CheckCode to match the stored
        // one.
        code.addProperty("Code", String.format("%06d", random.nextInt(1000000)));
        code.addProperty("FancyId", str(user, "FancyId"));
        code.addProperty("Channel", r.path.endsWith("Voice") ? "voice" : "sms");
        r.store.insert("familyCodes", code);
        return JsonNull.INSTANCE;
    }

    /**
     * CheckCode, Mobile: the code sent to that mobile for this user; the added user must have no
     * family. A user without a family becomes the leader of a new one.
     */
    static Object addMember(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String mobile = r.need("Mobile");
        JsonObject code = r.store.find("familyCodes", "Mobile", mobile);
        if (code == null || !str(code, "Code").equals(r.need("CheckCode"))
                || !same(code.get("FancyId"), str(user, "FancyId"))) {
            throw new ApiException("CheckCodeError", "验证码错误");
        }
        JsonObject member = r.store.find("users", "Mobile", mobile);
        if (member == null) {
            throw new ApiException("NotFound", "该手机号尚未注册");
        }
        if (family(r.store, member) != null) {
            throw new ApiException("Exists", "该用户已存在其他家庭中");
        }
        if (family(r.store, user) != null && !isLeader(family(r.store, user), user)) {
            throw new ApiException("NoPermission", "只有家庭管理员可以添加家庭成员");
        }
        JsonObject family = familyOrNew(r.store, user);
        member.addProperty("FamilySysNo", num(family, "SysNo"));
        r.store.delete("familyCodes", "Mobile", mobile);
        return true;
    }

    /** GuardianId: another guardian of the leader's family leaves it. */
    static Object deleteGuardian(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject family = leaderFamily(r, user);
        JsonObject guardian = r.store.user(r.need("GuardianId"));
        if (guardian == null || guardian == user || !same(guardian.get("FamilySysNo"), str(family, "SysNo"))) {
            throw new ApiException("NotFound", "该成员不在您的家庭中");
        }
        guardian.remove("FamilySysNo");
        return true;
    }

    /** The leader deletes the family, its babies and every guardian's membership. */
    static Object resolve(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject family = leaderFamily(r, user);
        String no = str(family, "SysNo");
        for (JsonObject b : r.store.table("borrows")) {
            JsonObject u = r.store.user(str(b, "FancyId"));
            if (u != null && same(u.get("FamilySysNo"), no) && Arrays.binarySearch(ACTIVE_BORROWS, num(b, "Status")) >= 0) {
                throw new ApiException("HasBorrows", "请先归还图书后再删除家庭");
            }
        }
        for (JsonObject u : r.store.where("users", "FamilySysNo", no)) {
            u.remove("FamilySysNo");
        }
        r.store.delete("kiddies", "FamilySysNo", no);
        r.store.delete("families", "SysNo", no);
        return true;
    }

    /** A guardian who is not the leader leaves the family. */
    static Object quit(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject family = family(r.store, user);
        if (family == null) {
            throw new ApiException("NotFound", "您还没有家庭");
        }
        if (isLeader(family, user)) {
            throw new ApiException("NoPermission", "家庭管理员不能退出家庭");
        }
        user.remove("FamilySysNo");
        return true;
    }

    private static JsonObject ownKiddie(Request r, JsonObject user, String param) throws ApiException {
        JsonObject kiddie = r.store.find("kiddies", "SysNo", r.need(param));
        if (kiddie == null || !same(kiddie.get("FamilySysNo"), str(user, "FamilySysNo"))) {
            throw new ApiException("NotFound", "没有找到这个宝宝");
        }
        return kiddie;
    }

    /** RealName, NickName, Gender, Birthday, ClassSysNo, optional portrait file → Result SysNo. */
    static Object addKiddie(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject kiddie = new JsonObject();
        kiddie.addProperty("RealName", r.need("RealName"));
        JsonObject family = familyOrNew(r.store, user);
        kiddie.addProperty("FamilySysNo", num(family, "SysNo"));
        kiddie.addProperty("PortraitId", "");
        applyKiddie(r, kiddie);
        r.store.insert("kiddies", kiddie);
        return num(kiddie, "SysNo");
    }

    /** KiddieId and any of RealName, NickName, Gender, Birthday, ClassSysNo, portrait file. */
    static Object modifyKiddie(Request r) throws ApiException {
        JsonObject kiddie = ownKiddie(r, r.requireUser(), "KiddieId");
        applyKiddie(r, kiddie);
        return true;
    }

    private static void applyKiddie(Request r, JsonObject kiddie) throws ApiException {
        String birthday = r.param("Birthday");
        if (birthday != null && !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new ApiException("ParamError", "生日格式不正确");
        }
        for (String key : new String[]{"RealName", "NickName", "Gender", "Birthday", "ClassSysNo"}) {
            if (r.param(key) != null && r.param(key).trim().length() > 0) {
                kiddie.addProperty(key, r.param(key).trim());
            }
        }
        if (!r.files.isEmpty()) {
            // This stub never saves the uploaded portrait's bytes; it only stores a path string
            // built from the next kiddie id and the current time.
            kiddie.addProperty("PortraitId", "img/kiddie-" + r.store.nextId("kiddies") + "-" + Store.now() + ".png");
        }
    }

    static Object deleteKiddie(Request r) throws ApiException {
        JsonObject kiddie = ownKiddie(r, r.requireUser(), "KiddieId");
        r.store.delete("kiddies", "SysNo", str(kiddie, "SysNo"));
        r.store.delete("enrolments", "KiddieSysNo", str(kiddie, "SysNo"));
        return true;
    }

    // ---- reading schemes ----

    private static int age(JsonObject kiddie) {
        String birthday = str(kiddie, "Birthday");
        if (!birthday.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return -1;
        }
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
        int monthDay = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        if (monthDay < Integer.parseInt(birthday.substring(5, 7)) * 100 + Integer.parseInt(birthday.substring(8, 10))) {
            years--;
        }
        return years;
    }

    private static List<JsonObject> activitiesFor(Store store, JsonObject kiddie) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        int age = age(kiddie);
        for (JsonObject a : store.table("readerActivities")) {
            if (age >= num(a, "MinAge") && age <= num(a, "MaxAge")) {
                found.add(a);
            }
        }
        return found;
    }

    /** KiddieSysNo → [{SysNo, ScopeDesc}] of the schemes for the baby's age. */
    static Object activities(Request r) throws ApiException {
        JsonObject kiddie = ownKiddie(r, r.requireUser(), "KiddieSysNo");
        JsonArray result = new JsonArray();
        for (JsonObject a : activitiesFor(r.store, kiddie)) {
            result.add(copy(a, "SysNo", "ScopeDesc"));
        }
        return result;
    }

    /** KiddieSysNo, ActivitySysNo (one offered for the baby's age) → true. */
    static Object enter(Request r) throws ApiException {
        JsonObject kiddie = ownKiddie(r, r.requireUser(), "KiddieSysNo");
        String activity = r.need("ActivitySysNo");
        boolean offered = false;
        for (JsonObject a : activitiesFor(r.store, kiddie)) {
            offered |= same(a.get("SysNo"), activity);
        }
        if (!offered) {
            throw new ApiException("NotFound", "宝宝的年龄不在该阅读体系范围内");
        }
        r.store.delete("enrolments", "KiddieSysNo", str(kiddie, "SysNo"));
        JsonObject enrolment = new JsonObject();
        enrolment.addProperty("KiddieSysNo", num(kiddie, "SysNo"));
        enrolment.addProperty("ActivitySysNo", Integer.parseInt(activity));
        r.store.insert("enrolments", enrolment);
        return true;
    }

    /** ISBN, ActivitySysNo → whether the scheme's book list holds the book. */
    static Object activityHasBook(Request r) throws ApiException {
        JsonObject activity = r.store.find("readerActivities", "SysNo", r.need("ActivitySysNo"));
        return activity != null && contains(activity, "ISBNs", r.need("ISBN"));
    }

    /** Keyword (in name or author) → page of {ISBN, BookName, Author, PicPath, BorrowCount, CommentScoreQty, IsOptionalReading}. */
    static Object searchBooks(Request r) throws ApiException {
        String keyword = r.need("Keyword");
        JsonObject user = r.user();
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject b : r.store.table("books")) {
            if (str(b, "BookName").contains(keyword) || str(b, "Author").contains(keyword)) {
                JsonObject o = copy(b, "ISBN", "BookName", "Author");
                o.addProperty("PicPath", str(b, "BookCoverId"));
                List<JsonObject> borrows = r.store.where("borrows", "ISBN", str(b, "ISBN"));
                int score = 0;
                for (JsonObject x : borrows) {
                    score = Math.max(score, num(x, "Score"));
                }
                o.addProperty("BorrowCount", borrows.size());
                o.addProperty("CommentScoreQty", score);
                boolean listed = false;
                for (JsonObject x : r.store.where("optionalBooks", "ISBN", str(b, "ISBN"))) {
                    listed |= user != null && same(x.get("FancyId"), str(user, "FancyId"));
                }
                o.addProperty("IsOptionalReading", listed);
                found.add(o);
            }
        }
        return r.page(found);
    }

    /** ISBN, Qty → the book joins the user's reading list. */
    static Object addOptional(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String isbn = r.need("ISBN");
        if (r.store.find("books", "ISBN", isbn) == null) {
            throw new ApiException("NotFound", "没有这本书");
        }
        for (JsonObject x : r.store.where("optionalBooks", "ISBN", isbn)) {
            if (same(x.get("FancyId"), str(user, "FancyId"))) {
                throw new ApiException("Exists", "这本书已在阅读书单中");
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("FancyId", str(user, "FancyId"));
        row.addProperty("ISBN", isbn);
        row.addProperty("Qty", r.intParam("Qty", 1));
        r.store.insert("optionalBooks", row);
        return true;
    }

    // ---- kindergartens and teachers ----

    private static JsonObject kindergartenRow(Store store, JsonObject k) {
        JsonObject o = copy(k, "SysNo", "Name", "Discription", "ShortDiscription");
        o.addProperty("Url", store.imageUrl(str(k, "Url")));
        return o;
    }

    /** Page of {SysNo, Name, Discription, Url, ShortDiscription}. */
    static Object kindergartens(Request r) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject k : r.store.table("kindergartens")) {
            rows.add(kindergartenRow(r.store, k));
        }
        return r.page(rows);
    }

    /** SysNo → the kindergarten with UserCount (its teachers) and their PlayCount, CollectCount. */
    static Object kindergarten(Request r) throws ApiException {
        JsonObject k = r.store.find("kindergartens", "SysNo", r.need("SysNo"));
        if (k == null) {
            throw new ApiException("NotFound", "没有找到这个幼儿园");
        }
        JsonObject o = kindergartenRow(r.store, k);
        List<JsonObject> teachers = r.store.where("teachers", "EduSysNo", str(k, "SysNo"));
        int plays = 0, collects = 0;
        for (JsonObject t : teachers) {
            plays += num(t, "PlayCount");
            collects += num(t, "CollectCount");
        }
        o.addProperty("UserCount", teachers.size());
        o.addProperty("PlayCount", plays);
        o.addProperty("CollectCount", collects);
        return o;
    }

    /** EduInstitutionSysNo → page of {SysNo, Title, Duration, CreateDate, PicPath, VideoList}; null without videos. */
    static Object eduMedia(Request r) throws ApiException {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject m : r.store.where("eduMedia", "EduSysNo", r.need("EduInstitutionSysNo"))) {
            JsonObject o = copy(m, "SysNo", "Title", "Duration", "CreateDate", "VideoList");
            o.addProperty("PicPath", r.store.imageUrl(str(m, "PicPath")));
            rows.add(o);
        }
        return rows.isEmpty() ? JsonNull.INSTANCE : r.page(rows);
    }

    private static JsonObject teacher(Store store, JsonObject t, boolean absolute) {
        JsonObject o = copy(t, "SysNo", "FancyId", "NickName", "Introduction", "MemberType", "PlayCount",
                "LikeCount", "CollectCount", "StartDate");
        o.addProperty("UserPath", absolute ? store.imageUrl(str(t, "UserPath")) : str(t, "UserPath"));
        return o;
    }

    /** EduSysNo, OrderBy (PlayCount|StartDate, newest or most played first), PageIndex, PageSize → [teacher]. */
    static Object eduTeachers(Request r) throws ApiException {
        String order = r.param("OrderBy", "PlayCount").equals("StartDate") ? "StartDate" : "PlayCount";
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject t : descending(r.store.where("teachers", "EduSysNo", r.need("EduSysNo")), order)) {
            rows.add(teacher(r.store, t, true));
        }
        return r.page(rows).get("TValues");
    }

    /** Page of the gold teachers, most played first; UserPath relative. */
    static Object goldTeachers(Request r) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject t : descending(r.store.where("teachers", "Gold", true), "PlayCount")) {
            rows.add(teacher(r.store, t, false));
        }
        return r.page(rows);
    }

    // ---- articles ----

    private static JsonObject infoRow(Request r) throws ApiException {
        JsonObject info = r.store.find("infos", "SysNo", r.need("SysNo"));
        if (info == null) {
            throw new ApiException("NotFound", "该资讯不存在");
        }
        return info;
    }

    private static boolean marked(Store store, String table, JsonObject info, JsonObject user) {
        for (JsonObject x : store.where(table, "InfoSysNo", str(info, "SysNo"))) {
            if (user != null && same(x.get("FancyId"), str(user, "FancyId"))) {
                return true;
            }
        }
        return false;
    }

    /** SysNo → {SysNo, Title, Source, PicPath, InfoContent, CreateDate (s), PriceNum, ReaderNum, VideoList, IsExistPraise, IsExistCollect}. */
    static Object info(Request r) throws ApiException {
        JsonObject info = infoRow(r);
        JsonObject user = r.user();
        info.addProperty("ReadCount", num(info, "ReadCount") + 1);
        JsonObject o = copy(info, "SysNo", "Title");
        o.addProperty("Source", str(info, "Source").length() > 0 ? str(info, "Source") : "星河图书馆");
        JsonElement pictures = info.get("Pictures");
        o.addProperty("PicPath", pictures != null && pictures.isJsonArray() && pictures.getAsJsonArray().size() > 0
                ? pictures.getAsJsonArray().get(0).getAsString() : "");
        o.addProperty("InfoContent", "<p>" + str(info, "Content") + "</p>");
        o.addProperty("CreateDate", time(info, "CreateDate") / 1000);
        o.addProperty("PriceNum", num(info, "PraiseCount"));
        o.addProperty("ReaderNum", num(info, "ReadCount"));
        JsonArray videos = new JsonArray();
        for (JsonObject v : r.store.where("infoVideos", "InfoSysNo", str(info, "SysNo"))) {
            videos.add(str(v, "Video"));
        }
        o.add("VideoList", videos);
        o.addProperty("IsExistPraise", marked(r.store, "infoPraises", info, user));
        o.addProperty("IsExistCollect", marked(r.store, "infoCollects", info, user));
        return o;
    }

    private static JsonObject mark(JsonObject info, JsonObject user) {
        JsonObject row = new JsonObject();
        row.addProperty("InfoSysNo", num(info, "SysNo"));
        row.addProperty("FancyId", str(user, "FancyId"));
        return row;
    }

    static Object collectInfo(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject info = infoRow(r);
        if (!marked(r.store, "infoCollects", info, user)) {
            r.store.insert("infoCollects", mark(info, user));
        }
        return true;
    }

    static Object uncollectInfo(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject info = infoRow(r);
        r.store.table("infoCollects").removeIf(x -> same(x.get("InfoSysNo"), str(info, "SysNo"))
                && same(x.get("FancyId"), str(user, "FancyId")));
        return true;
    }

    /** A praise counts once per user. */
    static Object praiseInfo(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject info = infoRow(r);
        if (marked(r.store, "infoPraises", info, user)) {
            throw new ApiException("Exists", "您已经点过赞了");
        }
        r.store.insert("infoPraises", mark(info, user));
        info.addProperty("PraiseCount", num(info, "PraiseCount") + 1);
        return true;
    }

    // ---- live room ----

    /**
     * Sysno → {Title, SubTitle, HLSDownstreamAddress, ImGroupId, ChannelId, Introduction, StartTime,
     * EndTime (s), Pictures {FrontCover}, Status (0 not started, 1 on air, 2 ended)}. The asking
     * user counts as a viewer of the channel.
     */
    static Object live(Request r) throws ApiException {
        JsonObject live = r.store.find("lives", "SysNo", r.need("Sysno"));
        if (live == null) {
            throw new ApiException("NotFound", "该直播不存在");
        }
        String no = str(live, "SysNo");
        long start = time(live, "StartTime");
        long end = time(live, "EndTime");
        long now = Store.now();
        JsonObject anchor = r.store.user(str(live, "AnchorFancyId"));
        JsonObject o = new JsonObject();
        o.addProperty("Title", str(live, "Title"));
        o.addProperty("SubTitle", "主讲：" + str(anchor, "NickName"));
        o.addProperty("HLSDownstreamAddress", r.store.imageUrl("live/" + no + ".m3u8"));
        o.addProperty("ImGroupId", "live-" + no);
        o.addProperty("ChannelId", "channel-" + no);
        o.addProperty("Introduction", str(live, "Introduction").length() > 0 ? str(live, "Introduction") : str(live, "Title"));
        o.addProperty("StartTime", start / 1000);
        o.addProperty("EndTime", end / 1000);
        JsonObject pictures = new JsonObject();
        JsonArray cover = new JsonArray();
        cover.add(str(live, "Picture"));
        pictures.add("FrontCover", cover);
        o.add("Pictures", pictures);
        o.addProperty("Status", now < start ? 0 : now <= end ? 1 : 2);
        JsonObject user = r.user();
        if (user != null) {
            r.store.table("liveViewers").removeIf(x -> same(x.get("ChannelId"), "channel-" + no)
                    && same(x.get("FancyId"), str(user, "FancyId")));
            JsonObject viewer = new JsonObject();
            viewer.addProperty("ChannelId", "channel-" + no);
            viewer.addProperty("FancyId", str(user, "FancyId"));
            r.store.insert("liveViewers", viewer);
        }
        return o;
    }

    /** ChannelIds (a JSON array) → {channelId: number of viewers}. */
    static Object onlineUsers(Request r) throws ApiException {
        JsonObject result = new JsonObject();
        for (JsonElement id : JsonParser.parseString(r.need("ChannelIds")).getAsJsonArray()) {
            result.addProperty(id.getAsString(), r.store.where("liveViewers", "ChannelId", id.getAsString()).size());
        }
        return result;
    }

    /** NickName, FaceUrl → the IM login of the signed-in user {Identifier, UserSig, AccountType, SdkAppId}. */
    static Object imUser(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject o = new JsonObject();
        o.addProperty("Identifier", str(user, "FancyId"));
        o.addProperty("UserSig", r.store.issueToken(user));
        o.addProperty("AccountType", "10000");
        o.addProperty("SdkAppId", "1400000001");
        return o;
    }

    // ---- photo wall ----

    private static JsonArray photos(JsonObject user) {
        if (!user.has("UserPhotos") || !user.get("UserPhotos").isJsonArray()) {
            user.add("UserPhotos", new JsonArray());
        }
        return user.getAsJsonArray("UserPhotos");
    }

    /** Multipart image (part "headIcon") → Result the new photo's key; at most five photos. */
    static Object uploadPhoto(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        if (r.files.isEmpty()) {
            throw new ApiException("ParamError", "请选择要上传的照片");
        }
        JsonArray photos = photos(user);
        if (photos.size() >= MAX_PHOTOS) {
            throw new ApiException("LimitExceeded", "最多上传" + MAX_PHOTOS + "张照片");
        }
        // This stub keeps only a generated key in UserPhotos; the bytes of the uploaded image are
        // never read or stored.
        String key = "photos/" + str(user, "FancyId") + "-" + Store.now() + ".jpg";
        photos.add(key);
        return key;
    }

    /** PhotosID (a key of the user's photos) → removed. */
    static Object removePhoto(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String id = r.need("PhotosID");
        JsonArray photos = photos(user);
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).getAsString().equals(id)) {
                photos.remove(i);
                return true;
            }
        }
        throw new ApiException("NotFound", "没有这张照片");
    }
}
