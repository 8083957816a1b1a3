// Stand-in for the app's backend server (not available): wallets, recharge and mall payments,
// refunds, reading quizzes, memberships, gift cards, points and flowers, per user.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static server.Store.descending;
import static server.Store.copy;
import static server.Store.num;
import static server.Store.same;
import static server.Store.str;
import static server.Store.time;

/**
 * Tables (stubs/server/wallet.json): wallets (one per user and institution: Balance, FrozenAmount,
 * LockAmount, LimitDisposit, RechargeType 1 online / 2 offline only), walletFlows, depositChannels
 * (Category 0 Alipay, 1 WeChat), rechargeOrders, mallPayments, refunds, readRecords, questions,
 * memberships, giftCards, points, flowerN (the user's own flowers) and flowerG (flowers received).
 * A recharge is paid when the payment provider calls back payment/notify with its OrderNo.
 */
final class WalletApi {

    private WalletApi() {
    }

    static void register(BackendServer s) {
        s.store().load("/server/wallet.json");
        s.route("Wallet/GetUserBalance", WalletApi::userBalance);
        s.route("Wallet/GetBalance", WalletApi::balance);
        s.route("Wallet/GetAccountFlows", WalletApi::accountFlows);
        s.route("wallet/statement", WalletApi::statement);
        s.route("Wallet/GetRechargeList", r -> r.store.config().get("RechargeAmounts"));
        s.route("wallet/recharge/apply", WalletApi::rechargeApply);
        s.route("payment/deposit/submit", WalletApi::depositSubmit);
        s.route("payment/notify", WalletApi::paid);
        s.route("payment/direct", WalletApi::directPay);
        s.route("wallet/refund/apply", WalletApi::refundApply);
        s.route("wallet/refund/getlist", WalletApi::refundList);
        s.route("record/RecordRefund", WalletApi::recordRefund);
        s.route("Reader/GetRecords", WalletApi::readRecords);
        s.route("Reader/GetQuestions", WalletApi::questions);
        s.route("Reader/Answer", WalletApi::answer);
        s.route("MemberShip/GetEffectiveRecordingByFancyId", WalletApi::memberships);
        s.route("GiftCard/UseGiftCard", WalletApi::useGiftCard);
        s.route("bp/getinfo", WalletApi::points);
        s.route("flower/n/balance", r -> sum(r.store.where("flowerN", "FancyId", fid(r))));
        s.route("flower/n/info", r -> flowerInfo(r, "flowerN", "ToUser", "ToNickName"));
        s.route("flower/g/info", r -> flowerInfo(r, "flowerG", "FromUser", "FromNickName"));
        s.route("flower/give", WalletApi::giveFlowers);
    }

    private static String fid(Request r) throws ApiException {
        return str(r.requireUser(), "FancyId");
    }

    // ---- wallets ----

    /** Result: [{EduName, EduSysNo, Balance, FrozenAmount, LockAmount, LimitDisposit, RechargeType}]. */
    static Object userBalance(Request r) throws ApiException {
        JsonArray result = new JsonArray();
        for (JsonObject w : r.store.where("wallets", "FancyId", fid(r))) {
            JsonObject o = copy(w, "EduSysNo", "Balance", "FrozenAmount", "LockAmount", "LimitDisposit", "RechargeType");
            o.addProperty("EduName", eduName(r.store, w));
            result.add(o);
        }
        return result;
    }

    /** The older wallet list. Result: [{EduName, EduSysNo, LockAmount, Balance}]. */
    static Object balance(Request r) throws ApiException {
        JsonArray result = new JsonArray();
        for (JsonElement e : (JsonArray) userBalance(r)) {
            result.add(copy(e.getAsJsonObject(), "EduName", "EduSysNo", "LockAmount", "Balance"));
        }
        return result;
    }

    private static String eduName(Store store, JsonObject wallet) {
        return str(store.find("libraries", "SysNo", str(wallet, "EduSysNo")), "LibraryName");
    }

    private static JsonObject wallet(Request r, String eduSysNo) throws ApiException {
        for (JsonObject w : r.store.where("wallets", "FancyId", fid(r))) {
            if (same(w.get("EduSysNo"), eduSysNo)) return w;
        }
        throw new ApiException("NotFound", "没有该机构的钱包");
    }

