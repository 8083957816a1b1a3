/*
 * Live-stream chat pane that signs the user into the IM SDK and talks to one group chat.
 * onCreateView reads the group id from the host PlayVedioActivity, then importUser asks the app
 * gateway for login credentials. loginIm signs in, and its ReadyCallback runs initIm, which
 * registers listeners and joins the group. Incoming text and image messages, and the user's own
 * sent messages, go through appendMessage into the shared adapter, with images picked from the
 * gallery via onActivityResult. onDestroy removes the message listener, leaves the group and logs
 * out whether or not leaving succeeded.
 */
package cn.dorreza.library.views;

import cn.dorreza.library.common.Logger;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.LoginActivity;
import cn.dorreza.library.PlayVedioActivity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ImagePicker;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.ToastUtil;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.views.adapters.ChatMessageAdapter;
import cn.dorreza.library.views.controls.PopDialog;

import com.drabeto.borrow.R;
import com.tencent.TIMCallBack;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMGroupAssistantListener;
import com.tencent.TIMGroupCacheInfo;
import com.tencent.TIMGroupManager;
import com.tencent.TIMGroupMemberInfo;
import com.tencent.TIMGroupSystemElem;
import com.tencent.TIMGroupSystemElemType;
import com.tencent.TIMGroupTipsElem;
import com.tencent.TIMGroupTipsElemMemberInfo;
import com.tencent.TIMImageElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMTextElem;
import com.tencent.TIMUser;
import com.tencent.TIMUserStatusListener;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {

    private View rootView;
    /**
     * Message-kind selectors for sendMessage: with TEXT_TYPE the string is sent as text, with
     * IMAGE_TYPE it is treated as a local image path.
     */
    private static int TEXT_TYPE = 1;
    private static int IMAGE_TYPE = 2;

    private LinearLayout sysMsgLayout;
    private TextView msgFlagView;
    private ListView listView;
    private ChatMessageAdapter adapter;
    private EditText sendEditText;
    private ImageView imageButton;
    private InputMethodManager inputMethodManager;
    private Intent pickIntent;
    /**
     * Group conversation, null until initIm runs after a successful login; sendMessage sends
     * nothing while it is null.
     */
    private TIMConversation conversation;
    /**
     * Kept so that onDestroy can unregister the same listener instance that initIm added.
     */
    private TIMMessageListener messageListener;
    /**
     * Backing list handed to ChatMessageAdapter in initData.
     */
    private ArrayList<TIMMessage> messages = new ArrayList<>();
    /**
     * Hook fired by loginIm once the IM login succeeds; this fragment uses it to start initIm.
     */
    public interface ReadyCallback {
        public void onReady();
    }
    private String groupId;
    /**
     * Held in a field so the dialog's own button handler can dismiss it.
     */
    PopDialog tipDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.fragment_chat, null);

        // The host must be a PlayVedioActivity whose liveInfo holds ImGroupId, or the cast fails.
        // This id is later used to open the conversation, join the group and quit it.
        groupId=((PlayVedioActivity)getActivity()).liveInfo.get("ImGroupId");
        // Login is asynchronous: initIm runs only after both the credential request and the IM
        // login succeed, so view setup below does not wait on it.
        importUser(getActivity(), new ReadyCallback() {
            @Override
            public void onReady() {
                initIm();
            }
        });

        // initData must run before initViews, because initViews attaches the adapter created here;
        // in the reverse order the list would get a null adapter.
        initData();
        initViews();

        return rootView;
    }

    private void initViews() {
        sysMsgLayout = (LinearLayout) rootView.findViewById(R.id.sysMsg);
        msgFlagView = (TextView) rootView.findViewById(R.id.msgFlag);
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        sendEditText = (EditText) rootView.findViewById(R.id.send);

        sendEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The keyboard's send action hides the keyboard and sends the current text. Returning
        // false leaves the event unconsumed, so the editor's default handling still runs.
        sendEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard();
                    sendMessage(sendEditText.getText().toString(), TEXT_TYPE);
                }
                return false;
            }
        });

        imageButton = (ImageView) rootView.findViewById(R.id.img);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code PlayVedioActivity.initialPage is what onActivityResult checks
                // to recognise the picker's result.
                startActivityForResult(pickIntent, PlayVedioActivity.initialPage);
            }
        });

    }
    /**
     * Shared by the incoming-message listener and the send callback. ALWAYS_SCROLL keeps the list
     * pinned to the newest row after each notify.
     */
    private void appendMessage(TIMMessage msg) {
        AppUtils.log("TIMGroupManager", "======通知ListView===");
            adapter.messages.add(msg);
            adapter.notifyDataSetChanged();
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

    }

    public void hideKeyboard() {
        // Skips the call when the window's soft-input mode is already the hidden state, or when no
        // view has focus, because the window token comes from the focused view.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    private void initData() {
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        adapter = new ChatMessageAdapter(getActivity(), messages);
        // Gallery picker for any image type; onActivityResult passes it back to ImagePicker when
        // resolving the picked file's path.
        pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    }
    /**
     * Runs once the IM login has succeeded. It installs a forced-offline handler, opens the group
     * conversation and registers the message and group listeners before applying to join, so
     * messages arriving right after joining are already handled.
     */
    private void initIm(){
        TIMManager.getInstance().setUserStatusListener(new TIMUserStatusListener() {
            @Override
            public void onForceOffline() {
                // When the account is signed in elsewhere, the chat screen closes, a toast is
                // shown and the login screen is started.
                getActivity().finish();
                ToastUtil.showToast(getActivity(),"您的账号在异地被登录，请修改密码");
                Intent intent=new Intent(getActivity(),LoginActivity.class);
                getActivity().startActivity(intent);
            }
            /**
             * 用户登录的 userSig 过期
             *
             */
            @Override
            public void onUserSigExpired() {

            }
        });

        conversation=TIMManager.getInstance().getConversation(TIMConversationType.Group,groupId);

        TIMManager.getInstance().addMessageListener(messageListener = new TIMMessageListener() {  // 注册消息监听器
            @Override
            public boolean onNewMessages(List<TIMMessage> list) {
                AppUtils.log("TIMGroupManager","====新的消息===");
                // Every element of every message is checked. A text or image element adds the
                // whole message to the list, while group-tip and group-system elements are handled
                // separately and never add it.
                for (int i = 0; i < list.size(); i++) {
                    TIMMessage msg=list.get(i);
                    for (int j = 0; j < msg.getElementCount(); j++) {
                        TIMElem elem = msg.getElement(j);
                        TIMElemType elemType = elem.getType();
                        if(elemType==TIMElemType.Text){
                            appendMessage(msg);
                        }else if(elemType==TIMElemType.Image){
                            appendMessage(msg);
                        }else if(elemType==TIMElemType.GroupTips){
                            AppUtils.log("TIMGroupManager","====新的系统消息===");
                            TIMGroupTipsElem groupTipsElem=(TIMGroupTipsElem)msg.getElement(j);
                            List<TIMGroupTipsElemMemberInfo>groupTipsElemList=groupTipsElem.getMemberInfoList();
                            for (int k = 0; k < groupTipsElemList.size(); k++) {
                                TIMGroupTipsElemMemberInfo timGroupTipsElemMemberInfo=groupTipsElemList.get(k);
                                timGroupTipsElemMemberInfo.getIdentifier();
                                timGroupTipsElemMemberInfo.getShutupTime();

                            }


                        }else if(elemType==TIMElemType.GroupSystem){
                            TIMGroupSystemElem mTIMGroupSystemElem= (TIMGroupSystemElem) msg.getElement(j);
                            // Only the group-dissolved subtype is acted on: the user gets a toast,
                            // the input box stops taking focus and its hint says chat is
                            // unavailable.
                            if(mTIMGroupSystemElem.getSubtype()==TIMGroupSystemElemType.TIM_GROUP_SYSTEM_DELETE_GROUP_TYPE){
                                ToastUtil.showToast(getActivity(),"聊天室已被解散");
                                sendEditText.setFocusable(false);
                                sendEditText.setHint("直播暂不能聊天");
                            }
                        }
                    }
                }
                return true; //返回true将终止回调链，不再调用下一个新消息监听器
            }
        });
        // Of these callbacks only onGroupDelete does anything, and it only writes a log line.
        TIMManager.getInstance().setGroupAssistantListener(new TIMGroupAssistantListener() {
            @Override
            public void onMemberJoin(String groupId, List<TIMGroupMemberInfo> memberInfos) {

            }

            @Override
            public void onMemberQuit(String groupId, List<String> members) {

            }

            @Override
            public void onMemberUpdate(String groupId, List<TIMGroupMemberInfo> memberInfos) {

            }

            @Override
            public void onGroupAdd(TIMGroupCacheInfo groupCacheInfo) {

            }

            @Override
            public void onGroupDelete(String groupId) {
                AppUtils.log("TIMGroupManager","本群已经解散成功");
            }

            @Override
            public void onGroupUpdate(TIMGroupCacheInfo groupCacheInfo) {

            }
        });
        //进群申请
        joinGroup();

    }
    private  void joinGroup(){
        // Applies to join groupId with a fixed reason string; the result arrives asynchronously in
        // one of the two callbacks below.
        TIMGroupManager.getInstance().applyJoinGroup(groupId, "示例公司", new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                AppUtils.log("TIMGroupManager", "群组加入失败"+s+"===code=="+i);
                // Error code 10014 is the only one handled. Playback in the host activity is
                // released and its status text shown, and a dialog that ignores outside taps
                // closes the activity on confirm. Any other error is only logged.
                if(i==10014){
                    ((PlayVedioActivity)getActivity()).videoFrame.release();
                    ((PlayVedioActivity)getActivity()).statusInfo.setText("人数已满");
                    ((PlayVedioActivity)getActivity()).statusInfo.setVisibility(View.VISIBLE);
                    tipDialog = new PopDialog(getActivity(), "提示", "当前直播人数已满，无法观看，请继续关注", "确定");
                    tipDialog.setButtonClickListener(new PopDialog.OnPopClickListener() {
                        @Override
                        public void onPopClick() {
                            tipDialog.dismiss();
                            getActivity().finish();
                        }
                    });
                    tipDialog.show();
                    tipDialog.setCanceledOnTouchOutside(false);
                }
            }
            @Override
            public void onSuccess() {

                AppUtils.log("TIMGroupManager","成功加入群组");
            }

        });
    }

    /**
     * Builds a one-element message of the requested kind and sends it to the group conversation.
     * msgText is the text itself for TEXT_TYPE, or a local file path for IMAGE_TYPE.
     */
    private void sendMessage(String msgText, int MSG_TYPE) {
        TIMMessage msg = new TIMMessage();
        if (MSG_TYPE == TEXT_TYPE) {
            TIMTextElem elem = new TIMTextElem();
            elem.setText(msgText);
            //将elem添加到消息
            if (msg.addElement(elem) != 0) {
                Logger.log("IMGMSG", "addElement failed");
                return;
            }
        } else if (MSG_TYPE == IMAGE_TYPE) {
            //表示图片消息
            TIMImageElem imgElem = new TIMImageElem();
            //设置图片路径
            imgElem.setPath(msgText);
            // The logged path has the external storage directory in front, but the image element
            // keeps msgText unchanged.
            AppUtils.log("IMGGG","==========发送路径======"+Environment.getExternalStorageDirectory()+msgText);
            // A non-zero result from addElement means the element was rejected, so the method
            // returns before anything is sent.
            if (msg.addElement(imgElem) != 0) {
                Logger.log("IMGMSG", "addElement failed");
                return;
            }
        }
        // Before login completes, conversation is still null and the message is dropped without
        // any notice.
        if (conversation != null)
        {
            conversation.sendMessage(msg, new TIMValueCallBack() {
                @Override
                public void onSuccess(Object o) {
                    // The success value is the sent message. It is shown locally and the input is
                    // cleared only after the send succeeds, so a failed send keeps the typed text.
                    onSentMessage((TIMMessage) o);
                }

                @Override
                public void onError(int i, String s) {
                    AppUtils.log("TIMGroupManager", "发送消onError======"+s+"===="+i);
                }
                public void onSentMessage(TIMMessage msg) {
                    sendEditText.setText("");
                    appendMessage(msg);
                }

            });
        }
    }


    /**
     * The message listener is removed first, so new messages no longer reach this fragment. The
     * group is then left, and both outcomes of quitGroup go on to log out of the IM SDK.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageListener != null) {
            TIMManager.getInstance().removeMessageListener(messageListener);
        }
        TIMGroupManager.getInstance().quitGroup(groupId, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                AppUtils.log("TIMGroupManager","退群失败======");
                TIMManager.getInstance().logout(new TIMCallBack() {
                    @Override
                    public void onError(int i, String s) {
                        AppUtils.log("TIMGroupManager", "==退出失败====");
                    }

                    @Override
                    public void onSuccess() {
                        AppUtils.log("TIMGroupManager","==退出登录====");

                    }
                });
            }

            @Override
            public void onSuccess() {
                AppUtils.log("TIMGroupManager","退群成功======");
                TIMManager.getInstance().logout(new TIMCallBack() {
                    @Override
                    public void onError(int i, String s) {
                        AppUtils.log("TIMGroupManager", "==退出失败====");
                    }
                    @Override
                    public void onSuccess() {
                        AppUtils.log("TIMGroupManager","==退出登录====");
                    }
                });


            }
        });
    }

    /**
     * Asks the app gateway to register the current user with the IM service, then logs in with the
     * credentials in the reply via loginIm. The callback fires only if both steps succeed. A
     * request failure, a Code other than "OK" or a JSON error only logs, so the callback is never
     * called.
     */
    public static void importUser(final Context context, final ReadyCallback callback) {
        // The same time string is put into the parameters and also passed separately to
        // postFormToGateway, so both come from this one value.
        final String time = String.valueOf(AppUtils.getCurrentTime());

        HashMap<String, String> params = new HashMap<>();

        params.put("time", time);
        params.put("NickName", FFApp.getInstance().getDqcPrefs().getUser().getNickName());
        params.put("FaceUrl", "");
        // The sorted JSON form and the name-value form are both built from the same map, so any
        // new parameter must be added before these two lines.
        com.google.gson.JsonObject jsonObject = RequestHelper.toSortedJson(params);
        List<NameValuePair> nameValuePairs = RequestHelper.toNameValuePairs(params);
        ApiClient.postFormToGateway(context, "im/tencent/user/import", nameValuePairs, jsonObject, time, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {


                AppUtils.log("onSuccess", throwable + "=============onSuccess========"+responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // 响应中含有 UserSig，不写入日志
                AppUtils.log("onSuccess", "=============onSuccess========");
                try {
                    JSONObject OBJ=new JSONObject(responseString);
                    // Only a Code of "OK" goes on. The Result object must then hold Identifier,
                    // UserSig, AccountType and SdkAppId; a missing key throws JSONException, which
                    // is caught below.
                    if(OBJ.getString("Code").equals("OK")){
                        JSONObject Result=OBJ.getJSONObject("Result");
                            String Identifier=Result.getString("Identifier");
                            String UserSig=Result.getString("UserSig");
                            String AccountType=Result.getString("AccountType");
                            String SdkAppId=Result.getString("SdkAppId");
                            AppUtils.log("TIMGroupManager","======T登录腾讯云===");
                            // SdkAppId arrives as a string and is parsed into the int that the
                            // login call needs.
                            loginIm(Integer.parseInt(SdkAppId),AccountType,Identifier,UserSig,callback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Signs in with the credentials issued by the gateway. The app id is set on the user as a
     * string and passed to login as an int. Only onSuccess calls callback.onReady; an error is
     * just logged.
     */
    private static void loginIm(int sdkAppId, String AccountType, String Identifier, String Sig, final ReadyCallback callback)
    {

        TIMUser user = new TIMUser();
        // 帐号类型
        user.setAccountType(AccountType);
        // SDKAppId
        user.setAppIdAt3rd(sdkAppId+"");
        // 用户标识
        user.setIdentifier(Identifier);
        //发起登录请求
        TIMManager.getInstance().login(sdkAppId, user, Sig,new TIMCallBack() {
                    @Override
                    public void onError(int error, String desc) {
                        AppUtils.log("TIMGroupManager","=====登录===="+"失败========" +error+"描述");

                    }

                    @Override
                    public void onSuccess() {
                        AppUtils.log("TIMGroupManager","========登录=成功========");
                        callback.onReady();
                    }
                });
    }

    /**
     * Handles the gallery pick started by the image button. The request code must match and both
     * data and its Uri must be non-null before ImagePicker resolves the path and it is sent as an
     * image message. resultCode is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri fileUri = null;
        if (requestCode == PlayVedioActivity.initialPage) {

            if (data != null) {
                fileUri = data.getData();
            }
            if (fileUri != null) {
                String imageUrl = ImagePicker.getImagePath(getActivity(), pickIntent, data);
                sendMessage(imageUrl, IMAGE_TYPE);
            }
        }
        // super is called after the handling here, so the base Fragment still receives every
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
