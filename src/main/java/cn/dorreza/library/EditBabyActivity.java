/*
 * Collects a baby's name, nickname, gender, birthday, class and portrait and saves them in one
 * upload: to Family/AddKiddie, or in edit mode to Family/ModifyKiddieInfo, where
 * Family/DeleteKiddie is also offered. initViewsAndListeners picks the mode and fills the fields.
 * Each picker writes one field, through onActivityResult or its own listener, and save checks the
 * fields and sends them. The chosen class travels through the shared prefs: the school row clears
 * it, ChooseAddrActivity stores one, and onResume copies it into classSysNo. The back action and a
 * successful save clear it again, so it cannot carry over into the next visit.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppPreferences;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.BabyManager;
import cn.dorreza.library.common.ImageConfig;
import cn.dorreza.library.common.ImagePicker;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.AddrClass;
import cn.dorreza.library.model.Child;
import cn.dorreza.library.views.controls.CustomTipDialog;
import cn.dorreza.library.views.controls.ResultDialog;

import com.bigkoo.pickerview.TimePickerView;
import com.drabeto.borrow.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a baby to the family, or with the extras "baby" (Child) and "isEdit" edits or deletes one.
 * The school row walks ChooseAddrActivity down to a class; its last level saves the class in the
 * prefs and starts this screen again, which (launchMode singleTask) comes back here through
 * onNewIntent, and onResume shows the saved class.
 */
public class EditBabyActivity extends BaseActivity implements View.OnClickListener {
    private final String pageName = "EditBaby";
    /**
     * save chooses between the add and modify paths by isEdit at the moment it runs.
     */
    private final String addPath = "Family/AddKiddie";
    private final String modifyPath = "Family/ModifyKiddieInfo";
    private final String deletePath = "Family/DeleteKiddie";
    private static final int REQUEST_SEX = 1;
    /**
     * Tells onActivityResult whether the returned data carries the sex label or an image pick.
     */
    private static final int REQUEST_PORTRAIT = 2;

    private SimpleDraweeView portraitView;
    private EditText nameEdit;
    private EditText nickNameEdit;
    private TextView sexText;
    private TextView birthdayText;
    private TextView schoolText;
    private View deleteButton;
    /**
     * Built on first use and then reused, so the range and the listener are set only once.
     */
    private TimePickerView birthdayPicker;

