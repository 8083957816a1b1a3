/*
 * Lets the user manage a grid of personal photos passed in as the "photo_list" extra, where an
 * empty string at the end stands for the add slot kept while there are fewer than five entries.
 * Adding goes through a gallery pick (request code 2) or a camera capture (request code 1). The
 * result is resolved to a file path, checked for a PNG or JPG extension, compressed to a JPEG and
 * uploaded, and the add slot is replaced by the value the server returns. Deleting sends server
 * entries to a remove request before dropping them from the list. The title bar's back button
 * returns the list, without the add slot, as the activity result.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ImageConfig;
import cn.dorreza.library.common.ImagePicker;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.views.adapters.PersonalPhotoAdapter;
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

public class PersonalPhotoActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Holds the shown entries in grid order; every edit here is followed by an adapter notify
     * call, and an empty string kept last marks the add slot.
     */
    private ArrayList<String> photoUrls = new ArrayList<String>();

    private ImageButton backButton;
    private TextView titleView;
    private RecyclerView photoRecycler;
    private PersonalPhotoAdapter adapter;

    /**
     * Set by takePhoto before the camera starts or from the gallery result, then read by
     * handlePickResult; it is saved and restored so a camera result still finds it after the
     * activity is recreated.
     */
    private Uri imageUri = null;
    private Cursor cursor;

    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_photo);
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("image_uri");
        }

        initTitleBar();
        initPhotoList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("image_uri", imageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored; when AppUtils.checkAvailable() is false a tip is shown and
        // the picked image is dropped.
        if(resultCode == RESULT_OK){
            if(!AppUtils.checkAvailable()){
                AppUtils.showUnavailableTip(this);
                return;
            }
            // Compression and upload run only when the pick resolved to a PNG or JPG path.
            if (handlePickResult(requestCode, data)) {
                compressImage();
            }
        }
    }

    private void initTitleBar() {
        backButton = (ImageButton) findViewById(R.id.btn_back);
        titleView = (TextView) findViewById(R.id.txt_title);
        photoRecycler = (RecyclerView)findViewById(R.id.rv_personal_photo);

        backButton.setOnClickListener(this);

        titleView.setText("个人照片");
    }

    private void initPhotoList() {
        photoUrls.clear();

        // The extra must be present, because addAll throws on a null list.
        photoUrls.addAll(getIntent().getStringArrayListExtra("photo_list"));
        // Appends the add slot when fewer than five entries came in.
        if(photoUrls.size()<5){
            photoUrls.add("");
        }
        setupGridLayout(photoRecycler);
        adapter = new PersonalPhotoAdapter(this, photoUrls);

        // The adapter reports add taps and delete taps; a delete goes through onPhotoClicked with
        // the tapped position.
        adapter.setOnPhotoRelateListener(new PersonalPhotoAdapter.OnPhotoRelateListener() {
            @Override
            public void onAddPhoto() {
                showPickDialog();
            }

            @Override
            public void onDeletePhoto(int position) {
                onPhotoClicked(position);
            }
        });
        photoRecycler.setAdapter(adapter);

    }

    private void setupGridLayout(RecyclerView recyclerView) {
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.setHasFixedSize(true);
    }

    private void showPickDialog() {

        CustomTipDialog pdlg = new CustomTipDialog(this, "选择图片", "选取您要发布的图片", true);
        pdlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
            @Override
            public void onResult(Boolean obj) {
                // A true result from the dialog opens the gallery; false opens the camera.
                if (obj) {
                    pickFromGallery();
                } else {
                    takePhoto();
                }
            }
        });
        pdlg.show();
    }

    private void onPhotoClicked(final int position) {
        for (int i = 0; i < photoUrls.size(); i++) {
            if (i == position) {
                // Server photos are bare keys or addresses on the image host the adapter shows;
                // the key is the id sent for deletion. Other entries are only dropped from the
                // list. A position outside the list does nothing.
                String photoId = photoUrls.get(i).startsWith("http://image.bookclub.example/") ?
                        photoUrls.get(i).substring("http://image.bookclub.example/".length()) : photoUrls.get(i);
                if (!photoId.startsWith("http://") && !photoId.startsWith("https://")) {
                    deleteRemotePhoto(photoId, position);
                } else {
                    removeLocalPhoto(position);
                }
                break;
            }
        }
    }

    private void removeLocalPhoto(int position) {
        // After removing, a new add slot is appended when there are under five entries and the
        // last one is not already the slot. Example: [a,b,c,d,e] minus index 1 gives [a,c,d,e];
        // its last entry is a photo, so "" is appended for five entries.
        photoUrls.remove(position);
        if (photoUrls.size() < 5&&!photoUrls.get(photoUrls.size()-1).equals("")) {
            photoUrls.add("");
        }
        adapter.notifyDataSetChanged();
    }

    //从图库中选择图片
    private void pickFromGallery() {
        // Create an intent to start the image picker activity
        Intent intent = new Intent();

        // Set the intent to pick images
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 2 tells handlePickResult to take the Uri from the returned data.
        intent.setAction(Intent.ACTION_PICK);

        // Show the picker
        startActivityForResult(intent, 2);
    }

    //拍照获取图片
    private void takePhoto() {

        String storageState = Environment.getExternalStorageState(); // 判断是否插入SD卡
        // The camera path needs mounted external storage, since the output row is created in the
        // external image store.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // Inserts an empty MediaStore image row to get a content Uri for the camera to write
            // into; handlePickResult later reads imageUri, not the result data, for this request.
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(openCameraIntent, 1);
        } else {
            Toast.makeText(PersonalPhotoActivity.this, "内存卡不存在", Toast.LENGTH_LONG)
                    .show();
        }
    }

    private boolean handlePickResult(int requestCode, Intent data) {

        // Only the gallery result supplies a Uri; for any other request code, the imageUri set by
        // takePhoto or restored after recreation is used.
        if (requestCode == 2) {
            if (data == null) {
                Toast.makeText(PersonalPhotoActivity.this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                return false;
            }
            imageUri = data.getData();
            if (imageUri == null) {
                Toast.makeText(PersonalPhotoActivity.this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                return false;

            }
        }

        //取得图片地址
        String[] pojo = {MediaStore.Images.Media.DATA};

        // Looks up the file path in the DATA column of the first row. If the query returns null,
        // imagePath keeps the value left by an earlier pick.
        cursor = managedQuery(imageUri, pojo, null, null, null);
        if (cursor != null) {
            int colunm_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();


            imagePath = cursor.getString(colunm_index);

        }
        Log.i("PersonalPhotoActivity", "imagePath = " + imagePath);

        // Only the exact endings .png, .PNG, .jpg and .JPG pass; for example "/x/p.jpeg" or
        // "/x/p.Jpg" is rejected.
        if (imagePath == null
                || !imagePath.endsWith(".png") && !imagePath.endsWith(".PNG")
                && !imagePath.endsWith(".jpg") && !imagePath.endsWith(".JPG")) {
            Toast.makeText(PersonalPhotoActivity.this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;

    }


    private void onUploadSuccess(JSONObject jsonResult) {
        // The last entry, which is the add slot while there are under five, is replaced by the
        // server's Result, and a new slot is appended while still under five. Example: [a,b,""]
        // becomes [a,b,r,""], with item 2 reported inserted and items 2–3 changed; [a,b,c,d,""]
        // becomes [a,b,c,d,r] with only item 4 changed.
        int latestPhotoPosition = photoUrls.size() - 1;
        if (latestPhotoPosition >= 0) {
            photoUrls.remove(latestPhotoPosition);
            photoUrls.add(jsonResult.optString("Result"));
            if (photoUrls.size() < 5) {
                photoUrls.add("");
                adapter.notifyItemInserted(photoUrls.size() - 2);
                adapter.notifyItemRangeChanged(photoUrls.size() - 2, 2);
            } else {
                adapter.notifyItemChanged(photoUrls.size() - 1);
            }
            photoRecycler.scrollToPosition(photoUrls.size() - 1);
        }
    }

    private void compressImage() {
        try {
            Bitmap bitmap = ImagePicker.loadBitmap(imagePath);
            // Takes the file name between the last "/" and the last "." For example,
            // "/sdcard/DCIM/p1.jpg" gives "p1", so the compressed copy goes to
            // ImageConfig.imageDirectory + "p1.JPEG" and that copy is uploaded.
            String newStr = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
            String newImagePath = ImageConfig.imageDirectory + newStr + ".JPEG";
            bitmap = ImagePicker.compressBitmap(imagePath, newImagePath, bitmap);
            ImageConfig.saveImage(bitmap, newStr);
            uploadPhoto(newImagePath);
        } catch (IOException e) {
            // On an IOException nothing is uploaded and the user sees no message.
            e.printStackTrace();
        }
    }

    private void returnResult() {
        Intent returnIntent = new Intent();
        // List.remove(Object) drops only the first empty string; this edits photoUrls itself just
        // before the activity finishes.
        if(photoUrls.contains("")){
            photoUrls.remove("");
        }
        returnIntent.putStringArrayListExtra("photo_list",photoUrls);
        setResult(RESULT_OK, returnIntent);
    }

    private void uploadPhoto(String filePath) {

        // Only the time goes in the parameters; the same time string is also passed on its own
        // with the file.
        RequestHelper.showLoading(this, "正在上传...");
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("time",currentTime);
        JsonObject jsonBody = RequestHelper.toSortedJson(paramsMap);
        cn.dorreza.library.common.ApiClient.uploadFileToService(this, "User/UploadPhotos", new File(filePath), paramsMap, jsonBody,currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                RequestHelper.dismissLoading();

                AppUtils.log("PersonalPhotoActivity", responseString);

                try {

                    JSONObject jsonResult = new JSONObject(responseString);
                    String code = jsonResult.getString("Code");
                    String message = jsonResult.getString("Message");

                    if (code.equals("OK")) {
                        onUploadSuccess(jsonResult);
                        AppUtils.showToast(PersonalPhotoActivity.this, "上传成功");
                    } else {
                        AppUtils.showToast(PersonalPhotoActivity.this, message);
                    }
                } catch (JSONException e) {

                    // An unparsable reply is only printed; the loading dialog is already gone and
                    // no message is shown.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                RequestHelper.dismissLoading();
                // A transport failure only logs the reply; the user gets no toast and the list is
                // unchanged.
                AppUtils.log("PersonalPhotoActivity", responseString);
            }
        });

    }


    /**
     * The position is captured for the callback. The entry leaves the list only after the server
     * answers "OK", so a refusal leaves the grid as it was and shows the server's message.
     */
    private void deleteRemotePhoto(String photoId, final int position) {
        RequestHelper.showLoading(this, " 正在删除...");
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String,String> paramsMap = new HashMap<String,String>();
        paramsMap.put("time",currentTime);
        paramsMap.put("PhotosID",photoId);
        JsonObject jsonBody = RequestHelper.toSortedJson(paramsMap);
        List<NameValuePair>  formParams  = RequestHelper.toNameValuePairs(paramsMap);
        cn.dorreza.library.common.ApiClient.postFormRaw(this, "User/RemovePhotos", formParams, jsonBody, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                RequestHelper.dismissLoading();
                AppUtils.log("PersonalPhotoActivity", responseString);
                try {
                    JSONObject jsonResult = new JSONObject(responseString);

                    String code = jsonResult.getString("Code");
                    String message = jsonResult.getString("Message");

                    if (code.equals("OK")) {
                        removeLocalPhoto(position);

                    } else {
                        AppUtils.showToast(PersonalPhotoActivity.this, message);
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                RequestHelper.dismissLoading();
                AppUtils.log("PersonalPhotoActivity", responseString);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_back:
                // The result must be set before finish so it reaches the caller.
                returnResult();
                finish();
                break;
        }

    }
}
