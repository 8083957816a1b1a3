/*
 * Lets the user name and describe a recorded AudioBook passed in through the intent, then either
 * save it to the local database or publish it through AudioBookService. The isEdit extra chooses
 * the mode. In edit mode the record is updated locally, and after a successful upload its local
 * row and first audio file are removed. Otherwise the record is inserted, and its audio file is
 * deleted if the user confirms leaving. The back button and both action buttons are handled in
 * onClick.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.AudioBookService;
import cn.dorreza.library.common.MusicPlayer;
import cn.dorreza.library.database.AudioBookDao;
import cn.dorreza.library.model.AudioBook;
import cn.dorreza.library.views.controls.CustomTipDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

public class SaveRecordActivity extends BaseActivity implements View.OnClickListener{
    private SimpleDraweeView coverImage;
    private EditText titleEdit,descriptionEdit;
    private TextView recordTimeView,rightButton;
    private Button uploadButton;
    /**
     * From the isEdit extra; decides update versus insert on save, cleanup after upload, and
     * whether leaving asks for confirmation.
     */
    private boolean editMode;
    /**
     * Taken from the audiobook extra; it must be present, because loadAudioInfo dereferences it
     * immediately.
     */
    private AudioBook audioBook;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_save_record;
    }

    @Override
    protected String getTitleText() {
        return "录音";
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected void findViews() {
        super.findViews();
        titleEdit = (EditText)findViewById(R.id.book_record_title);
        titleEdit.clearFocus();
        descriptionEdit = (EditText)findViewById(R.id.book_record_content);
        rightButton = (TextView)findViewById(R.id.right_btn);
        uploadButton = (Button)findViewById(R.id.book_record_upload);
        coverImage = (SimpleDraweeView)findViewById(R.id.book_img);
        recordTimeView = (TextView)findViewById(R.id.book_record_time);
        uploadButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // Runs after the lookups above because it fills titleEdit, coverImage and recordTimeView.
        loadAudioInfo();
    }

    private void loadAudioInfo(){
        editMode = getIntent().getBooleanExtra("isEdit",false);
        audioBook = (AudioBook)getIntent().getSerializableExtra("audiobook");
        titleEdit.setText(audioBook.getAudioTitle());
        coverImage.setImageURI(Uri.parse(audioBook.getAudioBookImg2()));
        // AudioTime is multiplied by 1000 before formatting, so a value of 75 is passed as 75000.
        recordTimeView.setText(AppUtils.formatDuration(audioBook.getAudioTime() * 1000));
    }

    @Override
    protected void setBackListener(){
        // Sends the back button to onClick, whose btn_back case calls onBackAction, so the exit
        // confirmation also applies to it.
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                onBackAction();
                break;
            case R.id.right_btn:
                // An empty title is refused: saveRecordChanges shows the toast and the screen stays.
                if (saveRecordChanges()) {
                    startActivity(new Intent(this,MyAudioActivity.class).putExtra("TabIndex",1));
                    finish();
                }
                break;
            case R.id.book_record_upload:
                String title = titleEdit.getText().toString();
                // Upload uses the same title rule as saving: an empty title shows a toast and
                // nothing is published.
                if(!AppUtils.isEmpty(title)){
                    audioBook.setAudioTitle(title);
                    audioBook.setAudioDes(descriptionEdit.getText().toString());
                    AudioBookService.getInstance().publishAudioBook(this, audioBook);
                    // The listener is set right after publishing starts. Its success callback
                    // removes the local copy in edit mode, opens MyAudioActivity and closes this
                    // screen.
                    AudioBookService.getInstance().setListener(new AudioBookService.AudioBookListener() {
                        @Override
                        public void onUploadSuccess() {
                            if(editMode){
                                // The first audio URL identifies both the database row to delete
                                // and the local file to remove.
                                AudioBookDao.getInstance(SaveRecordActivity.this).deleteByUrl(audioBook.getAudioUrlList().get(0));
                                AppUtils.deleteFiles(new String[]{audioBook.getAudioUrlList().get(0)});
                            }
                            AppUtils.showToast(SaveRecordActivity.this,"上传成功");
                            startActivity(new Intent(SaveRecordActivity.this, MyAudioActivity.class));
                            finish();
                        }
                        @Override
                        public void onDeleteSuccess(AudioBook audioBook) {
                        }
                    });
                }
                else {
                    AppUtils.showToast(this,"标题不能为空");
                }
                break;
        }
    }

    /**
     * Copies the title and description into audioBook, then updates the existing row in edit mode
     * or inserts a new one otherwise. Returns false without touching the database when the title
     * is empty.
     */
    private boolean saveRecordChanges(){
        String title = titleEdit.getText().toString();
        if(!AppUtils.isEmpty(title)){
            audioBook.setAudioTitle(title);
            audioBook.setAudioDes(descriptionEdit.getText().toString());
            if(editMode){
                AudioBookDao.getInstance(this).update(audioBook);
            }
            else {
                AudioBookDao.getInstance(this).insert(audioBook);
            }
            return true;
        }
        else {
            AppUtils.showToast(this,"标题不能为空");
            return false;
        }
    }

    @Override
    protected void onBackAction(){
        // Leaving a new recording asks first. Confirming releases the shared player and deletes
        // the first audio file before finishing; cancelling keeps the screen open.
        if(!editMode){
            //提示退出
            final CustomTipDialog dlg = new CustomTipDialog(SaveRecordActivity.this, "退出", "直接退出将丢失录音数据，是否确认退出", "取消", "退出");
            dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
                @Override
                public void onResult(Boolean obj) {
                    if(obj){
                        MusicPlayer.getInstance().release();
                        AppUtils.deleteFiles(new String[]{audioBook.getAudioUrlList().get(0)});
                        SaveRecordActivity.this.finish();
                    }
                }
            });
            dlg.show();
        }
        else {
            // In edit mode the screen closes without deleting any file or row.
            finish();
        }
    }
}