    /**
     * The baby being edited. It is read only while isEdit is true, and initViewsAndListeners
     * forces isEdit to false when no baby was passed.
     */
    private Child baby;
    private boolean isEdit;
    /** 1 男, 2 女, 0 not chosen yet. */
    private int gender;
    /** The class picked through ChooseAddrActivity on this screen, null until one is. */
    private String classSysNo;
    /** The compressed portrait to send with the save, null when none was picked. */
    private String portraitPath;
    /**
     * Kept so that onActivityResult can hand the intent that started the pick to
     * ImagePicker.getSourcePath, together with the returned data.
     */
    private Intent pickIntent;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_baby;
    }

    @Override
    protected String getTitleText() {
        return getIntent().getBooleanExtra("isEdit", false) ? "编辑宝宝" : "添加宝宝";
    }

    @Override
    protected String getPageName() {
        return pageName;
    }

    @Override
    protected void findViews() {
        super.findViews();
        portraitView = (SimpleDraweeView) findViewById(R.id.edit_baby_portrait);
        nameEdit = (EditText) findViewById(R.id.edit_baby_name);
        nickNameEdit = (EditText) findViewById(R.id.edit_baby_nickname);
        sexText = (TextView) findViewById(R.id.edit_baby_sex);
        birthdayText = (TextView) findViewById(R.id.activity_edit_baby_birthday);
        schoolText = (TextView) findViewById(R.id.edit_baby_school);
        deleteButton = findViewById(R.id.activity_delete_baby);

        // The title bar's right text serves as the save button; onClick handles it under
        // R.id.tv_top_right.
        rightText.setText("保存");
        rightText.setVisibility(View.VISIBLE);
        rightText.setOnClickListener(this);
        findViewById(R.id.edit_baby_portrait_layout).setOnClickListener(this);
        findViewById(R.id.edit_baby_sex_layout).setOnClickListener(this);
        birthdayText.setOnClickListener(this);
        findViewById(R.id.edit_baby_school_layout).setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    protected void initViewsAndListeners() {
        super.initViewsAndListeners();
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        baby = (Child) getIntent().getSerializableExtra("baby");
        // Without a baby object there is nothing to edit, so the screen falls back to add mode: no
        // delete button and the default avatar.
        if (!isEdit || baby == null) {
            isEdit = false;
            deleteButton.setVisibility(View.GONE);
            portraitView.setImageURI(AppUtils.getDefaultAvatarUri(this));
            return;
        }
        deleteButton.setVisibility(View.VISIBLE);
        nameEdit.setText(baby.realName);
        nickNameEdit.setText(baby.nickname);
        // Copied so that save sends the stored gender even if the sex screen is never opened. Any
        // value other than 1 or 2 leaves the label blank.
        gender = baby.gender;
        sexText.setText(gender == 1 ? "男" : gender == 2 ? "女" : "");
        birthdayText.setText(baby.birthday);
        // The school label needs a class name; the kindergarten name follows after a dash. For
        // example, class A at school B shows as A-B.
        if (baby.className != null && !baby.className.equals("")) {
            schoolText.setText(baby.className + "-" + baby.eduName);
        }
        // A null or empty portrait shows the default avatar.
        if (baby.portrait != null && !baby.portrait.equals("")) {
            portraitView.setImageURI(AppUtils.getImageUri(baby.portrait));
        } else {
            portraitView.setImageURI(AppUtils.getDefaultAvatarUri(this));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences prefs = FFApp.getInstance().getDqcPrefs();
        AddrClass addrClass = prefs.getClassInfo();
        // An empty SysNo means no class has been picked since the school row or the last save
        // cleared the prefs, so the label set earlier, such as the baby's current class, stays.
        if (!addrClass.SysNo.equals("")) {
            classSysNo = addrClass.SysNo;
            String eduName = prefs.getKindergartenName();
            // A null kindergarten name drops the dash, so only the class name shows.
            schoolText.setText(addrClass.ClassName + (eduName == null ? "" : "-" + eduName));
        }
    }

    @Override
    protected void onBackAction() {
        // A class picked but not saved is not kept for the next time this screen opens.
        FFApp.getInstance().getDqcPrefs().clearClass();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_top_right:
                save();
                break;
            case R.id.edit_baby_portrait_layout:
                showPickDialog();
                break;
            case R.id.edit_baby_sex_layout:
                startActivityForResult(new Intent(this, SetBabySexActivity.class), REQUEST_SEX);
                break;
            case R.id.activity_edit_baby_birthday:
                showBirthdayPicker();
                break;
            case R.id.edit_baby_school_layout:
                // Not the wallet recharge chain: ChooseAddrActivity then ends at the class level
                // and comes back here.
                FFApp.getInstance().setWalletLibrary(false);
                // Cleared before the chain starts, so onResume ignores a class left from an
                // earlier visit until a new one is chosen.
                FFApp.getInstance().getDqcPrefs().clearClass();
                // Level 0 starts the chain at its top level.
                startActivity(new Intent(this, ChooseAddrActivity.class).putExtra("level", 0));
                break;
            case R.id.activity_delete_baby:
                confirmDelete();
                break;
        }
    }

    private void showPickDialog() {
        CustomTipDialog dialog = new CustomTipDialog(this, "选择图片", "选取宝宝的头像", true);
        dialog.setTipListener(new CustomTipDialog.OnTipClickListener() {
            @Override
            public void onResult(Boolean isOk) {
                // photoMode: false is 拍照, true is 相册.
                if (!isOk && !AppUtils.checkAvailable()) {
                    AppUtils.showUnavailableTip(EditBabyActivity.this);
                    return;
                }
                pickIntent = isOk ? ImagePicker.createGalleryIntent() : ImagePicker.createCameraIntent();
                startActivityForResult(pickIntent, REQUEST_PORTRAIT);
            }
        });
        dialog.show();
    }

    private void showBirthdayPicker() {
        if (birthdayPicker == null) {
            birthdayPicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
            Calendar calendar = Calendar.getInstance();
            // Birthdays run from ten years before the current year up to the current year: a
            // current year Y gives Y-10 through Y.
            birthdayPicker.setRange(calendar.get(Calendar.YEAR) - 10, calendar.get(Calendar.YEAR));
            birthdayPicker.setCyclic(false);
            birthdayPicker.setCancelable(true);
            birthdayPicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date) {
                    birthdayText.setText(AppUtils.formatDate(date));
                }
            });
        }
        // Each time the picker opens it starts at the date already shown in birthdayText.
        birthdayPicker.setTime(AppUtils.parseDate(birthdayText.getText().toString()));
        birthdayPicker.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves gender, label and portrait as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_SEX && data != null) {
            String sex = data.getStringExtra("sex");
            // Any label other than 男 becomes 2, so the sex screen only needs to return 男 or 女.
            gender = "男".equals(sex) ? 1 : 2;
            sexText.setText(sex);
        } else if (requestCode == REQUEST_PORTRAIT) {
            String sourcePath = ImagePicker.getSourcePath(this, pickIntent, data);
            // A null path and a path to a missing file give the same error, before any decoding is
            // tried.
            if (sourcePath == null || !new File(sourcePath).exists()) {
                AppUtils.showToast(this, "选择图片文件出错");
                return;
            }
            try {
                // The current time in milliseconds gives each compressed copy a new name, so a
                // second pick does not overwrite the first file.
                String name = "kiddie_" + System.currentTimeMillis();
                String newPath = ImageConfig.imageDirectory + name + ".JPEG";
                Bitmap bitmap = ImagePicker.compressBitmap(sourcePath, newPath, ImagePicker.loadBitmap(sourcePath));
                ImageConfig.saveImage(bitmap, name);
                // Set only after compression succeeds, so an IOException keeps the portrait picked
                // earlier for the upload.
                portraitPath = newPath;
                portraitView.setImageURI(Uri.fromFile(new File(portraitPath)));
            } catch (IOException e) {
                e.printStackTrace();
                AppUtils.showToast(this, "选择图片文件不正确");
            }
        }
    }

    private void save() {
        // Name, gender and birthday are required and are checked in that order, with a toast for
        // the first one missing. Nickname, class and portrait may be left out.
        final String realName = nameEdit.getText().toString().trim();
        String birthday = birthdayText.getText().toString();
        if (realName.equals("")) {
            AppUtils.showToast(this, "请输入宝宝姓名");
            return;
        }
        if (gender == 0) {
            AppUtils.showToast(this, "请选择宝宝性别");
            return;
        }
        if (birthday.equals("")) {
            AppUtils.showToast(this, "请选择宝宝生日");
            return;
        }
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", currentTime);
        params.put("RealName", realName);
        params.put("NickName", nickNameEdit.getText().toString().trim());
        params.put("Gender", String.valueOf(gender));
        params.put("Birthday", birthday);
        // ClassSysNo is sent only when a class was picked on this screen. Otherwise the key is
        // missing from both the form and the sorted JSON.
        if (classSysNo != null) {
            params.put("ClassSysNo", classSysNo);
        }
        if (isEdit) {
            // KiddieId marks which baby to change; the add path never carries it.
            params.put("KiddieId", baby.sysNo);
        }
        // Built after the map is complete, so the sorted JSON covers every field that is sent.
        JsonObject json = RequestHelper.toSortedJson(params);
        final String path = isEdit ? modifyPath : addPath;
        // Null when no portrait was picked on this screen.
        File portrait = portraitPath == null ? null : new File(portraitPath);

        // Disabled until one of the callbacks runs, so a second tap cannot send a duplicate baby;
        // both callbacks enable it again.
        rightText.setEnabled(false);
        RequestHelper.showLoading(this, "正在保存...");
        ApiClient.uploadFileToGateway(this, path, portrait, params, json, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                RequestHelper.dismissLoading();
                rightText.setEnabled(true);
                try {
                    JSONObject response = new JSONObject(responseString);
                    String code = response.getString("Code");
                    String msg = response.getString("Message");
                    if (!code.equals("OK")) {
                        AppUtils.showToast(EditBabyActivity.this, msg);
                        return;
                    }
                    // Reloads the shared baby list so other screens see the change, then clears
                    // the class so it is not reused by the next add.
                    BabyManager.getInstance().loadBabies(EditBabyActivity.this, false);
                    AppPreferences prefs = FFApp.getInstance().getDqcPrefs();
                    prefs.clearClass();
                    if (isEdit) {
                        AppUtils.showToast(EditBabyActivity.this, "保存成功");
                        finish();
                    } else if (classSysNo != null) {
                        // A baby placed in a school goes on to that school's deposit.
                        new ResultDialog(EditBabyActivity.this, "添加宝宝成功", msg, "确定",
                                prefs.getKindergartenName(), prefs.getKindergartenSysNo(),
                                prefs.getLimitDisposit(), prefs.getRechargeType()).show();
                    } else {
                        // Without a class there is no school deposit to offer, so the plain result
                        // dialog shows.
                        new ResultDialog(EditBabyActivity.this, "添加宝宝成功", msg, "确定").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not the expected JSON is reported as a network error.
                    AppUtils.showNetworkError(EditBabyActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                RequestHelper.dismissLoading();
                rightText.setEnabled(true);
                AppUtils.log(path, responseString);
                AppUtils.showNetworkError(EditBabyActivity.this);
            }
        });
    }

    private void confirmDelete() {
        CustomTipDialog dialog = new CustomTipDialog(this, "提示", "确认要删除宝宝" + baby.realName + "吗？", "取消", "确认");
        dialog.setTipListener(new CustomTipDialog.OnTipClickListener() {
            @Override
            public void onResult(Boolean isOk) {
                if (isOk) {
                    deleteBaby();
                }
            }
        });
        dialog.show();
    }

    private void deleteBaby() {
        // Built the same way as in save, but sent as plain form pairs because there is no file.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("time", currentTime);
        params.put("KiddieId", baby.sysNo);
        JsonObject json = RequestHelper.toSortedJson(params);
        List<NameValuePair> pairs = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(this, deletePath, pairs, json, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    if (response.getString("Code").equals("OK")) {
                        // Reloads the shared list before finishing, so screens that read
                        // BabyManager no longer show the deleted baby.
                        BabyManager.getInstance().loadBabies(EditBabyActivity.this, false);
                        AppUtils.showToast(EditBabyActivity.this, "删除成功");
                        finish();
                    } else {
                        AppUtils.showToast(EditBabyActivity.this, response.getString("Message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(EditBabyActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Logged under the delete path, so the failing request can be told apart from a
                // failed save.
                AppUtils.log(deletePath, responseString);
                AppUtils.showNetworkError(EditBabyActivity.this);
            }
        });
    }
}