    /** EduSysNo, PageIndex, PageSize → a page of {SerialNo, Amount, OrderType, PaymentDate}, newest first. */
    static Object accountFlows(Request r) throws ApiException {
        String edu = r.need("EduSysNo");
        List<JsonObject> flows = new ArrayList<JsonObject>();
        for (JsonObject f : r.store.where("walletFlows", "FancyId", fid(r))) {
            if (same(f.get("EduSysNo"), edu)) flows.add(f);
        }
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (JsonObject f : descending(flows, "PaymentDate")) {
            rows.add(copy(f, "SerialNo", "Amount", "OrderType", "PaymentDate"));
        }
        return r.page(rows);
    }

    /**
     * EduSysNo → {Statement, DefaultDisposit}: the library's borrowing rules (account.json
     * "statements", else the wallet's terms for a known library), to anyone; the deposit only
     * for a signed-in user with a wallet there.
     */
    static Object statement(Request r) throws ApiException {
        String edu = r.need("EduSysNo");
        JsonObject rules = r.store.find("statements", "EduSysNo", edu);
        JsonObject library = r.store.find("libraries", "SysNo", edu);
        if (rules == null && library == null) throw new ApiException("NotFound", "该机构暂无借阅规范");
        JsonObject o = new JsonObject();
        o.addProperty("Statement", rules != null ? str(rules, "Statement")
                : "充值金额存入" + str(library, "LibraryName") + "的钱包，用于借阅押金与借阅消费，余额可申请退款。");
        for (JsonObject w : r.user() == null ? new ArrayList<JsonObject>() : r.store.where("wallets", "FancyId", fid(r))) {
            if (same(w.get("EduSysNo"), edu)) o.addProperty("DefaultDisposit", num(w, "LimitDisposit"));
        }
        return o;
    }

    /**
     * EduSysNo, RequestAmount → a new unpaid recharge order {Channels, AccountNo, OrderNo,
     * OrderAmount, OrderSubject (URL-encoded), BizCallbackUrl, PayUrl}. Offline-only institutions
     * refuse; a first recharge must reach LimitDisposit.
     */
    static Object rechargeApply(Request r) throws ApiException {
        JsonObject w = wallet(r, r.need("EduSysNo"));
        BigDecimal amount = amount(r.need("RequestAmount"));
        if (num(w, "RechargeType") != 1) {
            throw new ApiException("NotSupported", "此机构无法通过线上进行充值，请线下联系相关人员充值");
        }
        boolean recharged = false;
        for (JsonObject f : r.store.where("walletFlows", "FancyId", str(w, "FancyId"))) {
            recharged |= same(f.get("EduSysNo"), str(w, "EduSysNo")) && str(f, "OrderType").equals("充值");
        }
        if (!recharged && amount.compareTo(BigDecimal.valueOf(num(w, "LimitDisposit"))) < 0) {
            throw new ApiException("AmountError", "首次充值金额不得低于" + num(w, "LimitDisposit") + "元");
        }
        JsonObject order = new JsonObject();
        order.addProperty("OrderNo", "R" + Store.now() + r.store.nextId("rechargeOrders"));
        order.addProperty("AccountNo", "A" + str(w, "FancyId") + "-" + str(w, "EduSysNo"));
        order.addProperty("FancyId", str(w, "FancyId"));
        order.addProperty("EduSysNo", num(w, "EduSysNo"));
        order.addProperty("OrderAmount", amount.setScale(2).toPlainString());
        order.addProperty("Status", 0);
        r.store.insert("rechargeOrders", order);
        JsonObject o = copy(order, "AccountNo", "OrderNo", "OrderAmount");
        JsonArray channels = new JsonArray();
        for (JsonObject c : r.store.table("depositChannels")) channels.add(c.deepCopy());
        o.add("Channels", channels);
        o.addProperty("OrderSubject", encode(eduName(r.store, w) + "钱包充值"));
        o.addProperty("BizCallbackUrl", r.store.imageUrl("api/payment/notify"));
        o.addProperty("PayUrl", r.store.imageUrl("pay/recharge.html"));
        return o;
    }

