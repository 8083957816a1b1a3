/*
 * Composes a community post or a reply, chosen by an intent flag, with up to nine attached photos.
 * A photo goes from the pick-or-shoot dialog through onActivityResult, a MediaStore path lookup,
 * compression and upload into photoList. While photoList holds fewer than nine entries, its last
 * entry is an add placeholder with no photo URL. A delete reaches the list only after the server
 * confirms it. Submitting removes the placeholder to build the image tags, puts it back and then
 * posts the form, and a root layout listener shows the photo panel when the keyboard closes.
 */
package cn.dorreza.library;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ImageConfig;
import cn.dorreza.library.common.ImagePicker;
import cn.dorreza.library.common.MessageUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.CommunityPhoto;
import cn.dorreza.library.views.adapters.CommunityPhotoAdapter;
import cn.dorreza.library.views.controls.CustomTipDialog;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityActivity extends FragmentActivity implements View.OnClickListener,View.OnLayoutChangeListener{
    private boolean isPostComment=false;//true:为发帖界面，false：为回帖界面
    /**
     * loadIntentExtras replaces this default with the community_comment_id extra, which is null
     * when that extra is absent.
     */
    private String communityCommentId="1";//发帖时为板块ID，回帖时为帖子ID
    private ImageButton backButton;
    private TextView titleText,postButton,photoIndicateNum;
    private EditText titleEdit,contentEdit;
    private View lineView;
    private RecyclerView photoRecycler;
    private CommunityPhotoAdapter photoAdapter;
    /**
     * Strip contents in display order. While there are fewer than nine entries the last one is the
     * add placeholder, so the real photo count is size()-1.
     */
    private ArrayList<CommunityPhoto> photoList;
    private RelativeLayout bottomLayout,photoIndicateLayout;
    private ImageView photoIndicateImage;
    /**
     * Filesystem path of the picked or captured image. It is set to null when the lookup fails or
     * the file is not .png/.PNG/.jpg/.JPG, which makes compressAndUpload skip the upload.
     */
    private String imagePath;
    /**
     * Camera target created in takePhoto, or the Uri of a gallery result. It is saved in
     * onSaveInstanceState so a camera result can still be resolved after the activity is
     * recreated.
     */
    private Uri imageUri;
    /**
     * Cursor from the latest MediaStore path lookup; it is closed in onDestroy.
     */
    Cursor cursor;
    private View rootView;
    private int screenHeight=0;
    /**
     * A change in the root view's bottom larger than a third of the screen height counts as the
     * soft keyboard opening or closing.
     */
    private int keyboardThreshold=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any result arrives, so handleImageResult can resolve a photo taken while
        // the activity was recreated.
        if(savedInstanceState!=null){
            imageUri=savedInstanceState.getParcelable("image_uri");
        }
        photoList=new ArrayList<>();
        setContentView(R.layout.activity_community);
        rootView=findViewById(R.id.rl_root);
         screenHeight=this.getWindowManager().getDefaultDisplay().getHeight();
         keyboardThreshold=screenHeight/3;
        // Must run before initViews, which picks the post or reply layout from isPostComment.
        loadIntentExtras();
        initViews();
        initPhotoList();
    }

    private void initViews(){
        backButton=(ImageButton)findViewById(R.id.community_back_img);
        backButton.setOnClickListener(this);
        titleText=(TextView)findViewById(R.id.tv_community_title);
        postButton=(TextView)findViewById(R.id.tv_post);
        postButton.setOnClickListener(this);
        titleEdit=(EditText)findViewById(R.id.et_post_title);
        lineView=findViewById(R.id.view_line);
        contentEdit=(EditText)findViewById(R.id.et_post_content);
        titleEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch-down the field takes focus, the bottom photo panel is hidden and the
                // keyboard is shown. Returning false lets the EditText still handle the touch
                // itself, such as placing the cursor.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        titleEdit.setFocusableInTouchMode(true);
                        if(titleEdit.requestFocus()){
                              if (bottomLayout.getVisibility()==View.VISIBLE){
                                  bottomLayout.setVisibility(View.GONE);
                              }
                        }
                        InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(titleEdit,0);
                        break;
                }
                return false;
            }
        });
        contentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same handling as the title field: hide the photo panel and open the keyboard for
                // the content field.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        contentEdit.setFocusableInTouchMode(true);
                        if(contentEdit.requestFocus()){
                            if (bottomLayout.getVisibility()==View.VISIBLE){
                                bottomLayout.setVisibility(View.GONE);
                            }
                        }
                        InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(contentEdit,0);
                        break;
                }
                return false;
            }
        });
        photoRecycler=(RecyclerView)findViewById(R.id.rv_photo);
        bottomLayout=(RelativeLayout)findViewById(R.id.rl_bottom);
        photoIndicateLayout=(RelativeLayout)findViewById(R.id.rl_photo_indicate);
        photoIndicateLayout.setOnClickListener(this);
        photoIndicateImage=(ImageView)findViewById(R.id.photo_indicate_img);
        photoIndicateNum=(TextView)findViewById(R.id.tv_photo_indicate_num);
        // Post mode shows the title field and its divider. Reply mode hides both, so only the
        // content is entered.
        if(isPostComment){//发帖界面
            titleText.setText("发帖");
            titleEdit.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            titleEdit.setVisibility(View.VISIBLE);
        }else{//回帖界面
            titleText.setText("回帖");
            titleEdit.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.GONE);
            titleEdit.setVisibility(View.GONE);
        }
        titleEdit.setFocusableInTouchMode(true);
        // The photo panel starts hidden and appears once onLayoutChange sees the keyboard close.
        bottomLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the root view so keyboard-driven size changes reach onLayoutChange.
        rootView.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("image_uri",imageUri);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Zero bottoms are skipped so that a first layout pass does not count. Example: a screen
        // height of 1920 gives a threshold of 640. A bottom that shrinks from 1920 to 1000 (920)
        // means the keyboard opened, so the icon turns white. Growing back by as much means it
        // closed, so the icon turns yellow and the photo panel appears.
        if(oldBottom!=0&&bottom!=0&&(oldBottom-bottom>keyboardThreshold)){
                photoIndicateImage.setImageResource(R.drawable.community_white);
        }else if(oldBottom!=0&&bottom!=0&&(bottom-oldBottom>keyboardThreshold)){
            photoIndicateImage.setImageResource(R.drawable.community_yellow);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles both request codes, 1 for the camera and 2 for the gallery, and ignores canceled
        // results. A user who is not logged in is sent to login, and the chosen image is dropped.
        if(resultCode==RESULT_OK){
            if(!AppUtils.isLoggedIn()){
                AppUtils.startLogin(this);
                return;
            }
            handleImageResult(requestCode,data);
            // compressAndUpload returns at once if handleImageResult left imagePath null.
            compressAndUpload();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(cursor!=null){
            cursor.close();
        }
    }

    private void compressAndUpload(){
        if (imagePath == null) {
            return;
        }
        try {
            //图片压缩
            Bitmap bitmap=ImagePicker.readBitmap(imagePath);
            // Takes the file name without its directory or extension. For example,
            // "/sdcard/DCIM/IMG_01.jpg" gives "IMG_01", and the compressed copy goes to
            // ImageConfig.imageDirectory + "IMG_01.JPEG". The extension check in handleImageResult
            // ensures the name contains a dot.
            String newStr = imagePath.substring(imagePath.lastIndexOf("/")+1, imagePath.lastIndexOf("."));
           String newImagePath=ImageConfig.imageDirectory + newStr + ".JPEG";
            ImageConfig.saveImage(ImagePicker.compressBitmap(imagePath, newImagePath, bitmap), newStr);
            //上传图片
            uploadPhoto(newImagePath);

        }
        catch (IOException e){
            // A failure while reading or compressing is only logged, and nothing is uploaded.
            e.printStackTrace();
        }
    }

    /**
     * 加载intent传递的参数
     */
    private void loadIntentExtras(){
        // Without extras the screen falls back to reply mode.
        isPostComment=getIntent().getBooleanExtra("is_post_comment",false);
        communityCommentId=getIntent().getStringExtra("community_comment_id");
    }

    /**
     * 初始化图片列表
     */
    private void initPhotoList(){
        // Seeds the strip with only the add placeholder, so the first cell offers adding a photo.
        CommunityPhoto communityPhoto=new CommunityPhoto();
        communityPhoto.setIsAddFlag(true);
        photoList.add(communityPhoto);
        setupLayoutManager(photoRecycler,LinearLayoutManager.HORIZONTAL);
        photoAdapter=new CommunityPhotoAdapter(this,photoList);
       photoAdapter.setListener(new CommunityPhotoAdapter.CommunityPhotoListener() {
           @Override
           public void onAddClick() {
               //选择添加照片图片
            showPickDialog();
           }

           @Override
           public void onDeleteClick(int position) {
              deletePhoto(position);
           }
       });
       photoRecycler.setAdapter(photoAdapter);


    }

    /**
     * 设置RecyclerVeiw中得LayoutManager
     */
    private void setupLayoutManager(RecyclerView photoRecycler,int orientation){
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        layoutManager.setOrientation(orientation);
        photoRecycler.setLayoutManager(layoutManager);
        photoRecycler.setHasFixedSize(true);

    }
    /**
     * 从图库中选择图片
     */
    private void pickImageFromGallery(){
        Intent intent=new Intent();
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.setAction(Intent.ACTION_PICK);
        // Request code 2 tells handleImageResult to read the Uri from the result intent.
        startActivityForResult(intent,2);

    }

    /**
     * 调用摄像头拍照
     */
    private void takePhoto(){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // Creates an empty MediaStore row as the camera's output target. Its Uri is kept in
            // imageUri because the result intent is not read for request code 1.
            imageUri=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 1);
        }else{
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 处理图片结果，得到imagePath
     */
    private void handleImageResult(int requestCode,Intent data){
        // Reset first so an early return cannot leave a stale path from an earlier pick.
        imagePath = null;
        //1.获取图片的绝对路径
        if (requestCode == 2) {
            if(data==null){
                Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                return;
            }
            imageUri = data.getData();
            if (imageUri == null) {
                Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                return;
            }
        }
        String[] pojo = {MediaStore.Images.Media.DATA};
        // Reads the file path from the DATA column of the first row.
        cursor = managedQuery(imageUri, pojo, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(pojo[0]);
            cursor.moveToFirst();
            imagePath = cursor.getString(columnIndex);
        }
        Log.i("CommunityActivity", "imagePath = "+imagePath);
        // Only paths ending in .png, .PNG, .jpg or .JPG are accepted. Any other file, such as one
        // ending in ".jpeg", is rejected and imagePath is cleared.
        if (imagePath == null || !(imagePath.endsWith(".png") || imagePath.endsWith(".PNG") ||imagePath.endsWith(".jpg")||imagePath.endsWith(".JPG"))) {
            Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
            imagePath = null;
        }



    }

    /**
     * 展示对话框，选择是从摄像头获取照片还是从图库中获取照片
     */
    private void showPickDialog(){
        CustomTipDialog tipDialog=new CustomTipDialog(this,"选择图片","选取您要发布的图片",true);
        tipDialog.setTipListener(new CustomTipDialog.OnTipClickListener() {
            @Override
            public void onResult(Boolean obj) {
                if(obj){
                    pickImageFromGallery();
                }else{
                    takePhoto();
                }
            }
        });
        tipDialog.show();
    }

    /**
     * 上传图片到服务器
     */
    private void uploadPhoto(String imagePath){
        RequestHelper.showLoading(this,"正在上传...");
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String,String>data=new HashMap<>();
        // FileType is fixed at "0". The same field map goes to ApiClient both as is and as sorted
        // JSON, along with the same time string.
        data.put("time",currentTime);
        data.put("FileType",String.valueOf(0));
        JsonObject jsonValue=RequestHelper.toSortedJson(data);
        File file=new File(imagePath);
        ApiClient.uploadFileToApi(this, "community/album/upload", file, data, jsonValue, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                RequestHelper.dismissLoading();
                AppUtils.logInfo("CommunityActivity", responseString);
                try{
                    JSONObject response=new JSONObject(responseString);
                    String responseCode=response.getString("Code");
                    String message=response.getString("Message");
                    if(responseCode.equals("OK")){
                        addUploadedPhoto(response);
                        photoIndicateNum.setVisibility(View.VISIBLE);
                        // Counts the real photos. A full strip of nine with a URL in the last slot
                        // shows 9; otherwise the trailing placeholder is left out, so [p1, p2,
                        // add] shows 2.
                        photoIndicateNum.setText((photoList.size()==9)&&(photoList.get(8).getPhotoUrl())!=null?String.valueOf((photoList.size())):String.valueOf((photoList.size()-1)));
                    }else{
                        AppUtils.showToast(CommunityActivity.this, message);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                RequestHelper.dismissLoading();
                AppUtils.logInfo("CommunityActivity",responseString);
            }
        });
    }

    /**
     * 添加上传成功的照片
     */
    private void addUploadedPhoto(JSONObject response){
             // Replaces the trailing entry, expected to be the add placeholder, with the uploaded
             // photo. The server's Result string serves as both the display URL and the real URL,
             // and deletePhoto later sends it as the FileId.
             int pos=photoList.size()-1;
        if (pos>=0){
            photoList.remove(pos);
            CommunityPhoto communityPhoto=new CommunityPhoto();
            communityPhoto.setIsAddFlag(false);
            communityPhoto.setPhotoUrl(response.optString("Result"));
            communityPhoto.setRealPhotoUrl(response.optString("Result"));
            photoList.add(communityPhoto);
            // Below nine entries a new placeholder is appended. Example: [add] becomes [p1] and
            // then [p1, add], so an insertion is reported at index 0 and the two cells from index
            // 0 are refreshed. When p9 replaces the placeholder after eight photos, only the last
            // cell is refreshed and no add cell remains.
            if(photoList.size()<9) {
                CommunityPhoto addCommunityPhoto = new CommunityPhoto();
               addCommunityPhoto.setIsAddFlag(true);
                photoList.add(addCommunityPhoto);
                photoAdapter.notifyItemInserted(photoList.size()-2);
                photoAdapter.notifyItemRangeChanged(photoList.size() - 2, 2);
            }else{
                photoAdapter.notifyItemChanged(photoList.size()-1);
            }
            // Keeps the newest cell, either a photo or the add placeholder, in view.
            photoRecycler.scrollToPosition(photoList.size() - 1);
        }

    }

    private void removePhoto(int pos){
        // The loop matches only when pos lies within 0..size-1, so an out-of-range position
        // removes nothing.
        for (int i=0;i<photoList.size();i++){
            if(i==pos){
                photoList.remove(pos);
                // Removing one photo from a full strip of nine leaves eight, so the add
                // placeholder is appended again.
                restoreAddPlaceholder();
                break;
            }
        }
    }
    /**
     * 在服务器中删除指定位置图片
     */
    private void deletePhoto(final int position){
        RequestHelper.showLoading(this," 正在删除...");
        String currentTime=String.valueOf(AppUtils.getCurrentTime());
        HashMap<String,String> data=new HashMap<>();
        data.put("time",currentTime);
        // The photo's stored URL, which is the upload's Result value, serves as the server file
        // id.
        data.put("FileId",photoList.get(position).getPhotoUrl());
        JsonObject jsonValue=RequestHelper.toSortedJson(data);
        List<NameValuePair> params=RequestHelper.toNameValuePairs(data);
        // position is captured when the request is sent and is used unchanged when the response
        // arrives.
        ApiClient.postFormToApi(this, "community/album/delete", params, jsonValue, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                RequestHelper.dismissLoading();
                AppUtils.logInfo("CommunityActivity", responseString);

                try{
                    JSONObject response=new JSONObject(responseString);
                    String responseCode=response.getString("Code");
                    String message=response.getString("Message");
                    if(responseCode.equals("OK")){
                        removePhoto(position);
                        // If only the placeholder is left there are no photos, so the counter is
                        // hidden and the icon is reset to white. Otherwise the count leaves out
                        // the placeholder, so [p1, add] shows 1.
                        if(photoList.size()==1&&photoList.get(0).getPhotoUrl()==null){
                            photoIndicateNum.setVisibility(View.GONE);
                            photoIndicateImage.setImageResource(R.drawable.community_white);
                        }else{
                            photoIndicateNum.setText(String.valueOf(photoList.size()-1));
                        }
                        // A full refresh is used because the removal and a possibly re-added
                        // placeholder shift several positions.
                        photoAdapter.notifyDataSetChanged();
                    }else {
                        AppUtils.showToast(CommunityActivity.this,message);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                RequestHelper.dismissLoading();
                AppUtils.logInfo("CommunityActivity", responseString);
            }
        });

    }

    /**
     * 验证发帖或者回帖中输入的信息
     */
    private boolean validateInput(){
        boolean result=false;
        // The title is required only in post mode, while the content is required in both modes.
        // Only the empty string is rejected, so whitespace-only text passes.
        if (isPostComment&&String.valueOf(titleEdit.getText()).equals("")){
            AppUtils.showToast(this,"标题不能为空");
        }
        else if(String.valueOf(contentEdit.getText()).equals("")){
            AppUtils.showToast(this,"内容不能为空");
        }
        else{
            result=true;
        }
        return  result;
    }

    /**
     * 发新帖
     */
    private void postTopic(String boardId){
        RequestHelper.showLoading(this, "正在发布新帖...");
        String currentTime=String.valueOf(AppUtils.getCurrentTime());
        HashMap<String,String> data=new HashMap<>();
        data.put("time",currentTime);
        data.put("BoardId",boardId);
        data.put("Title",String.valueOf(titleEdit.getText()));
        // PvContent keeps at most the first 100 characters of the raw text, so a 150-character
        // body is cut to 100. Content carries the full encoded text.
        if (String.valueOf(contentEdit.getText()).length()>=100){
            data.put("PvContent",String.valueOf(contentEdit.getText()).substring(0,100));
        }else {
            data.put("PvContent",String.valueOf(contentEdit.getText()));
        }
        StringBuilder sbPictures=new StringBuilder();
        sbPictures.append("[");
        String postContent=MessageUtils.encode(String.valueOf(contentEdit.getText()));
        // A strip holding only the placeholder means there are no photos. Content is then the
        // encoded text alone and PvPictures is "[]".
        if (photoList.size()==1&&(photoList.get(0).getPhotoUrl())==null){
            data.put("Content",postContent);
            data.put("PvPictures","[]");
        }else{
            // The placeholder is removed from photoList itself before the image tags are built, and
            // is put back by restoreAddPlaceholder once they are built.
            if(photoList.size()<9){
                if (photoList.get(photoList.size() - 1).getPhotoUrl() == null)
                    photoList.remove(photoList.size()-1);
            }
            // Appends each photo's real URL after the text as an [image]...[/image] tag.
            for (int i=0;i<photoList.size();i++){
                postContent+="[image]"+photoList.get(i).getRealPhotoUrl()+"[/image]";
            }
            data.put("Content",postContent);
            // Builds a quoted, comma-separated list, such as ['u1','u2'] for two photos or ['u1']
            // for one.
            for (int i=0;i<photoList.size();i++){
                if (photoList.size()==1){
                    sbPictures.append("'").append(photoList.get(i).getPhotoUrl()).append("'");
                }else {
                    if (i==0){
                        sbPictures.append("'").append(photoList.get(i).getPhotoUrl()).append("'");
                    }else{
                        sbPictures.append(",").append("'").append(photoList.get(i).getPhotoUrl()).append("'");
                    }
                }
            }
            sbPictures.append("]");
            data.put("PvPictures",sbPictures.toString());
        }
        // Also runs on the no-photo path. There nothing was removed, and it adds nothing because
        // the placeholder is still the last entry.
        restoreAddPlaceholder();
        JsonObject jsonValue=RequestHelper.toSortedJson(data);
        List<NameValuePair> params=RequestHelper.toNameValuePairs(data);
        ApiClient.postFormToApi(this, "community/post", params, jsonValue, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                RequestHelper.dismissLoading();
                AppUtils.logInfo("CommunityActivity", responseString);
                try{
                    JSONObject response=new JSONObject(responseString);
                    String responseCode=response.getString("Code");
                    String message=response.getString("Message");
                    if(responseCode.equals("OK")){
                        // A non-empty "Community-Post" config text replaces the default success
                        // message.
                        AppUtils.showToast(CommunityActivity.this,(AppUtils.getConfigText("Community-Post")).equals("")?"发帖成功":AppUtils.getConfigText("Community-Post"));
                        finishWithResult();
                    }else{
                        AppUtils.showToast(CommunityActivity.this,message);
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                RequestHelper.dismissLoading();
                AppUtils.logInfo("CommunityActivity",responseString);
            }
        });
    }

    /**
     * 回帖
     */
    private void replyPost(String postId){
        RequestHelper.showLoading(this, " 正在回帖...");
        String currentTime=String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> data=new HashMap<>();
        data.put("time",currentTime);
        data.put("PostId",postId);
        // With no photos the placeholder is the only entry, so removing it empties the list and
        // the loop adds no tags. restoreAddPlaceholder then refills the list through its isEmpty
        // check. A full strip of nine has no placeholder and is left as is.
        if (photoList.size()<9){
            if (photoList.get(photoList.size()-1).getPhotoUrl()==null){
                photoList.remove(photoList.size()-1);
            }
        }
        String postContent=MessageUtils.encode(String.valueOf(contentEdit.getText()));
        for (int i=0;i<photoList.size();i++){
            postContent+="[image]"+photoList.get(i).getRealPhotoUrl()+"[/image]";
        }
        data.put("Content",postContent);
        restoreAddPlaceholder();
        JsonObject jsonValue=RequestHelper.toSortedJson(data);
        List<NameValuePair> params=RequestHelper.toNameValuePairs(data);
        ApiClient.postFormToApi(this, "community/comment", params, jsonValue, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                RequestHelper.dismissLoading();
                AppUtils.logInfo("CommunityActivity",responseString);
                try{
                    JSONObject response=new JSONObject(responseString);
                    String responseCode=response.getString("Code");
                    String message=response.getString("Message");
                    if(responseCode.equals("OK")){
                        // A non-empty "Community-Comment" config text likewise replaces the
                        // default reply message.
                        AppUtils.showToast(CommunityActivity.this,(AppUtils.getConfigText("Community-Comment")).equals("")?"回帖成功":AppUtils.getConfigText("Community-Comment"));
                        finishWithResult();

                    }else{
                        AppUtils.showToast(CommunityActivity.this, message);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                RequestHelper.dismissLoading();
                AppUtils.logInfo("CommunityActivity", responseString);
            }
        });


    }

    private void finishWithResult(){
        // RESULT_OK with an empty intent tells the caller that the post or reply succeeded.
        Intent intent=new Intent();
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Appends the "add" placeholder again when the strip has fewer than 9 entries and lacks it.
     */
    private void restoreAddPlaceholder(){
        // The isEmpty check covers replyPost with no photos, where the removed placeholder was the
        // only entry.
        if(photoList.size()<9&&(photoList.isEmpty()||photoList.get(photoList.size()-1).getPhotoUrl()!=null)){
            CommunityPhoto addCommunityPhoto=new CommunityPhoto();
            addCommunityPhoto.setIsAddFlag(true);
            photoList.add(addCommunityPhoto);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.community_back_img:
                finish();
                break;
            case R.id.tv_post:
                // Login is checked before validation, so a logged-out user is sent to login
                // without any input checks.
                if(!AppUtils.isLoggedIn()){
                    AppUtils.startLogin(this);
                    return;
                }
                //发帖或者回帖
                if(validateInput()){
                    if (isPostComment){
                        postTopic(communityCommentId);
                    }else{
                        replyPost(communityCommentId);

                    }
                }
                break;
            case R.id.rl_photo_indicate:
                // Hiding the keyboard makes the root view grow back, and onLayoutChange then shows
                // the photo panel.
                InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (imm!=null){
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
                }
                break;
            default:
                break;
        }
    }
}
