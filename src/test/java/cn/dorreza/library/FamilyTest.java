package cn.dorreza.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import cn.dorreza.library.common.AppPreferences;
import cn.dorreza.library.common.BabyManager;
import cn.dorreza.library.model.BabyModel;
import cn.dorreza.library.model.Parent;
import server.BackendServer;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Family and babies: each test signs in a user of its own where it changes the family. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    private BackendServer server;
    /**
     * Counts users made by newUser across all tests of the run, which keeps each new FancyId apart
     * from earlier ones.
     */
    private static int users;

    @Before
    public void setUp() {
        // Runs before each test, so the app's server setting is restored even if an earlier test
        // changed it.
        server = Host.pointAtStandIn();
    }

    /** A new registered user without a family (not signed in). */
    static JsonObject newUser(BackendServer server, String nickName) {
        JsonObject user = new JsonObject();
        // FancyId is 20000000 plus the counter times 1000 plus the last three digits of
        // Store.now(). Example: the third user with Store.now() ending in 457 gets 20000000 + 3000
        // + 457 = 20003457. The step of 1000 keeps the counter part clear of the digits added from
        // the clock.
        user.addProperty("FancyId", String.valueOf(20000000 + (++users) * 1000 + (int) (Store.now() % 1000)));
        // Mobile is "139" followed by the FancyId, e.g. 13920003457, so it is as distinct as the
        // FancyId; addFamilyMemberByPhoneAndCode looks members up by it.
        user.addProperty("Mobile", "139" + user.get("FancyId").getAsString());
        user.addProperty("NickName", nickName);
        user.addProperty("Portrait", "");
        // Callers keep this object and later read FamilySysNo from it to see what the backend
        // changed.
        server.store().table("users").add(user);
        return user;
    }

    /** Signs the user in as LoginActivity stores a login. */
    static JsonObject signIn(BackendServer server, JsonObject user) {
        // Stores token, FancyId, nickname and portrait, so later requests go out as this user;
        // signing in another user overwrites the previous login.
        FFApp.getInstance().getDqcPrefs().setToken(server.store().issueToken(user));
        FFApp.getInstance().getDqcPrefs().setFancyId(Store.str(user, "FancyId"));
        FFApp.getInstance().getDqcPrefs().setUser(Store.str(user, "NickName"), Store.str(user, "Portrait"));
        return user;
    }

    /** A signed-in leader of a new family with one baby per birthday given. */
    static JsonObject signInFamily(BackendServer server, String nickName, String... birthdays) {
        JsonObject leader = signIn(server, newUser(server, nickName));
        JsonObject family = new JsonObject();
        family.addProperty("OwnerFancyId", Store.str(leader, "FancyId"));
        server.store().insert("families", family);
        // SysNo is read back from the family after insert, so insert must have assigned it; the
        // leader and each baby point at that number.
        leader.addProperty("FamilySysNo", Store.num(family, "SysNo"));
        for (int i = 0; i < birthdays.length; i++) {
            JsonObject kiddie = new JsonObject();
            kiddie.addProperty("FamilySysNo", Store.num(family, "SysNo"));
            // The baby name is the nickname's first character, then "宝", then the 1-based index.
            // Example: "豆豆妈妈" with one birthday gives "豆宝1", which the tests search for. An empty
            // nickname would make substring throw.
            kiddie.addProperty("RealName", nickName.substring(0, 1) + "宝" + (i + 1));
            kiddie.addProperty("Birthday", birthdays[i]);
            kiddie.addProperty("PortraitId", "");
            server.store().insert("kiddies", kiddie);
        }
        return leader;
    }

    /**
     * Five seconds is the timeout for every wait in this class; a false result means the timeout
     * passed, so callers wrap it in assertTrue.
     */
    static boolean waitFor(Callable<Boolean> condition) {
        return Host.waitFor(condition, 5000);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks a day in the date picker dialog the app shows (the TimePickerView stand-in) and confirms. */
    static void pickDate(int year, int month, int day) {
        // Assumes the latest alert dialog is the app's date dialog and that a DatePicker sits
        // somewhere in its view tree.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        // The month argument is 1-based while DatePicker counts from 0. Example: pickDate(2021, 6,
        // 1) calls updateDate(2021, 5, 1), and the app then saves 2021-06-01.
        picker.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click posted to the main looper before returning, so the caller
        // sees the picked date applied.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that tests the root itself first and returns the first view of the type
     * in child order, or null when there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Opens the family screen fully set up and fails the test unless the list shows exactly that
     * many rows within the wait. Rows are the guardians followed by the babies.
     */
    private MyChildActivity openFamily(final int rows) {
        final MyChildActivity screen = Robolectric.buildActivity(MyChildActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.notice_list);
        // The adapter's count includes footer views, which are subtracted so only member and baby
        // rows are compared.
        assertTrue(waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == rows));
        return screen;
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.notice_list);
    }

    @Test
    public void myFamilyShowsGuardiansAndBabies() {
        JsonObject leader = signInFamily(server, "豆豆妈妈", "2020-05-01");
        JsonObject guardian = newUser(server, "豆豆爸爸");
        guardian.add("FamilySysNo", leader.get("FamilySysNo"));

        // Three rows: the leader at index 0, the other guardian at 1 and the baby at 2, the order
        // the clicks below rely on.
        MyChildActivity screen = openFamily(3);
        String text = Host.visibleText(screen);
        assertTrue(text, text.contains("豆豆妈妈") && text.contains("管理员") && text.contains("豆豆爸爸") && text.contains("豆宝1"));
        ListView list = list(screen);
        // A baby row opens the baby's editor; the leader opens another guardian in management mode 1.
        list.performItemClick(list.getChildAt(2), 2, 0);
        // Each getNextStartedActivity call takes the next started intent off the queue, so the
        // checks must follow the order of the clicks.
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditBabyActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isEdit", false));
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent manage = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, manage.getIntExtra("FamilyManager", 0));
        assertEquals(Store.str(guardian, "FancyId"), ((Parent) manage.getSerializableExtra("parent")).getMemberId());
    }

    @Test
    public void addFamilyMemberByPhoneAndCode() {
        JsonObject me = signIn(server, newUser(server, "阳阳妈妈"));
        JsonObject member = newUser(server, "阳阳爸爸");
        // Without a family the screen shows the member alone and offers to add a family member.
        MyChildActivity family = openFamily(1);
        family.findViewById(R.id.add_members_btn).performClick();
        Activity screen = Host.open(shadowOf(family).getNextStartedActivity());
        assertTrue(screen instanceof AddFMemberActivity);

        screen.findViewById(R.id.add_member_btn).performClick();
        // Checked without waiting: an empty phone number is rejected before any request.
        assertEquals("请输入手机号码", toast());
        final String mobile = Store.str(member, "Mobile");
        ((EditText) screen.findViewById(R.id.add_member_phone_et)).setText(mobile);
        screen.findViewById(R.id.add_member_check_code_btn).performClick();
        assertTrue(waitFor(() -> server.store().find("familyCodes", "Mobile", mobile) != null));
        String code = Store.str(server.store().find("familyCodes", "Mobile", mobile), "Code");

        EditText codeEdit = (EditText) screen.findViewById(R.id.add_member_check_et);
        // Adding a "9" makes the code wrong, so the first attempt has to show the failure dialog
        // before the right code is tried.
        codeEdit.setText(code + "9");
        screen.findViewById(R.id.add_member_btn).performClick();
        assertTrue(waitFor(() -> dialogTitle().equals("添加失败")));
        codeEdit.setText(code);
        screen.findViewById(R.id.add_member_btn).performClick();
        assertTrue(waitFor(() -> dialogTitle().equals("添加成功")));
        latestDialog().findViewById(R.id.dialog_baby_btn).performClick();
        assertTrue(screen.isFinishing());
        // The signed-in user had no family before, so an equal positive FamilySysNo on both users
        // shows the backend created one family and placed both in it.
        assertEquals(Store.num(me, "FamilySysNo"), Store.num(member, "FamilySysNo"));
        assertTrue(Store.num(me, "FamilySysNo") > 0);
    }

    /**
     * Returns an empty string when there is no dialog, the dialog has no title view, or it is no
     * longer showing. waitFor conditions can then call equals without a null check, and an
     * earlier, dismissed dialog never matches.
     */
    private static String dialogTitle() {
        Dialog dialog = latestDialog();
        View title = dialog == null ? null : dialog.findViewById(R.id.dialog_baby_title);
        return title == null || !dialog.isShowing() ? "" : ((TextView) title).getText().toString();
    }

    /**
     * Opens the family manager in the given mode, presses delete and confirms. The tests use mode
     * 1 with a parent to remove a guardian, 2 to delete the family and 3 to quit it. The request
     * answers later, so callers wait for the screen to finish.
     */
    private Activity manage(int mode, Parent parent) {
        Intent intent = new Intent(FFApp.getInstance(), FamilyManagerActivity.class).putExtra("FamilyManager", mode);
        // The parent extra is added only when a parent is given; modes 2 and 3 act on the
        // signed-in user.
        Activity screen = Robolectric.buildActivity(FamilyManagerActivity.class, parent == null ? intent : intent.putExtra("parent", parent)).setup().get();
        screen.findViewById(R.id.activity_delete_member).performClick();
        latestDialog().findViewById(R.id.btn_confirm).performClick();
        return screen;
    }

    @Test
    public void removeGuardianQuitAndDeleteFamily() {
        JsonObject leader = signInFamily(server, "乐乐外婆", "2019-01-01");
        int familyNo = Store.num(leader, "FamilySysNo");
        final JsonObject aunt = newUser(server, "乐乐小姨");
        final JsonObject uncle = newUser(server, "乐乐舅舅");
        aunt.add("FamilySysNo", leader.get("FamilySysNo"));
        uncle.add("FamilySysNo", leader.get("FamilySysNo"));
        Parent parent = new Parent();
        parent.setMemberId(Store.str(aunt, "FancyId"));
        // The leader is still signed in from signInFamily, so the leader removes the aunt.
        final Activity remove = manage(1, parent);
        assertTrue(waitFor(() -> remove.isFinishing()));
        assertEquals("操作成功", toast());
        assertFalse(aunt.has("FamilySysNo"));

        // The uncle signs in so that quitting acts on him; the leader signs in again before
        // deleting the family.
        signIn(server, uncle);
        final Activity quit = manage(3, null);
        assertTrue(waitFor(() -> quit.isFinishing()));
        assertFalse(uncle.has("FamilySysNo"));

        signIn(server, leader);
        final Activity delete = manage(2, null);
        assertTrue(waitFor(() -> delete.isFinishing()));
        assertFalse(leader.has("FamilySysNo"));
        // Deleting the family also removes its babies from the store.
        assertTrue(server.store().where("kiddies", "FamilySysNo", familyNo).isEmpty());
    }

    @Test
    public void familyWithBooksOutIsNotDeleted() {
        JsonObject leader = signInFamily(server, "借书妈妈");
        JsonObject borrow = new JsonObject();
        borrow.addProperty("FancyId", Store.str(leader, "FancyId"));
        borrow.addProperty("Status", 512);
        // A single borrow row under the leader's FancyId is enough to make the deletion fail with
        // the toast waited for below.
        server.store().insert("borrows", borrow);
        final Activity delete = manage(2, null);
        assertTrue(waitFor(() -> "请先归还图书后再删除家庭".equals(toast())));
        // On refusal the manager stays open and the leader keeps the family.
        assertFalse(delete.isFinishing());
        assertTrue(leader.has("FamilySysNo"));
    }

    @Test
    public void babyListKeptInPrefs() {
        JsonObject leader = signInFamily(server, "果果妈妈", "2018-02-02", "2020-03-03");
        final AppPreferences prefs = FFApp.getInstance().getDqcPrefs();
        // Both stored baby lists are emptied first, because the preferences are shared by all
        // tests in the run.
        prefs.setLocalBabyJson("");
        prefs.setDefaultBabyJson("");
        final BabyManager babies = BabyManager.getInstance();
        babies.loadBabies(FFApp.getInstance(), false);
        assertTrue(waitFor(() -> babies.getLocalBabies().size() == 2));
        // The first loaded baby's id is kept so the same baby can be deleted in the store below.
        String first = babies.getLocalBabies().get(0).babyId;
        assertTrue(prefs.getDefaultBabyJson().contains("果宝1"));

        // The default baby is deleted and the stored default is lost: a new default is picked.
        server.store().delete("kiddies", "SysNo", first);
        prefs.setDefaultBabyJson("");
        babies.loadBabies(FFApp.getInstance(), false);
        assertTrue(waitFor(() -> babies.getLocalBabies().size() == 1));
        assertTrue(prefs.getDefaultBabyJson().contains("果宝2"));
        // After reloading, the deleted id is no longer found.
        assertNull(babies.getBabyById(first));
    }

    @Test
    public void noBabyAsksToAddOne() {
        signIn(server, newUser(server, "新妈妈"));
        // A bare Activity is enough to host the dialog; passing true to loadBabies is what lets
        // the prompt appear when the user has no baby.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BabyManager.getInstance().loadBabies(screen, true);
        // Waits until a dialog with the btn_pop view exists and its text asks to add baby
        // information.
        assertTrue(waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.btn_pop) != null
                && "添加宝宝信息".equals(((TextView) latestDialog().findViewById(R.id.btn_pop)).getText().toString())));
    }

    @Test
    public void addAndEditBaby() {
        final JsonObject me = signInFamily(server, "米米妈妈");
        MyChildActivity family = openFamily(1);
        family.findViewById(R.id.add_baby_btn).performClick();
        Activity screen = Host.open(shadowOf(family).getNextStartedActivity());
        assertTrue(screen instanceof EditBabyActivity);

        // Saving with an empty name is rejected at once with a toast.
        screen.findViewById(R.id.tv_top_right).performClick();
        assertEquals("请输入宝宝姓名", toast());
        ((EditText) screen.findViewById(R.id.edit_baby_name)).setText("米米");
        // The sex comes back from SetBabySexActivity.
        screen.findViewById(R.id.edit_baby_sex_layout).performClick();
        // The sex screen is started for a result. The test builds it from that intent and hands
        // its result back with receiveResult, so the editor gets the sex as if the user had
        // returned.
        Intent pickSex = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity sex = Robolectric.buildActivity(SetBabySexActivity.class, pickSex).setup().get();
        sex.findViewById(R.id.set_sex_woman).performClick();
        assertEquals("女", shadowOf(sex).getResultIntent().getStringExtra("sex"));
        shadowOf(screen).receiveResult(pickSex, Activity.RESULT_OK, shadowOf(sex).getResultIntent());
        screen.findViewById(R.id.activity_edit_baby_birthday).performClick();
        pickDate(2021, 6, 1);
        screen.findViewById(R.id.tv_top_right).performClick();
        assertTrue(waitFor(() -> dialogTitle().equals("添加宝宝成功")));
        final JsonObject kiddie = server.store().find("kiddies", "RealName", "米米");
        // The sex "女" chosen above is saved as Gender "2".
        assertEquals("2", Store.str(kiddie, "Gender"));
        assertEquals("2021-06-01", Store.str(kiddie, "Birthday"));
        assertEquals(Store.num(me, "FamilySysNo"), Store.num(kiddie, "FamilySysNo"));

        // Edit: the family list opens the baby, a new name is saved.
        family = openFamily(2);
        // Row 0 is the leader, so row 1 is the baby just added.
        list(family).performItemClick(list(family).getChildAt(1), 1, 0);
        final Activity edit = Host.open(shadowOf(family).getNextStartedActivity());
        assertEquals("米米", ((EditText) edit.findViewById(R.id.edit_baby_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_baby_name)).setText("米小米");
        edit.findViewById(R.id.tv_top_right).performClick();
        assertTrue(waitFor(() -> edit.isFinishing()));
        assertEquals("米小米", Store.str(kiddie, "RealName"));

        // Delete, confirmed in the dialog.
        final Activity again = Host.open(edit.getIntent());
        // The editor is opened again from the same intent, because the previous screen has already
        // finished after saving.
        again.findViewById(R.id.activity_delete_baby).performClick();
        latestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(waitFor(() -> again.isFinishing()));
        // After the confirmed delete the baby's row is gone from the store.
        assertNull(server.store().find("kiddies", "SysNo", Store.str(kiddie, "SysNo")));
    }

    @Test
    public void confirmReadingEnrolmentAndBirthday() {
        // Birthdays are built from the current year, so the ages stay fixed. Born on 1 January of
        // year minus 14, the baby is 14 on any day of the year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        signInFamily(server, "朵朵妈妈", (year - 14) + "-01-01");
        final JsonObject kiddie = server.store().find("kiddies", "RealName", "朵宝1");
        Intent intent = new Intent(FFApp.getInstance(), ConfirmBabyActivity.class)
                .putExtra("kid_no", Store.str(kiddie, "SysNo")).putExtra("baby_real_name", "朵宝1")
                .putExtra("baby_nick_name", "朵朵").putExtra("baby_birthday", (year - 14) + "-01-01");
        final Activity screen = Robolectric.buildActivity(ConfirmBabyActivity.class, intent).setup().get();
        final TextView third = (TextView) screen.findViewById(R.id.tv_third_standard);
        // Waits for the first scheme to show; at age 14 the third scheme stays hidden.
        assertTrue(waitFor(() -> screen.findViewById(R.id.tv_first_standard).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, third.getVisibility());

        // A six-year-old has three schemes to choose from.
        screen.findViewById(R.id.tv_update_birthday).performClick();
        // Setting the birthday to 1 January of year minus 6 makes the baby six; the new date is
        // also written to the stored baby.
        pickDate(year - 6, 1, 1);
        assertTrue(waitFor(() -> third.getVisibility() == View.VISIBLE));
        assertEquals((year - 6) + "-01-01", Store.str(kiddie, "Birthday"));
        third.performClick();
        screen.findViewById(R.id.btn_confirm).performClick();
        assertTrue(waitFor(() -> screen.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(toast().startsWith("朵宝1的阅读报告获取成功"));
        // The enrolment row links the baby to a reading activity, and that activity's ScopeDesc
        // must equal the text of the third scheme that was chosen.
        JsonObject enrolment = server.store().find("enrolments", "KiddieSysNo", Store.str(kiddie, "SysNo"));
        assertEquals(third.getText().toString(), Store.str(server.store().find("readerActivities", "SysNo",
                Store.str(enrolment, "ActivitySysNo")), "ScopeDesc"));
    }

    @Test
    public void chooseSchoolForRefund() {
        // Two schools are parsed with Gson from JSON into BabyModel; a Balance given as 80 is read
        // back as 80.0.
        List<BabyModel.ResultEntity> schools = new Gson().fromJson("{\"Result\":[{\"EduSysNo\":\"1\",\"EduName\":\"星河实验幼儿园\",\"Balance\":200.5},"
                + "{\"EduSysNo\":\"2\",\"EduName\":\"滨江阳光幼儿园\",\"Balance\":80}]}", BabyModel.class).getResult();
        Intent intent = new Intent(FFApp.getInstance(), SelectBabyActivity.class)
                .putExtra("babyModelList", new ArrayList<BabyModel.ResultEntity>(schools)).putExtra("babyName", "星河实验幼儿园");
        Activity screen = Robolectric.buildActivity(SelectBabyActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.select_baby_list_view);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.baby_selected_cb)).isChecked());
        // Clicking the second school returns its EduSysNo and Balance and closes the screen.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("2", result.getStringExtra("babyId"));
        assertEquals(80.0, result.getDoubleExtra("babyBalance", 0), 0.001);
        assertTrue(screen.isFinishing());
    }
}