    /**
     * ChannelId, AccountNo, OrderNo, Amount, Subject, Description, CallbackUrl → the payment
     * order for the channel's app: Alipay's order text, or WeChat's prepay request as JSON text.
     */
    static Object depositSubmit(Request r) throws ApiException {
        JsonObject order = r.store.find("rechargeOrders", "OrderNo", r.need("OrderNo"));
        if (order == null || !str(order, "FancyId").equals(fid(r)) || !str(order, "AccountNo").equals(r.need("AccountNo"))) {
            throw new ApiException("NotFound", "订单不存在");
        }
        if (amount(r.need("Amount")).compareTo(new BigDecimal(str(order, "OrderAmount"))) != 0) {
            throw new ApiException("AmountError", "支付金额与订单不符");
        }
        if (num(order, "Status") != 0) {
            throw new ApiException("Paid", "订单已支付");
        }
        JsonObject channel = r.store.find("depositChannels", "ChannelId", r.need("ChannelId"));
        if (channel == null) {
            throw new ApiException("NotFound", "支付渠道不存在");
        }
        return payOrder(r, num(channel, "Category") == 1, str(order, "OrderNo"), str(order, "OrderAmount"));
    }

    private static String payOrder(Request r, boolean wechat, String orderNo, String amount) throws ApiException {
        if (wechat) {
            // In this stub the WeChat request is built locally: prepayid is "wx" plus the order
            // number and sign is a String.hashCode of order number and amount. In WeChat Pay, the
            // prepay id comes from WeChat's unified order call, and the sign is an MD5 or
            // HMAC-SHA256 digest of the sorted fields and the merchant key, so the WeChat app SDK
            // does not accept this sign.
            JsonObject req = new JsonObject();
            req.addProperty("appid", str(r.store.config(), "WechatAppId"));
            req.addProperty("partnerid", "1900000109");
            req.addProperty("prepayid", "wx" + orderNo);
            req.addProperty("package", "Sign=WXPay");
            req.addProperty("noncestr", Long.toHexString(Store.now()));
            req.addProperty("timestamp", String.valueOf(Store.now() / 1000));
            req.addProperty("sign", Long.toHexString((orderNo + amount).hashCode() & 0xffffffffL));
            return req.toString();
        }
        // The Alipay order text here has only four quoted fields and no sign or sign_type.
        // Alipay's app SDK expects a signed order string that also names the merchant, so this
        // text only shapes the call and cannot start a real Alipay payment.
        return "out_trade_no=\"" + orderNo + "\"&subject=\"" + r.need("Subject") + "\"&total_fee=\"" + amount
                + "\"&notify_url=\"" + r.param("CallbackUrl", "") + "\"";
    }

    /** The payment provider's call back: OrderNo paid → the recharge is added to the wallet once. */
    static Object paid(Request r) throws ApiException {
        // Any call with a known OrderNo marks the order paid in this stub, with no check of the
        // caller. Alipay and WeChat Pay notifications carry a signature and the amount paid, which
        // the receiving server verifies before crediting. A repeated notify finds Status 1 and
        // only answers "success" again, so the wallet is credited once.
        JsonObject order = r.store.find("rechargeOrders", "OrderNo", r.need("OrderNo"));
        if (order == null) {
            throw new ApiException("NotFound", "订单不存在");
        }
        if (num(order, "Status") == 0) {
            order.addProperty("Status", 1);
            for (JsonObject w : r.store.where("wallets", "FancyId", str(order, "FancyId"))) {
                if (same(w.get("EduSysNo"), str(order, "EduSysNo"))) {
                    w.addProperty("Balance", new BigDecimal(str(w, "Balance")).add(new BigDecimal(str(order, "OrderAmount"))));
                }
            }
            JsonObject flow = copy(order, "FancyId", "EduSysNo");
            flow.addProperty("SerialNo", str(order, "OrderNo"));
            flow.addProperty("Amount", new BigDecimal(str(order, "OrderAmount")));
            flow.addProperty("OrderType", "充值");
            flow.addProperty("PaymentDate", Store.now());
            r.store.insert("walletFlows", flow);
        }
        return "success";
    }

