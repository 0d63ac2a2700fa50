/*
 * Runs the login screen: account and password, a captcha step, web pages for register and
 * forgot-password, and QQ or Weibo sign-on. Account and captcha requests go out as KXDataTasks in
 * KBLoginData's category, and this fragment observes them. requestSuccessForTask uses the reply's
 * ret code to choose between showing the captcha pane, asking again, returning to the input pane
 * or reading a token. The account, web-link and SSO paths each set the token in KBGlobalVars, save
 * the ACCESS_TOKEN cache and call onLoginSucceed. That pops to root, drops cached KBUserData and
 * notifies the listener.
 */
package com.alvoria.kaixinbaby.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.activity.KBApplication;
import com.alvoria.kaixinbaby.bizman.LoginMan;
import com.alvoria.kaixinbaby.common.DataIdType;
import com.alvoria.kaixinbaby.common.KBConsts;
import com.alvoria.kaixinbaby.common.KBEnvironment;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.datamodel.KBLoginData;
import com.alvoria.kaixinbaby.datamodel.KBSSOLoginData;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataTask;
import com.alvoria.sdk.net.KXRequestManager;
import com.alvoria.sdk.net.KXTokenInfo;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.IUiListener;
import com.weibo.sdk.android.WeiboAuthListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KBLoginFragment extends IKFragment implements KBWebViewFragment.IWebView
{
    // normal container
    private RelativeLayout inputContainer;
    private EditText userNameEditText;
    private EditText passwordEditText;
    /**
     * Holds the latest reply per data id in the login category; requestSuccessForTask and the SSO
     * and web paths read and rewrite its ACCESS_TOKEN entry.
     */
    private KBLoginData loginData;

    // captcha container
    private RelativeLayout captchaContainer;
    private ImageView captchaImageView;
    private Button captchaRefreshButton;
    private EditText captchaEditText;
    private Button captchaCheckButton;

    /**
     * Must be set before any login completes, because onLoginSucceed calls it without a null
     * check.
     */
    private KBApplication.ILogin mLoginListener;
    @Override
    protected int getLayoutId()
    {
        return R.layout.login_kx_fragment;
    }
    public void setLoginListener(KBApplication.ILogin loginListenr)
    {
        mLoginListener = loginListenr;
    }

	@Override
	protected void initialize(ViewGroup view) {
        setTitle(getString(R.string.app_name));
        loginData = (KBLoginData) KXDataManager.getInstance().getDataForCategory("KBLoginData");
        // Registering here is what routes replies in loginData's category to requestSuccessForTask
        // and requestFailedForTask.
        KXRequestManager.getInstance().registerRequestObserver(this, loginData.getDataCategory());

        inputContainer = (RelativeLayout) view.findViewById(R.id.login_container_normal);
        captchaContainer = (RelativeLayout) view.findViewById(R.id.login_container_captcha);

        userNameEditText = (EditText) view.findViewById(R.id.login_username);
        // Prefills the username saved by the last successful account login, or empty if there is
        // none.
        userNameEditText.setText(KBPreference.getPreferences().getString(KBPreference.KEY_USER_LAST_KX_USERNAME, ""));

        passwordEditText = (EditText) view.findViewById(R.id.login_password);

        // A touch anywhere on the root view dismisses the keyboard; returning true consumes the
        // event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboardForCurrentFocus();
                return true;
            }
        });

        Button loginKxButton = (Button) view.findViewById(R.id.login_kx);
        loginKxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLoginKx();
            }
        });

        Button registerButton = (Button) view.findViewById(R.id.login_register);
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doRegister();
            }
        });

        Button forgetButton = (Button) view.findViewById(R.id.login_forget);
        forgetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doForget();
            }
        });

        // captcha container

        captchaImageView = (ImageView)view.findViewById(R.id.login_captcha_image);
        captchaImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the image and the refresh button call showCaptcha, which makes a new rcode
                // each time, so text typed for an earlier image no longer matches.
                showCaptcha();
            }
        });
        captchaEditText = (EditText)view.findViewById(R.id.login_captcha_pin);
        captchaRefreshButton = (Button)view.findViewById(R.id.login_captcha_refresh);
        captchaRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCaptcha();
            }
        });

        captchaCheckButton = (Button)view.findViewById(R.id.login_captcha_check);
        captchaCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCaptcha();
            }
        });

        Button loginQqButton = (Button)view.findViewById(R.id.login_qq);
        loginQqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doQQ();
            }
        });

        Button loginWeiboButton = (Button)view.findViewById(R.id.login_weibo);
        loginWeiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSina();
            }
        });
	}


    /**
     * Kept in fields because submitCaptcha sends userName as the account and the success path
     * saves it; rcode ties a captcha submission to the image last loaded.
     */
    private String userName;
    private String rcode;
    private void doLoginKx()
    {
        // check input before send the request
        userName = userNameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // The username is checked before the password, so only one toast shows per tap.
        if(userName == null || userName.length() == 0)
        {
            showToast(getContext().getString(R.string.login_input_check_username));
        }
        else if(password == null || password.length() == 0)
        {
            showToast(getContext().getString(R.string.login_input_check_password));
        }
        else
        {
            hideKeyboardForCurrentFocus();

            // Uses the ACCESS_TOKEN data id, so the reply is stored under that id and is the entry
            // later saved as the token cache.
            KXDataTask task = KXDataTask.createTask(loginData.getDataCategory(), 0,
                    DataIdType.ACCESS_TOKEN.getValue());
            task.args.put("x_auth_mode", "client_auth");
            task.args.put("o_auth_username", userName);
            task.args.put("o_auth_password", password);
            KXRequestManager.getInstance().addTask(task);
        }
    }

    @Override
    public void requestSuccessForTask(KXDataTask task)
    {
        // Replies can arrive after the fragment detaches; the views and toasts below need the
        // activity.
        if (getContext() == null)
        {
            return;
        }

        KXJson json = loginData.getKXJsonObjectForDataId(task.dataId);
        int ret = json.getJsonForKey("result").getIntForKey("ret");
        // Branch order matters: the captcha codes are tested first, then a successful captcha
        // check, and anything else is read as a token reply. Example: ACCESS_CHECKCAPTCHA with ret
        // 0 only returns to the input pane, so the user must press login again.
        if(ret == KBConsts.DATA_REQUEST_RET_CODE_NEEDCAPTCHA)
        {
            // switch to captcha container
            inputContainer.setVisibility(View.INVISIBLE);
            captchaContainer.setVisibility(View.VISIBLE);
            // Clears any old captcha text before loading the new image.
            captchaEditText.getEditableText().clear();
            showCaptcha();
        }
        else if(ret == KBConsts.DATA_REQUEST_RET_CODE_CAPCHA_INVALID)
        {
            // input again
            showToast(getContext().getString(R.string.login_error_captcha));
            showKeyboardAtView(captchaEditText);
        }
        else if(task.dataId == DataIdType.ACCESS_CHECKCAPTCHA.getValue() && ret == 0)
        {
            // switch to normal container
            captchaContainer.setVisibility(View.INVISIBLE);
            inputContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            // logined
            KXTokenInfo tokenInfo = KXTokenInfo.createToken((HashMap<String,String>)json.json);
            if(!tokenInfo.isValid())
            {
                showToast(getContext().getString(R.string.login_error_password));
                showKeyboardAtView(passwordEditText);
            }
            else
            {
                // Saves the ACCESS_TOKEN reply that this request was stored under, before the
                // username is saved and the global token set.
                loginData.saveCacheForDataId(DataIdType.ACCESS_TOKEN.getValue());

                // Save the KX username
                KBPreference.getEditor().putString(KBPreference.KEY_USER_LAST_KX_USERNAME, userName).commit();

                KBGlobalVars.getInstance().setToken(tokenInfo);
                onLoginSucceed();
            }
        }
    }

    private void showCaptcha()
    {
        String prefixString = KXRequestManager.getInstance().getApiUrlPrefix();
        // Builds the rcode as "t_", a random number, "_", and the current second, for example
        // "t_42_1000".
        rcode = String.format("t_%d_%d", Utils.getRandom(), Utils.getCurrentTimeInSecond());
        String cVer = KBApplication.getAPIVersion();

        // The API prefix is joined directly to the path, so it must already end with a separator.
        String url = String.format("%slimit/captchaimg.json?rcode=%s&c_ver=%s", prefixString, rcode, cVer);

        ImageLoader.getInstance().displayImage(url, captchaImageView);
    }

    private void submitCaptcha()
    {
        String captcha = captchaEditText.getText().toString();
        // An empty captcha is refused with a toast and no request.
        if(captcha == null || captcha.length() == 0)
        {
            showToast(getContext().getString(R.string.login_captcha_need));
            return;
        }
        KXDataTask task = KXDataTask.createTask(loginData.getDataCategory(), 0,
                DataIdType.ACCESS_CHECKCAPTCHA.getValue());
        // rcode must be the one from the image on screen, and account is the username from the
        // last login attempt.
        task.args.put("rcode", rcode);
        task.args.put("captcha", captcha);
        task.args.put("account", userName);
        KXRequestManager.getInstance().addTask(task);
    }

    @Override
    public void requestFailedForTask(KXDataTask task, Throwable error)
    {
        if (getContext() == null)
        {
            return;
        }

        // Failures in other categories are ignored; within this category only the token and
        // captcha-check ids get messages.
        if(task.dataCategory.equals(loginData.getDataCategory()))
        {
            if(task.dataId == DataIdType.ACCESS_TOKEN.getValue())
            {
                showToast(getContext().getString(R.string.login_error_password));
                showKeyboardAtView(passwordEditText);
            }
            else if(task.dataId == DataIdType.ACCESS_CHECKCAPTCHA.getValue())
            {
                showToast(getContext().getString(R.string.login_error_captcha));
                showKeyboardAtView(captchaEditText);
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Makes the keyboard pan the window while this screen is attached; onDetach switches back
        // to resize mode.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        getContext().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        hideKeyboardForCurrentFocus();
    }

    private void doRegister()
    {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        // Register and forgot-password both open a web view with this fragment as delegate, so
        // shouldOverrideUrl can catch a token link.
        hashMap.put("url", KBEnvironment.URL_REGISTER);
        hashMap.put("delegate", this);
        pushFragmentToPushStack(KBWebViewFragment.class, hashMap,true);
    }

    private void doForget()
    {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("url", KBEnvironment.URL_FORGETPASSWORD);
        hashMap.put("delegate", this);
        pushFragmentToPushStack(KBWebViewFragment.class, hashMap,true);
    }

    @Override
    public boolean shouldOverrideUrl(KBWebViewFragment fragment, WebView view, String url)
    {
        String prefix = "kaixinbaby://";
        int index = url.indexOf(prefix);
        if(index != -1)
        {
            HashMap<String,String> paramMap = Utils.parseQuery(url.substring(index + prefix.length()));
            KXTokenInfo tokenInfo = KXTokenInfo.createToken(paramMap);
            if(tokenInfo.isValid())
            {
                KBGlobalVars.getInstance().setToken(tokenInfo);
                KXJson kxJson = loginData.getKXJsonObjectForDataId(DataIdType.ACCESS_TOKEN.getValue());
                // Replaces the cached ACCESS_TOKEN map's contents in place with the link's
                // parameters, so the saved cache matches the token now in use.
                HashMap<String, String> targetMap = (HashMap<String, String>) kxJson.json;
                targetMap.clear();
                targetMap.putAll(paramMap);
                loginData.saveCacheForDataId(DataIdType.ACCESS_TOKEN.getValue());
                // Closes the web view first; onLoginSucceed then pops the rest of the stack.
                fragment.getContext().popTopFragment();

                onLoginSucceed();
                return true;
            }
            else
            {
                getContext().showToast(getContext().getString(R.string.common_error_network));
            }
        }

        // false lets the web view handle the URL itself, including a kaixinbaby link whose token
        // was invalid after its toast.
        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        // Back from the login screen closes the whole activity rather than returning to an earlier
        // fragment.
        getActivity().finish();
        return false;
    }


    private void onLoginSucceed()
    {
        // Pops to root, then drops cached user data so it is fetched again for the new account,
        // then notifies the listener.
        popToRoot();
        KXDataManager.getInstance().removeDataForCategory("KBUserData");
        mLoginListener.onLoginSucceed();
    }

    private void doQQ()
    {
        // The QQ reply's openid, access_token and expires_in are sent to the server; if any key is
        // missing, the JSONException is caught and nothing is shown.
        IUiListener listener = new LoginMan.BaseUiListener(){
            @Override
            protected void onSucc(JSONObject response) {
                try {
                    KBSSOLoginData.loginQQ(response.getString("openid"), response.getString("access_token"), response.getString("expires_in"), new AfterRequestHandler() {

                        @Override
                        public void afterRequest(Boolean succeed, KXJson retRawData) {
                            // Goes on whenever a reply exists, whatever succeed says; the token
                            // check in onSsoLoginSucceed decides the outcome.
                            if(retRawData != null) {
                                onSsoLoginSucceed(retRawData.getJsonForKey("data"));
                            }
                        }
                    });
                } catch (JSONException e) {

                }
            }
        };
        LoginMan.getInstance().loginQQ(listener);
    }

    private void doSina()
    {
        WeiboAuthListener listener = new LoginMan.SinaAuthListener()
        {
            @Override
            protected void onSucc(Bundle response)
            {
                // The Weibo path sends uid where the QQ path sends openid, with the same
                // three-value call shape.
                KBSSOLoginData.loginWeibo(response.getString("uid"), response.getString("access_token"), response.getString("expires_in"), new AfterRequestHandler() {

                    @Override
                    public void afterRequest(Boolean succeed, KXJson retRawData) {
                        if(retRawData != null) {
                            onSsoLoginSucceed(retRawData.getJsonForKey("data"));
                        }
                    }
                });

            }
        };
        LoginMan.getInstance().loginSina(listener);
    }


    private void onSsoLoginSucceed(KXJson data)
    {
        if (getContext() == null)
        {
            return;
        }

        // The token comes from the reply's "data" object; when it is valid, that object also
        // replaces the cached ACCESS_TOKEN map, so the cache and the global token agree.
        KXTokenInfo tokenInfo = KXTokenInfo.createToken((HashMap<String,String>)data.json);
        if(tokenInfo.isValid())
        {
            KBGlobalVars.getInstance().setToken(tokenInfo);

            KXJson kxJson = loginData.getKXJsonObjectForDataId(DataIdType.ACCESS_TOKEN.getValue());
            HashMap<String,String> targetMap = (HashMap<String, String>) kxJson.json;
            targetMap.clear();

            if(data != null && data.json != null)
            {
                targetMap.putAll((HashMap<String,String>)data.json);
            }
            loginData.saveCacheForDataId(DataIdType.ACCESS_TOKEN.getValue());

            // Shows a loading toast before onLoginSucceed pops the screen.
            showToast(getContext().getString(R.string.common_loading));
            onLoginSucceed();
        }
        else
        {
            showToast(getContext().getString(R.string.common_error_network));
        }
    }
}
