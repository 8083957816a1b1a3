/*
 * Android login screen that checks a phone number and password, signs in against the backend and
 * then starts the rest of the app. A password login runs syncServerTime (only while no clock
 * offset is stored), then requestLogin, requestCookie and navigateAfterLogin, each started from
 * the previous request's success callback. WeChat login and LoginReceiver both enter at
 * loginWithToken, which skips the password request and goes straight to requestCookie. All steps
 * read and write the shared preferences object from FFApp, and the request callbacks share the
 * loadingDialog field.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.BabyManager;
import cn.dorreza.library.common.DialogUtils;
import cn.dorreza.library.common.LibraryManager;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.common.StatusBarTint;
import cn.dorreza.library.common.WeChatBindManager;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.selectcity.citylist.CityList;
import cn.dorreza.library.views.controls.PopDialog;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.stat.StatService;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	private EditText phoneEditText;
	private EditText passwordEditText;
	private Button forgetPasswordButton;
	private Button loginButton;
	private Button weChatLoginButton;
	private Button registerButton;
	private TextView versionText;
	private ImageButton backButton;
	/**
	 * Registered in onCreate and unregistered in finish; set back to null after unregistering so a
	 * second finish call does nothing.
	 */
	private LoginReceiver loginReceiver;
	private final String pageName = "Login";
	/**
	 * When true and a city is already stored, navigateAfterLogin only finishes this screen instead
	 * of opening MainActivity, so control returns to whichever screen started the login.
	 */
	private boolean needCallBack = false;
	
	private ImageView clearPhoneButton;
	@SuppressLint("ResourceAsColor") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent status flag only exists from API 19, and setTranslucentStatus is marked
		// @TargetApi(19), so the call is guarded here.
		if(Build.VERSION.SDK_INT>=19){
			setTranslucentStatus(true);
		}
		setContentView(R.layout.activity_login);
		// Read from the starting Intent; false when the extra is absent.
		needCallBack = getIntent().getBooleanExtra("is_need_call_back", false);
		StatusBarTint tintManager = new StatusBarTint(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setTintColor(Color.parseColor("#f2f2f2"));
		// initViews must run before bindListeners, because bindListeners dereferences the button
		// fields that initViews assigns.
		this.initViews();
		this.bindListeners();
		this.registerLoginReceiver();
	}
	 @TargetApi(19)
	private void setTranslucentStatus(boolean on) {
	        Window win = getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();
	        // Only this one bit is changed; all other window flags in winParams are kept.
	        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	        if (on) {
	            winParams.flags |= bits;
	        } else {
	            winParams.flags &= ~bits;
	        }
	        // Changing the LayoutParams object does nothing on screen until it is written back to
	        // the window.
	        win.setAttributes(winParams);
	    }
	
	
	
	
    public void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, pageName);
        // The saved account and password are written by requestCookie after a successful login, so
        // each resume refills the form with the last used credentials.
        String user=FFApp.getInstance().getDqcPrefs().getAccount();
        String pw= FFApp.getInstance().getDqcPrefs().getPassword();
        this.phoneEditText.setText(user);
        // Puts the cursor after the last character of the restored number.
        this.phoneEditText.setSelection(user.length());
        this.passwordEditText.setText(pw);
    }
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, pageName);
    }
    public void finish() {
    	super.finish();
		this.unregisterLoginReceiver();
	}
	private void initViews() {
		this.forgetPasswordButton = (Button) this.findViewById(R.id.home_top_right_btn);
		this.phoneEditText = (EditText) this.findViewById(R.id.et_phone);
		// The watcher fields are set by their initializers when the object is built, so they are
		// non-null by the time onCreate runs.
		this.phoneEditText.addTextChangedListener(phoneWatcher);
		this.phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear icon is shown only while the phone field has focus and holds text;
				// phoneWatcher applies the same rule, so focus changes and edits both keep it in
				// step.
				clearPhoneButton.setVisibility(v.hasFocus() && phoneEditText.getText().length()>0? View.VISIBLE:View.GONE);
			}
		});
		this.clearPhoneButton = (ImageView) this.findViewById(R.id.clear_msg_img);
		this.clearPhoneButton.setOnClickListener(this);
		
		
		this.passwordEditText = (EditText)this.findViewById(R.id.et_passwrod);
		this.passwordEditText.addTextChangedListener(passwordWatcher);
		this.loginButton = (Button) this.findViewById(R.id.login_btn);
		this.weChatLoginButton = (Button) this.findViewById(R.id.btn_we_chat_login);
		this.registerButton = (Button) this.findViewById(R.id.register_btn);
		this.versionText = (TextView) this.findViewById(R.id.app_version_txt);
		this.backButton = (ImageButton) this.findViewById(R.id.btn_back);
		
		// Shows the version name with a "v " prefix.
		String version = "v "+AppUtils.getVersionName(this);
		this.versionText.setText(version);
	}
	/**
	 * 输入框内容改变监听
	 */
	private TextWatcher phoneWatcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Runs after every edit, including the setText calls in onResume and the clear button.
			if(editable.length()>0 && phoneEditText.hasFocus())
				clearPhoneButton.setVisibility(View.VISIBLE);
			else clearPhoneButton.setVisibility(View.GONE);
		}
		
	};
	/**
	 * 输入框内容改变监听
	 */
	private TextWatcher passwordWatcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Only the look of the button changes; it stays clickable when empty, and empty input
			// is caught later by validateInput.
			loginButton.setBackgroundResource(editable.length()>0? R.drawable.bg_login : R.drawable.bg_login_default);
		}
		
	};
	private void bindListeners() {
		this.forgetPasswordButton.setOnClickListener(this);
		this.loginButton.setOnClickListener(this);
		this.weChatLoginButton.setOnClickListener(this);
		this.registerButton.setOnClickListener(this);
		this.backButton.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Every clickable view on this screen uses this activity as its listener, so the view id
		// chooses the action.
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.clear_msg_img:
			// Setting empty text fires phoneWatcher, which hides the clear icon again.
			this.phoneEditText.setText("");
			break;
		case R.id.login_btn:
			AppUtils.trackEvent(this, "Login-Login");
			this.attemptLogin();
			break;
		case R.id.register_btn:
			AppUtils.trackEvent(this, "Login-Register");
			Intent reg = new Intent(this, RegisterActivity.class);
			this.startActivity(reg);
			break;
		case R.id.home_top_right_btn:
			AppUtils.trackEvent(this, "Login-ForgetPassword");
			// Password reset reuses the registration screen, switched into reset mode by the
			// isReSet extra.
			Intent reset = new Intent(this, RegisterActivity.class);
			reset.putExtra("isReSet", true);
			this.startActivity(reset);
			break;
		case R.id.btn_we_chat_login:
			// Without the WeChat client installed the login cannot start, so only a toast is shown
			// and nothing else happens.
			if(!WeChatShareManager.getInstance().api.isWXAppInstalled()){
				AppUtils.showToast(this, "您还未安装微信客户端");
				break;	
			}
			
			WeChatShareManager.getInstance().loginWeChat();
			// The listener forwards the token and FancyId from the WeChat flow to loginWithToken,
			// which finishes the login without a password.
			WeChatBindManager.getInstance().setLoginListener(new WeChatBindManager.LoginListener() {
				
				@Override
				public void onLoginSuccess(String token, String fancyId) {
					loginWithToken(token, fancyId);
				}
			});
			break;
		default:
			break;
		}

	}
	private void attemptLogin(){

        String phoneNumber = this.phoneEditText.getText().toString().trim();
        String password = this.passwordEditText.getText().toString().trim();
        if (validateInput(phoneNumber, password)) {
        	// A stored time difference of 0 counts as "not synced yet", so the server clock is
        	// fetched first and requestLogin is started from its success callback.
        	if(FFApp.getInstance().getDqcPrefs().getTimeDifference()==0){
        		syncServerTime(LoginActivity.this,phoneNumber,password);
        	}else{
        		requestLogin(LoginActivity.this,phoneNumber,password);  		
        	}
        }
		
	}
	
	 /**
	  * Checks run in order and only the first failure is reported: an empty phone, then a number
	  * AppUtils.isMobileNumber rejects, then an empty password; true only when all three pass.
	  */
	 private boolean validateInput(String phoneNumber, String password) {
	        boolean valid = false;

	        if (phoneNumber.equals("")) {
	            Toast.makeText(LoginActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
	        }
	        else if (!AppUtils.isMobileNumber(phoneNumber)) {
	            Toast.makeText(LoginActivity.this, "请输入有效的手机号码", Toast.LENGTH_SHORT).show();
	        }
	        else if (password.equals("")) {
	            Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
	        } else {
	            valid = true;
	        }

	        return valid;
	    }
	
	
	private  void requestLogin(Context context,final String userIdentity,final String passWord) {
		  // Replaces any dialog still showing, so repeated taps leave only one dialog on screen.
		  showLoadingDialog();
        // The same timestamp goes into the parameters and is also passed to ApiClient alongside
        // them.
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("AppNo", "1001");
        params.put("Password", passWord);
        params.put("time", currentTime);
       
        params.put("UserIdentity",userIdentity);
        // Both forms are built from the same map, so the JSON body and the form pairs always carry
        // the same values.
        JsonObject jsonObject = RequestHelper.toSortedJson(params);
        List<NameValuePair> nameValuePairs  = RequestHelper.toNameValuePairs(params);

        ApiClient.postFormRawAlt(context,"User/Login",nameValuePairs,jsonObject,currentTime,new JsonResponseHandler() {

        	@Override
        	public void onSuccess(int statusCode, Header[] headers, String responseString) {
        		// The dialog is dismissed before parsing, so it closes on both the OK and the
        		// error branches.
        		loadingDialog.dismiss();
        		try {
        			JSONObject response = new JSONObject(responseString);
        			// A missing Code or Message throws JSONException, which is only printed below;
        			// the user sees no message in that case.
        			String responseCode = response.getString("Code");
        			String message = response.getString("Message");
        			if (responseCode.equals("OK")) {
        				JSONObject result = response.getJSONObject("Result");
        				if (result != null) {
        					String token = result.getString("Token");
        					String fancyId = result.getString("FancyId");
        					//以 FancyId 注册推送
        					XGPushManager.registerPush(getApplicationContext(),  
        					        fancyId);  
        					XGPushConfig.enableDebug(LoginActivity.this, true);
        					if (token != null) {
        						// The login token is stored both as the token and as the access
        						// token.
        						FFApp.getInstance().getDqcPrefs().setToken(token);
								FFApp.getInstance().getDqcPrefs().setAccessToken(token);
        					}
        					if (fancyId != null) {
        						FFApp.getInstance().getDqcPrefs().setFancyId(fancyId);
        					}

        				}
        				// Login is not complete yet: the saved credentials, the logged-in flag and
        				// navigation all wait for the cookie request to succeed.
        				requestCookie(userIdentity, passWord);
        			} else {
        				// Only this exact server message opens the reset-password dialog; any
        				// other error is logged and shown as a toast.
        				if(message.equals("用户已锁定，请重置密码")){
        					PopDialog dialogPop = new PopDialog(LoginActivity.this, "", "检测到您的账号由于安全问题已被锁定，请重置密码以保证账号安全性", "重置密码");
        		        	dialogPop.show();
        				}else{
        					AppUtils.logInfo("LoginActivity", message);
        		    		
        		    		AppUtils.showToast(LoginActivity.this, message);
        				}
        			}
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	}

        	@Override
        	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        		// A network or HTTP failure only closes the dialog and logs; no message is shown
        		// to the user.
        		loadingDialog.dismiss();
        		AppUtils.logInfo("LoginActivity", responseString);
        	}
        });
    }
	
	private  void requestCookie(final String userIdentity,final String passWord) {
		
       // Asks the backend to create a session cookie for the signed-in user; called after a
       // password login and, with empty strings, from loginWithToken.
       String currentTime = String.valueOf(AppUtils.getCurrentTime());
       HashMap<String, String> params = new HashMap<String, String>();
       params.put("time", currentTime);
       JsonObject jsonObject = RequestHelper.toSortedJson(params);
       List<NameValuePair> nameValuePairs  = RequestHelper.toNameValuePairs(params);

       ApiClient.postFormRawAlt(LoginActivity.this,"user/ck/gen",nameValuePairs,jsonObject,currentTime,new JsonResponseHandler() {

       	@Override
       	public void onSuccess(int statusCode, Header[] headers, String responseString) {
       		// The null check covers the token path, where loginWithToken never opens a loading
       		// dialog.
       		if (loadingDialog != null) {
       			loadingDialog.dismiss();
       		}
       		try {
       			JSONObject response = new JSONObject(responseString);
       			String responseCode = response.getString("Code");
       			String message = response.getString("Message");
       			if (responseCode.equals("OK")) {
       				 // Result is read as a string and parsed again as its own JSON object.
       				 JSONObject json = new JSONObject(response.getString("Result"));
                       
                   	String name = json.getString("Name");
           	        String value = json.getString("Value");
           	        String expires = json.getString("Expires");		
           	        // For Name "sid", Value "abc" and Expires "X", the stored cookie string
           	        // becomes "sid=abc;Expires=X".
           	        String cookie = name+"="+value;
           	        String domin = ";Expires="+expires;
           	        FFApp.getInstance().getDqcPrefs().setCookieDomain(json.getString("Domain"));
           	        FFApp.getInstance().getDqcPrefs().setCookie(cookie+domin);
           	        // On the token path these are empty strings, so the saved account and password
           	        // are overwritten with empty values.
           	        FFApp.getInstance().getDqcPrefs().setUserIdentity(userIdentity);
           	        FFApp.getInstance().getDqcPrefs().setPassword(passWord);
           	        FFApp.getInstance().getDqcPrefs().setAccount(userIdentity);
           	     //显示图书馆列表
        			LibraryManager.getInstance().loadLibraries(LoginActivity.this, false);
        			BabyManager.getInstance().loadBabies(LoginActivity.this,false);
        			// The logged-in flag is set before navigation, so screens opened next already
        			// see the user as logged in.
        			FFApp.getInstance().getDqcPrefs().setLoggedIn(true);
        			navigateAfterLogin();
       			} else {
       					AppUtils.logInfo("LoginActivity", message);
        		    		
        		    	AppUtils.showToast(LoginActivity.this, message);
       				
       			}
       		} catch (JSONException e) {
       			e.printStackTrace();
       		}
       	}

       	@Override
       	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
       		if (loadingDialog != null) {
       			loadingDialog.dismiss();
       		}
       		AppUtils.logInfo("LoginActivity", responseString);
       	}
       });

}
	private void loginWithToken(String token, String fancyId){
		// Stores the token and FancyId first, because requestCookie and the later WebView URL read
		// them back from the preferences.
		FFApp.getInstance().getDqcPrefs().setToken(token);
		FFApp.getInstance().getDqcPrefs().setAccessToken(token);
		FFApp.getInstance().getDqcPrefs().setFancyId(fancyId);
		LibraryManager.getInstance().loadLibraries(LoginActivity.this, false);
		BabyManager.getInstance().loadBabies(LoginActivity.this,false);	
		FFApp.getInstance().getDqcPrefs().setLoggedIn(true);
		// Empty credentials, since no phone number or password is known on this path.
		requestCookie("","");
	}
	/**
	 * Shared by showLoadingDialog and the request callbacks; stays null until the first password
	 * login starts.
	 */
	private Dialog loadingDialog=null;
	private void showLoadingDialog(){
		if(loadingDialog!=null){
			loadingDialog.dismiss();
			loadingDialog=null;
		}
		loadingDialog=DialogUtils.createLoadingDialog(LoginActivity.this,"正在验证登录信息");
		loadingDialog.show();
	}
	
	
	//同步服务器时间
		 private  void syncServerTime(Context context,final String mPhone,final String password) {
		    	// Asks the gateway for the server clock so that later requests can be adjusted for
		    	// the gap between the device and the server clock.
		    	String currentTime = String.valueOf(AppUtils.getCurrentTime());
		        HashMap<String, String> params = new HashMap<String, String>();
		      
		        params.put("time", currentTime);
		        JsonObject jsonObject = RequestHelper.toSortedJson(params);
		        List<NameValuePair> nameValuePairs  = RequestHelper.toNameValuePairs(params);
		        ApiClient.postFormToGateway(context,"AppConfig/CurrentTime",nameValuePairs,jsonObject,currentTime,new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {


						try {
							JSONObject response = new JSONObject(responseString);
							String responseCode = response.getString("Code");

							if (responseCode.equals("OK")) {
								long severCurrentTime = response.getLong("Result");
								// The stored offset is server minus local time: a server value of
								// 1000500 against a local value of 1000000 stores 500.
								long dValue = severCurrentTime-AppUtils.getLocalTime();
								FFApp.getInstance().getDqcPrefs().setTimeDifference(dValue);
								// The login request starts only after a successful sync; a reply
								// without Code OK stops here and shows nothing.
								requestLogin(LoginActivity.this,mPhone,password);
							}

						}catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		        		// Resetting to 0 makes the next login tap try the sync again.
		        		FFApp.getInstance().getDqcPrefs().setTimeDifference(0);
	        			Logger.log(responseString);
					}
				});
	    }

	/**
	 * 登录成功后
	 */
	
	private void navigateAfterLogin(){
		
		// The cookie and WebView step runs while the activity and its layout still exist, before
		// finish is called below.
		this.syncWebCookies();
		// With no stored city the user is sent to city selection, marked as the first visit,
		// whatever needCallBack says.
		if(FFApp.getInstance().getDqcPrefs().getCity().equals("")){
			Intent intent =new Intent(LoginActivity.this, CityList.class);
			intent.putExtra("first", true);
			this.startActivity(intent);
		}else if(!needCallBack){
			Intent intent=new Intent(LoginActivity.this, MainActivity.class);
			intent.putExtra("login_skip", true);
			this.startActivity(intent);			
		}
		// Closes this screen in every branch; finish also unregisters the login receiver.
		LoginActivity.this.finish();
	}
	
	
	private void syncWebCookies(){
		// The WebView comes from this activity's layout and is used to load the web login page.
		WebView mWebView = (WebView) this.findViewById(R.id.mWebView);
		
		String url = ApiClient.getLoginUrl();
		String fid = FFApp.getInstance().getDqcPrefs().getFancyId();
		String token = FFApp.getInstance().getDqcPrefs().getToken();
	    StringBuilder sbUrl = new StringBuilder();
	    sbUrl.append(url);
		try {
			 // Parameters are joined with "&", so the base login URL is expected to carry a query
			 // already; location and the app name are URL-encoded as UTF-8.
			 sbUrl.append("&fid=").append(fid)
				.append("&token=").append(token)
				.append("&location=").append(URLEncoder.encode(FFApp.getInstance().getDqcPrefs().getLocation(),"utf-8"))
				.append("&userVs=").append(FFApp.getInstance().getVersionName())
				.append("&developVs=").append(FFApp.getInstance().getVersionCode())
				.append("&pushToken=").append(XGPushConfig.getToken(this))
				.append("&os=").append("Android")
				.append("&osVs=").append(android.os.Build.VERSION.RELEASE)
				.append("&deviceType=").append(android.os.Build.MODEL)
				.append("&deviceUtdid=").append(XGPushConfig.getToken(this))
				.append("&fromApp=").append(URLEncoder.encode("示例应用","utf-8"));
		} catch (Exception e) {
			// On an encoding failure the builder keeps whatever was appended before the exception,
			// and that partial URL is still loaded.
			e.printStackTrace();
		}
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.getCookie(sbUrl.toString());
		// All WebView cookies are cleared before the page loads, so only the cookies set by this
		// login page remain afterwards.
		cookieManager.removeAllCookie();

		mWebView.loadUrl(sbUrl.toString());
		
        WebViewClient client=new WebViewClient(){
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links and redirects are loaded in the same WebView instead of being handed to
				// another app.
				view.loadUrl(url);
				return true;
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		};
		mWebView.setWebViewClient(client);

	}
	/**
	 * Lets another component finish a login by broadcasting a token and FancyId; both go straight
	 * to loginWithToken.
	 */
	class LoginReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			AppUtils.logInfo("LoginBroadcastReceiver", "onReceive");
			
			String token = intent.getStringExtra("token");
			String fancyId = intent.getStringExtra("fancyId");
			loginWithToken(token, fancyId);
		}
		
	}
	private void registerLoginReceiver() {
		this.loginReceiver = new LoginReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// Only broadcasts with this exact action string reach the receiver.
		intentFilter.addAction("cn.dorreza.library.views.LoginActivity");
		if (Build.VERSION.SDK_INT >= 33) {
			// From API 33 the receiver can be registered as not exported, so only broadcasts from
			// inside this app reach it.
			this.registerReceiver(this.loginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Before API 33 a receiver registered at run time is open to other apps, so only
			// senders that hold this app's signature permission may reach it.
			this.registerReceiver(this.loginReceiver, intentFilter, getPackageName() + ".permission.LOGIN", null);
		}
	}
	
	private void unregisterLoginReceiver() {
		// Safe to call more than once, because the field is cleared after the first unregister.
		if (this.loginReceiver != null) {
			this.unregisterReceiver(this.loginReceiver);
			this.loginReceiver = null;
		}
	}
}