    /** A mall order: ChannelId (payment/channels: Category 0 WeChat, 1 Alipay), OrderNo, Amount, Subject… */
    static Object directPay(Request r) throws ApiException {
        JsonObject channel = r.store.find("payChannels", "ChannelId", r.need("ChannelId"));
        if (channel == null) {
            throw new ApiException("NotFound", "支付渠道不存在");
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("FancyId", fid(r));
        payment.addProperty("OrderNo", r.need("OrderNo"));
        payment.addProperty("Amount", amount(r.need("Amount")).setScale(2).toPlainString());
        payment.addProperty("ChannelId", str(channel, "ChannelId"));
        r.store.insert("mallPayments", payment);
        return payOrder(r, num(channel, "Category") == 0, str(payment, "OrderNo"), str(payment, "Amount"));
    }

    private static BigDecimal amount(String text) throws ApiException {
        try {
            BigDecimal a = new BigDecimal(text.trim());
            if (a.signum() > 0 && a.scale() <= 2) return a;
        } catch (NumberFormatException ignored) {
        }
        throw new ApiException("ParamError", "金额不正确");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---- refunds ----

    /**
     * EduSysNo, RequestAmount, ReceiptAccountNo, ReceiptAccountName, BankName, AccountType,
     * RefundDescription, Remark → a refund record (status 0); the amount moves from Balance to
     * FrozenAmount until the refund is handled.
     */
    static Object refundApply(Request r) throws ApiException {
        JsonObject w = wallet(r, r.need("EduSysNo"));
        BigDecimal amount = amount(r.need("RequestAmount"));
        if (amount.compareTo(new BigDecimal(str(w, "Balance"))) > 0) {
            throw new ApiException("AmountError", "退款金额不能大于余额");
        }
        if (num(w, "RechargeType") != 1) {
            throw new ApiException("NotSupported", "此机构无法通过线上提交退款申请");
        }
        return refund(r, w, amount, r.need("ReceiptAccountNo"), r.need("ReceiptAccountName"), r.need("BankName"), 1);
    }

    /** The older registration: KindergartenId, Mobile, AccountName, AccountNum, Remark → refund of the whole balance. */
    static Object recordRefund(Request r) throws ApiException {
        JsonObject w = wallet(r, r.need("KindergartenId"));
        if (!r.need("Mobile").matches("1[3-9]\\d{9}")) {
            throw new ApiException("ParamError", "请输入有效的手机号码");
        }
        if (num(w, "Balance") <= 0) {
            throw new ApiException("AmountError", "该学校的余额为0");
        }
        return refund(r, w, new BigDecimal(str(w, "Balance")), r.need("AccountNum"), r.need("AccountName"), "", 2);
    }

    private static Object refund(Request r, JsonObject w, BigDecimal amount, String accountNo, String accountName,
                                 String bank, int source) {
        w.addProperty("Balance", new BigDecimal(str(w, "Balance")).subtract(amount));
        w.addProperty("FrozenAmount", new BigDecimal(str(w, "FrozenAmount")).add(amount));
        JsonObject o = copy(w, "FancyId", "EduSysNo");
        o.addProperty("OrderNo", "RF" + Store.now() + r.store.nextId("refunds"));
        o.addProperty("EduName", eduName(r.store, w));
        o.addProperty("BankName", bank);
        o.addProperty("AccountType", r.param("AccountType", "银行卡"));
        o.addProperty("AccountNum", accountNo);
        o.addProperty("AccountName", accountName);
        o.addProperty("Account", amount);
        o.addProperty("RefundDescription", r.param("RefundDescription", ""));
        o.addProperty("Remark", r.param("Remark", ""));
        o.addProperty("ModifyDate", Store.now());
        o.addProperty("RefundStatus", 0);
        o.addProperty("SourceType", source);
        r.store.insert("refunds", o);
        return str(o, "OrderNo");
    }

    /** PageIndex, PageSize → the user's refunds, newest first. */
    static Object refundList(Request r) throws ApiException {
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (JsonObject o : descending(r.store.where("refunds", "FancyId", fid(r)), "ModifyDate")) {
            rows.add(copy(o, "OrderNo", "EduName", "BankName", "AccountType", "AccountNum", "Account", "ModifyDate",
                    "RefundStatus", "SourceType"));
        }
        return r.page(rows);
    }

    // ---- reading quiz ----

    private static List<JsonObject> familyRecords(Request r, String kiddie) throws ApiException {
        JsonObject user = r.requireUser();
        List<JsonObject> records = new ArrayList<JsonObject>();
        for (JsonObject k : r.store.where("kiddies", "FamilySysNo", str(user, "FamilySysNo"))) {
            if (kiddie != null && !same(k.get("SysNo"), kiddie)) continue;
            records.addAll(r.store.where("readRecords", "KiddieSysNo", str(k, "SysNo")));
        }
        return records;
    }

    /** PageIndex, PageSize, Answered ("true"/"false"), KiddieSysNo (optional: all family kiddies). */
    static Object readRecords(Request r) throws ApiException {
        boolean answered = r.param("Answered", "false").equalsIgnoreCase("true");
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (JsonObject rec : descending(familyRecords(r, r.param("KiddieSysNo", null)), "ReadDate")) {
            if (rec.get("IsAnswered").getAsBoolean() != answered) continue;
            JsonObject book = r.store.find("books", "ISBN", str(rec, "ISBN"));
            JsonObject o = copy(rec, "SysNo", "ISBN", "ActivitySysNo", "ShowBookTag", "ReadDate", "WayName", "IsAnswered");
            o.addProperty("BookName", str(book, "BookName"));
            o.addProperty("BookAuthor", str(book, "Author"));
            o.addProperty("BookCover", str(book, "BookCoverId"));
            rows.add(o);
        }
        return r.page(rows);
    }

    /** ISBN → [{QuestionNo, Question, Choices:[{Id, Content}]}] (without the right answers). */
    static Object questions(Request r) throws ApiException {
        JsonArray result = new JsonArray();
        for (JsonObject q : r.store.where("questions", "ISBN", r.need("ISBN"))) {
            result.add(copy(q, "QuestionNo", "Question", "Choices"));
        }
        return result;
    }

    /**
     * Answers = {"QuestionNo":["ChoiceId"]}: a wrong or missing answer → Wrong_Answer; otherwise
     * the family's open record of that book becomes answered (none left → RepetitiveOperation).
     */
    static Object answer(Request r) throws ApiException {
        JsonObject answers = JsonParser.parseString(r.need("Answers")).getAsJsonObject();
        String isbn = null;
        for (Map.Entry<String, JsonElement> a : answers.entrySet()) {
            JsonObject q = r.store.find("questions", "QuestionNo", a.getKey());
            JsonArray picked = a.getValue().getAsJsonArray();
            if (q == null || picked.size() != 1 || !same(picked.get(0), str(q, "Right"))) {
                throw new ApiException("Wrong_Answer", "回答错误，请再读一读这本书");
            }
            isbn = str(q, "ISBN");
        }
        for (JsonObject rec : familyRecords(r, null)) {
            if (same(rec.get("ISBN"), isbn) && !rec.get("IsAnswered").getAsBoolean()) {
                rec.addProperty("IsAnswered", true);
                JsonObject o = new JsonObject();
                o.addProperty("Upgraded", false);
                o.addProperty("Scored", true);
                o.addProperty("CurLevel", "");
                return o;
            }
        }
        throw new ApiException("RepetitiveOperation", "该书已经评测过了");
    }

    // ---- membership and gift cards ----

    /** The one rule for a membership: it runs until its CutoffDate. */
    static boolean running(JsonObject m) {
        return time(m, "CutoffDate") > Store.now();
    }

    /** Result: the user's memberships still running [{MemberType, TsCutoffDate (seconds)}]. */
    static Object memberships(Request r) throws ApiException {
        JsonArray result = new JsonArray();
        for (JsonObject m : r.store.where("memberships", "FancyId", fid(r))) {
            if (!running(m)) continue;
            JsonObject o = copy(m, "MemberType");
            o.addProperty("TsCutoffDate", time(m, "CutoffDate") / 1000);
            result.add(o);
        }
        return result;
    }

    /**
     * CardNo, password → {Type, SubDescription (days)}; the plan's membership runs that many days
     * longer. Errors answer Code "Error" with Message 1 wrong code or password, 2 not active,
     * 3 unusable, 4 used, 6 locked after five wrong passwords.
     */
    static Object useGiftCard(Request r) throws ApiException {
        String fancyId = fid(r);
        JsonObject card = r.store.find("giftCards", "CardNo", r.need("CardNo"));
        if (card == null) throw new ApiException("Error", "1");
        if (num(card, "Errors") >= 5) throw new ApiException("Error", "6");
        if (!str(card, "Password").equals(r.param("password", ""))) {
            card.addProperty("Errors", num(card, "Errors") + 1);
            throw new ApiException("Error", num(card, "Errors") >= 5 ? "6" : "1");
        }
        int status = num(card, "Status");
        if (status != 1) throw new ApiException("Error", status == 0 ? "2" : status == 2 ? "4" : "3");
        card.addProperty("Status", 2);
        card.addProperty("UsedBy", fancyId);
        JsonObject membership = null;
        for (JsonObject m : r.store.where("memberships", "FancyId", fancyId)) {
            if (num(m, "MemberType") == num(card, "Type")) membership = m;
        }
        if (membership == null) {
            membership = new JsonObject();
            membership.addProperty("FancyId", fancyId);
            membership.addProperty("MemberType", num(card, "Type"));
            r.store.insert("memberships", membership);
        }
        long from = Math.max(time(membership, "CutoffDate"), Store.now());
        membership.addProperty("CutoffDate", from + num(card, "Days") * 86400000L);
        JsonObject o = copy(card, "Type");
        o.addProperty("SubDescription", String.valueOf(num(card, "Days")));
        return o;
    }

    // ---- points ----

    /** Result {Balance, Expires {Count, ExpireDate} (points expiring within 30 days), LastDetails (newest 10)}. */
    static Object points(Request r) throws ApiException {
        List<JsonObject> rows = r.store.where("points", "FancyId", fid(r));
        long soon = 0;
        int expiring = 0;
        for (JsonObject p : rows) {
            long at = time(p, "ExpireDate");
            if (at > Store.now() && at < Store.now() + 30 * 86400000L) {
                expiring += num(p, "Amount");
                soon = soon == 0 ? at : Math.min(soon, at);
            }
        }
        JsonObject expires = new JsonObject();
        expires.addProperty("Count", expiring);
        expires.addProperty("ExpireDate", soon);
        JsonArray details = new JsonArray();
        for (JsonObject p : descending(rows, "CreateDate")) {
            if (details.size() < 10) details.add(copy(p, "Amount", "ChangeType", "CreateDate"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("Balance", sum(rows));
        o.add("Expires", expires);
        o.add("LastDetails", details);
        return o;
    }

    // ---- flowers ----

    private static int sum(List<JsonObject> rows) {
        int total = 0;
        for (JsonObject row : rows) total += num(row, "Amount");
        return total;
    }

    /** PageIndex, PageSize → {Balance (own flowers), Count (flowers received), Details: a page of the table's rows}. */
    static Object flowerInfo(Request r, String table, String userKey, String nameKey) throws ApiException {
        String fancyId = fid(r);
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (JsonObject f : descending(r.store.where(table, "FancyId", fancyId), "CreateDate")) {
            rows.add(copy(f, userKey, nameKey, "Amount", "CreateDate", "ChangeType"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("Balance", sum(r.store.where("flowerN", "FancyId", fancyId)));
        o.addProperty("Count", sum(r.store.where("flowerG", "FancyId", fancyId)));
        o.add("Details", r.page(rows));
        return o;
    }

    /** ToUser, Count → the flowers move from the user's own to the receiver's received flowers. */
    static Object giveFlowers(Request r) throws ApiException {
        JsonObject from = r.requireUser();
        JsonObject to = r.store.user(r.need("ToUser"));
        int count = r.intParam("Count", 0);
        if (to == null || to == from || count <= 0) {
            throw new ApiException("ParamError", "无法送花给该用户");
        }
        if (count > sum(r.store.where("flowerN", "FancyId", str(from, "FancyId")))) {
            throw new ApiException("NotEnough", "您的花不足");
        }
        JsonObject sent = new JsonObject();
        sent.addProperty("FancyId", str(from, "FancyId"));
        sent.addProperty("ChangeType", 1);
        sent.addProperty("Amount", -count);
        sent.addProperty("ToUser", str(to, "FancyId"));
        sent.addProperty("ToNickName", str(to, "NickName"));
        sent.addProperty("CreateDate", Store.now());
        r.store.insert("flowerN", sent);
        JsonObject got = new JsonObject();
        got.addProperty("FancyId", str(to, "FancyId"));
        got.addProperty("ChangeType", 1);
        got.addProperty("Amount", count);
        got.addProperty("FromUser", str(from, "FancyId"));
        got.addProperty("FromNickName", str(from, "NickName"));
        got.addProperty("CreateDate", Store.now());
        r.store.insert("flowerG", got);
        return count;
    }

}
