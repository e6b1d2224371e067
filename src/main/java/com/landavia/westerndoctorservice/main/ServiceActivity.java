/*
 * Shows a service page in a WebView and lets a doctor apply to become a private doctor. On
 * creation it reads the user model held by the User singleton to set the checkbox and button, then
 * loads the page with dialog 15 shown until loading finishes. Confirming the apply dialog fetches
 * fresh user info; its completion sends the open request, whose completion updates the button and
 * starts a final refresh. Network results arrive in onDao, which stores them in isOpen, openMsg
 * and infoModel, and onComplete reads those fields for the same request type.
 */
package com.landavia.westerndoctorservice.main;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.model.UserInfoModel;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import org.json.JSONObject;

public class ServiceActivity extends SwipeBackActivity implements  NetworkListener,OnClickListener {
    /**
     * Used both as the confirmation dialog id and as the request type of the open request, so
     * onDao and onComplete match it by this value.
     */
    private final int OPEN_PRIVATE_DOC = 1;
    /**
     * Request type for the user-info fetch that, on completion, goes on to send the open request.
     */
    private final int NETWORK_USERINFO=2;
    /**
     * Request type for the user-info fetch after a successful open; its completion only stores the
     * model.
     */
    private final int NETWORK_USERINFO_REFRESH=3;
    public boolean isOpen = false;
    /**
     * The server's status message from a refused open request, shown as a toast in onComplete.
     */
    private String openMsg;
    private Button btn_sure;
    private WebView mWebView;
    private String Url;
    private CheckBox cb_sure;
    /**
     * Starts at 1 and becomes 2 after a successful open; onClick treats 2 like a pending review so
     * the request is not sent again.
     */
    private int isPrivate=1;
    /**
     * Parsed in onDao and copied into the User singleton in onComplete for both user-info request
     * types.
     */
    private UserInfoModel infoModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        ToolBar toolbar = (ToolBar) findViewById(R.id.mhead);
        toolbar.setBackListener(new onBackListener() {
            @Override
            public void onToolbarBackClick() {
                LandaviaApplication.getInstance().finishActivity(ServiceActivity.this);
            }
        });
        btn_sure = (Button) findViewById(R.id.btn_sure);
        btn_sure.setOnClickListener(this);
        cb_sure = (CheckBox) findViewById(R.id.cb_sure);
        cb_sure.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The checkbox gates the button: checking makes it clickable and green, unchecking
                // makes it unclickable and gray.
                if (isChecked) {
                    btn_sure.setClickable(true);
                    btn_sure.setFocusable(true);
                    btn_sure.setBackgroundResource(R.color.font_green);
                } else {
                    btn_sure.setClickable(false);
                    btn_sure.setFocusable(false);
                    btn_sure.setBackgroundResource(R.color.view);
                }
            }
        });
        // For type "3" the checkbox is locked checked and the button disabled. Only the text
        // differs: Is_private "0" means under review, "1" means already a private doctor, and any
        // other value means the review was refused.
        if ("3".equals(User.getInstance().getUserInfoModel().getType())) {
            if ("0".equals(User.getInstance().getUserInfoModel().getIs_private())) {
                cb_sure.setClickable(false);
                cb_sure.setChecked(true);
                btn_sure.setBackgroundResource(R.color.view);
                btn_sure.setClickable(false);
                btn_sure.setFocusable(false);
                btn_sure.setText("私人医生审核中");
            } else if ("1".equals(User.getInstance().getUserInfoModel().getIs_private())) {
                cb_sure.setClickable(false);
                cb_sure.setChecked(true);
                btn_sure.setBackgroundResource(R.color.view);
                btn_sure.setClickable(false);
                btn_sure.setFocusable(false);
                btn_sure.setText("您已经是私人医生");
            } else {
                cb_sure.setChecked(true);
                cb_sure.setClickable(false);
                btn_sure.setBackgroundResource(R.color.view);
                btn_sure.setClickable(false);
                btn_sure.setFocusable(false);
                btn_sure.setText("私人医生审核未通过");
            }
        } else if ("2".equals(User.getInstance().getUserInfoModel().getType())) {
            if ("1".equals(User.getInstance().getUserInfoModel().getIsEnable())) {
                cb_sure.setClickable(true);
                cb_sure.setChecked(false);
                btn_sure.setBackgroundResource(R.color.view);
                btn_sure.setClickable(true);
                btn_sure.setFocusable(true);
                btn_sure.setText("升级为私人医生");
            }
        }
        // An absent or empty "url" extra falls back to LandaviaApi.readservice.
        Url = getIntent().getStringExtra("url");
        mWebView = (WebView) findViewById(R.id.xlwebview);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        if (!TextUtils.isEmpty(Url)) {
            mWebView.loadUrl(Url);
        } else {
            mWebView.loadUrl(LandaviaApi.readservice);
        }

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
        mWebView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // Appends a " Rong/2.0" token to the WebView's default user agent.
        String USER_AGENT_STRING = mWebView.getSettings().getUserAgentString()
                + " Rong/2.0";
        mWebView.getSettings().setUserAgentString(USER_AGENT_STRING);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setPluginState(PluginState.ON); // 启用插件支持
        mWebView.getSettings().setLoadWithOverviewMode(true);
        if (savedInstanceState != null)
            mWebView.restoreState(savedInstanceState);
        // Dialog 15 is removed when the page finishes, and also by onError and onComplete.
        showDialog(15);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link inside this WebView and returns true so the system does not
                // hand it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                removeDialog(15);
                // Swipe-back is turned on only after the first page has finished loading.
                setSwipeBackEnable(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sure:
                // Either a pending review in the cached model or isPrivate == 2 blocks a new
                // request with a toast. Any other state opens the confirmation dialog.
                if ("0".equals(User.getInstance().getUserInfoModel().getIs_private()) || isPrivate == 2) {
                    Toast.makeText(getApplicationContext(), "私人医生审核中", Toast.LENGTH_SHORT).show();
                } else {
                    showDialog(OPEN_PRIVATE_DOC);
                }
                break;

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case OPEN_PRIVATE_DOC:
                // removeDialog discards the dialog, so each showDialog builds it anew here.
                dialog = new Dialog(this, R.style.dialog_no_title);
                dialog.setContentView(R.layout.true_or_false_dialog);
                dialog.getWindow().setGravity(Gravity.CENTER);
                ((TextView) (dialog.findViewById(R.id.dialog_context)))
                        .setGravity(Gravity.CENTER);
                ((TextView) (dialog.findViewById(R.id.dialog_context)))
                        .setText("是否开通私人医生");
                dialog.findViewById(R.id.confirm).setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming closes the dialog and fetches user info first, so the
                                // IsEnable check in onComplete uses the server's current value and
                                // not the cached one.
                                removeDialog(OPEN_PRIVATE_DOC);
                                showDialog(15);
                                LandaviaApi.getUserInfo(NETWORK_USERINFO,ServiceActivity.this);
                            }
                        });
                dialog.findViewById(R.id.cancel).setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                removeDialog(OPEN_PRIVATE_DOC);
                            }
                        });
                dialog.show();
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onError(int requestType, int errorCode, String message) {
        // Any failed request ends the flow here: the dialog goes away and the application's
        // handler deals with the code and message.
        removeDialog(15);
        LandaviaApplication.getInstance()
                .handlerError(this, errorCode, message);
    }

    @Override
    public void onDao(int requestType, JSONObject response) {
        switch (requestType) {
            case OPEN_PRIVATE_DOC:
                // A parsed result of "0" marks success. Anything else keeps the message from the
                // response's "status" object.
                String result = JsonToModel.openPrivateDoc(response);
                if ("0".equals(result)) {
                    isOpen = true;
                } else {
                    isOpen = false;
                    openMsg = response.optJSONObject("status").optString("msg");
                }
                break;
            case NETWORK_USERINFO:
                // Both user-info request types parse the response the same way and differ only in
                // what onComplete does next.
                infoModel =JsonToModel.getUserInfo(response);
                break;
            case NETWORK_USERINFO_REFRESH:
                infoModel =JsonToModel.getUserInfo(response);
                break;
        }
    }

    @Override
    public void onComplete(int requestType) {
        // Removed on every completion, including steps of the chain that do not show it again.
        removeDialog(15);

        switch (requestType) {
            case NETWORK_USERINFO:
                // The fresh model replaces the cached one before the check. IsEnable "0" stops
                // with a toast, and any other value sends the open request. For example, with type
                // "2" and IsEnable "1", a tap leads to the confirm dialog, then the
                // NETWORK_USERINFO fetch, then the request here, then onDao setting isOpen, then
                // the OPEN_PRIVATE_DOC completion below.
                User.getInstance().setUserInfoModel(infoModel);
                if ("0".equals(User.getInstance().getUserInfoModel().getIsEnable())) {
                    Toast.makeText(this,"医生资格证书审核中，不能申请私人医生", Toast.LENGTH_SHORT).show();
                } else {
                    LandaviaApi.OenPrivateDoc(OPEN_PRIVATE_DOC, this);
                }
                break;

            // This label handles completion of the open request; isOpen was set in onDao only
            // when the parsed result was "0". A refused request shows the server's reason and
            // leaves the button as it was.
            case OPEN_PRIVATE_DOC:
                // Reads IsEnable from the model just stored by the NETWORK_USERINFO completion. On
                // success isPrivate becomes 2 and a refresh starts before the button is locked
                // with the private-doctor text.
                if ("1".equals(User.getInstance().getUserInfoModel().getIsEnable())) {
                    if (isOpen) {
                        isPrivate = 2;
                        LandaviaApi.getUserInfo(NETWORK_USERINFO_REFRESH,this);
                    } else {
                        Toast.makeText(this, openMsg, Toast.LENGTH_SHORT).show();
                        // This break returns before the lock below, so a refused request leaves
                        // the controls as they were.
                        break;
                    }
                    cb_sure.setClickable(false);
                    cb_sure.setChecked(true);
                    btn_sure.setBackgroundResource(R.color.view);
                    btn_sure.setClickable(false);
                    btn_sure.setFocusable(false);
                    btn_sure.setText("您已经是私人医生");
                } else {
                    // A disabled account resets the controls to the upgrade offer with the
                    // checkbox unchecked.
                    cb_sure.setChecked(false);
                    btn_sure.setBackgroundResource(R.color.view);
                    btn_sure.setClickable(true);
                    btn_sure.setFocusable(true);
                    btn_sure.setText("升级为私人医生");
                }
                break;
            case NETWORK_USERINFO_REFRESH:
                // The refresh only replaces the cached model; the controls were already set by the
                // open completion.
                User.getInstance().setUserInfoModel(infoModel);
                break;
        }
    }

}
