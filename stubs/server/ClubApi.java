// Stand-in for the app's backend server (not available): the NG reading club paths (course lists,
// course pages, praise, share parameters, channel resources, Our World course groups) and the
// club's floors, ads and share settings added to the app configuration.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Store.descending;
import static server.Store.copy;
import static server.Store.num;
import static server.Store.str;
import static server.Store.time;

/**
 * Tables (club.json): courses (SysNo, FacadeId, Category, Group, Title, PublishDate and StartDate
 * in seconds, Description, FacadePicture, Summary, BgPicture, BookCover, AlertPicture, SysConfig,
 * Contents, MemberType needed to open it (0 free), Praises as FancyIds), resources rows of the
 * club's channels (shared table with the music packs), courseShares (Parameters handed out),
 * ngClubAds, ngClubFloors and ngShareConfig (merged into AppConfig.NGClubConfiguration).
 */
final class ClubApi {

    private static final Pattern QUOTED = Pattern.compile("'([^']+)'");

    static void register(BackendServer s) {
        Store store = s.store();
        store.load("/server/club.json");
        JsonObject ng = store.config().getAsJsonObject("AppConfig").getAsJsonObject("NGClubConfiguration");
        for (JsonObject ad : store.table("ngClubAds")) ng.getAsJsonArray("AD").add(ad);
        for (JsonObject floor : store.table("ngClubFloors")) ng.getAsJsonArray("NGClubFloor").add(floor);
        ng.add("NGShareConfig", store.table("ngShareConfig").get(0));
        s.route("course/facade", ClubApi::facade);
        s.route("course/content", ClubApi::content);
        s.route("course/praise", ClubApi::praise);
        s.route("course/share/parameter", ClubApi::shareParameter);
        s.route("course/get/coursechannel/groupname", ClubApi::group);
        s.route("resource/getbychannelId", ClubApi::channel);
        s.route("resource/getbychannelIdList", ClubApi::channelList);
    }

    /** FacadeId, Category ("" = all) → a page of its courses, newest first. */
    static Object facade(Request r) throws ApiException {
        String facade = r.need("FacadeId");
        String category = r.param("Category", "");
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject c : descending(r.store.where("courses", "FacadeId", facade), "PublishDate")) {
            if (category.length() == 0 || category.equals(str(c, "Category"))) {
                rows.add(seconds(copy(c, "SysNo", "Title", "PublishDate", "StartDate", "Description", "FacadePicture"), "PublishDate", "StartDate"));
            }
        }
        return r.page(rows);
    }

    /** CourseId, FacadeId → {Contents, Course}; a members' course answers NoPermission to others. */
    static Object content(Request r) throws ApiException {
        JsonObject c = course(r);
        if (num(c, "MemberType") > 0 && !isMember(r, num(c, "MemberType"))) {
            throw new ApiException("NoPermission", "开通会员后才能查看");
        }
        JsonObject course = copy(c, "SysNo", "Title", "Summary", "Category", "BgPicture", "BookCover", "AlertPicture", "SysConfig");
        JsonObject user = r.user();
        course.addProperty("PraiseCount", c.getAsJsonArray("Praises").size());
        course.addProperty("Praised", user != null && Store.contains(c, "Praises", str(user, "FancyId")));
        JsonObject o = new JsonObject();
        o.add("Contents", c.get("Contents").deepCopy());
        o.add("Course", course);
        return o;
    }

    /** CourseId → the signed-in user praises the course once. */
    static Object praise(Request r) throws ApiException {
        String fancyId = str(r.requireUser(), "FancyId");
        JsonObject c = r.store.find("courses", "SysNo", r.need("CourseId"));
        if (c == null) throw new ApiException("NotFound", "课程不存在");
        if (Store.contains(c, "Praises", fancyId)) throw new ApiException("Error", "已经赞过了");
        c.getAsJsonArray("Praises").add(fancyId);
        return true;
    }

    /** CourseId, FacadeId → the Parameters of the course's share page, kept for the user. */
    static Object shareParameter(Request r) throws ApiException {
        JsonObject c = course(r);
        JsonObject user = r.user();
        JsonObject share = new JsonObject();
        share.addProperty("CourseId", str(c, "SysNo"));
        share.addProperty("FacadeId", str(c, "FacadeId"));
        share.addProperty("FancyId", user == null ? "" : str(user, "FancyId"));
        share.addProperty("Parameters", str(c, "FacadeId") + "-" + str(c, "SysNo") + "-" + r.store.nextId("courseShares"));
        r.store.insert("courseShares", share);
        return str(share, "Parameters");
    }

    /** GroupName (OWLevel1..3) → the courses of that group. */
    static Object group(Request r) throws ApiException {
        JsonArray result = new JsonArray();
        for (JsonObject c : r.store.where("courses", "Group", r.need("GroupName"))) {
            result.add(copy(c, "SysNo", "Title", "FacadePicture"));
        }
        return result;
    }

    /** ChannelId → a page of the channel's resource packs, newest first. */
    static Object channel(Request r) throws ApiException {
        return r.page(packs(r, r.store.where("resources", "ChannelId", r.need("ChannelId"))));
    }

    /** ChannelIdList "['a','b']" → a page of the packs of all those channels, newest first. */
    static Object channelList(Request r) throws ApiException {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        Matcher m = QUOTED.matcher(r.need("ChannelIdList"));
        while (m.find()) rows.addAll(r.store.where("resources", "ChannelId", m.group(1)));
        return r.page(packs(r, rows));
    }

    // ---- helpers ----

    private static JsonObject course(Request r) throws ApiException {
        JsonObject c = r.store.find("courses", "SysNo", r.need("CourseId"));
        if (c == null || !str(c, "FacadeId").equals(r.param("FacadeId", ""))) {
            throw new ApiException("NotFound", "课程不存在");
        }
        return c;
    }

    /** A membership of the type still running (WalletApi.running). */
    private static boolean isMember(Request r, int type) {
        JsonObject user = r.user();
        if (user == null) return false;
        for (JsonObject m : r.store.where("memberships", "FancyId", str(user, "FancyId"))) {
            if (num(m, "MemberType") == type && WalletApi.running(m)) return true;
        }
        return false;
    }

    /** The packs as the lists read them, without the paths "resource/getbyuserid" hands out. */
    private static List<JsonElement> packs(Request r, List<JsonObject> rows) {
        List<JsonElement> out = new ArrayList<JsonElement>();
        for (JsonObject p : descending(rows, "ShowDate")) {
            JsonObject o = copy(p, "SysNo", "ChannelId", "PackTitle", "PackDescription", "ShowDate", "StartTime", "PackPicPath");
            if (!o.has("PackTitle")) o.addProperty("PackTitle", str(p, "Title"));
            if (!o.has("PackPicPath")) o.add("PackPicPath", new JsonArray());
            out.add(seconds(o, "ShowDate", "StartTime"));
        }
        return out;
    }

    /** The app reads these times in seconds; the store keeps milliseconds. */
    private static JsonObject seconds(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k)) o.addProperty(k, time(o, k) / 1000);
        }
        return o;
    }

}
