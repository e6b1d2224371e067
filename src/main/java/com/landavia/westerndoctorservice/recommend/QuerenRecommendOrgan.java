/*
 * Collects a recommended organization's details on a form and submits them through LandaviaApi.
 * Each text row opens UpdateInfomationAcitivity with a title and its current text, under its own
 * request code. onActivityResult then writes the returned "value" extra back into the matching
 * TextView. The photo and license rows share one Icon picker, and flag decides whether
 * updateBitmap stores the picked path as AvatarData or OrganData. The confirm button checks the
 * fields in order, shows dialog 15 and calls the API with Nework_User_Info; onError, onDao and
 * onComplete then react to that id, closing the dialog and finishing the page on completion.
 */
package com.landavia.westerndoctorservice.recommend;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.client.Icon;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.RecommendOrgan;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐机构
 */
public class QuerenRecommendOrgan extends SwipeBackActivity implements onBackListener,
        DatePickerDialog.OnDateSetListener, Icon.onLoadLocalImageListener, NetworkListener, View.OnClickListener {
    /**
     * Request id passed to LandaviaApi on submit; onError, onDao and onComplete match on it to
     * react only to the submit call.
     */
    private final int Nework_User_Info = 1;
    private final int Nework_Logout = 3;

    /**
     * The STEP values except STEP0 are request codes passed to startActivityForResult, and
     * onActivityResult's switch maps each one back to the TextView it fills. STEP0 is sent only as
     * the "STEP0" extra, which the editor reads as its multi-line switch.
     */
    private final static int STEP0 = 0;
    private final static int STEP2 = 2222;
    private final static int STEP3 = 3333;
    private final static int STEP4 = 4;
    private final static int STEP5 = 5;
    private final static int STEP6 = 6;
    private final static int STEP7 = 7;
    private final static int STEP8 = 8;
    private final static int STEP10 = 10;
    private final static int STEP11 = 11;
    private final static int STEP12 = 12;

    /**
     * These views hold the form's current values; submit reads its values from the text shown here
     * rather than from separate fields.
     */
    private TextView name;
    private ImageView avatarData;
    private TextView address;
    private TextView phone;
    private TextView contacts;
    private TextView contactsPhone;
    private TextView contactsCity;
    private TextView level;
    private TextView organData;
    private TextView doctorNum;
    private TextView intro;
    private TextView serviceTerms;
    private Icon myIcon;

    /**
     * Local image paths set by updateBitmap; submit refuses to run while AvatarData is null or
     * empty and passes both paths to the API.
     */
    public String AvatarData;
    public String OrganData;

    public RecommendOrgan RecommendOrgan;
    public String Uid;
    /**
     * Must be set right before openLocalImage, because updateBitmap receives only the bitmap and
     * path, not which row asked; the last image row tapped decides where the result goes.
     */
    public int flag = 0;// 0选那个图片 1营业执照

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_organ);
        initView();
    }

    /**
     * Binds the views and registers this activity as click listener for every editable row plus
     * the confirm and back buttons, so all taps land in onClick.
     */
    private void initView() {
        name = (TextView) findViewById(R.id.Name_by_organ);
        avatarData = (ImageView) findViewById(R.id.AvatarData_by_organ);
        avatarData.setOnClickListener(this);
        address = (TextView) findViewById(R.id.address_by_organ);
        phone = (TextView) findViewById(R.id.phone_by_organ);
        contacts = (TextView) findViewById(R.id.contacts__by_organ);
        contactsPhone = (TextView) findViewById(R.id.contactsPhone__by_organ);
        contactsCity = (TextView) findViewById(R.id.contactsCity__by_organ);
        level = (TextView) findViewById(R.id.level_by_organ);
        organData = (TextView) findViewById(R.id.organData_by_organ);
        doctorNum = (TextView) findViewById(R.id.doctorNum_by_organ);
        intro = (TextView) findViewById(R.id.intro_by_organ);
        // The Icon gets this activity as listener, so picked images return through updateBitmap;
        // its activity results reach it through onActivityResult calling myIcon.result.
        myIcon = new Icon(QuerenRecommendOrgan.this);
        myIcon.setListener(this);

        findViewById(R.id.Name_layout_by_organ).setOnClickListener(this);
        findViewById(R.id.address_layout_by_organ).setOnClickListener(this);
        findViewById(R.id.phone_layout_by_organ).setOnClickListener(this);
        findViewById(R.id.contacts_layout__by_organ).setOnClickListener(this);
        findViewById(R.id.contactsPhone_layout__by_organ).setOnClickListener(this);
        findViewById(R.id.contactsCity_layout_by_organ).setOnClickListener(this);
        findViewById(R.id.level_layout_by_organ).setOnClickListener(this);
        findViewById(R.id.organData_layout_by_organ).setOnClickListener(this);
        findViewById(R.id.doctorNum_layout_by_organ).setOnClickListener(this);
        findViewById(R.id.intro_layout_by_organ).setOnClickListener(this);
        findViewById(R.id.queren_doctors_by_organ).setOnClickListener(this);
        findViewById(R.id.back_by_organ).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One intent is built per click but only the text rows use it; each row puts its title and
        // current text as "value", so the editor opens prefilled, and the request code selects
        // which view receives the edited text.
        Intent intent = new Intent(QuerenRecommendOrgan.this, UpdateInfomationAcitivity.class);
        switch (v.getId()) {
            case R.id.back_by_goods:
                LandaviaApplication.getInstance().finishActivity(this);
                break;
            case R.id.back_by_organ:
                LandaviaApplication.getInstance().finishActivity(this);
                break;
            case R.id.Name_layout_by_organ:
                intent.putExtra("title", "机构名称");
                intent.putExtra("value", name.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP2);
                break;
            case R.id.address_layout_by_organ:
                intent.putExtra("title", "机构地址");
                intent.putExtra("value", address.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP3);
                break;
            case R.id.phone_layout_by_organ:
                intent.putExtra("title", "机构电话");
                intent.putExtra("value", phone.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP4);
                break;
            case R.id.contacts_layout__by_organ:
                intent.putExtra("title", "联系人");
                intent.putExtra("value", contacts.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP5);
                break;
            case R.id.contactsPhone_layout__by_organ:
                intent.putExtra("title", "联系人手机");
                intent.putExtra("value", contactsPhone.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP6);
                break;
            case R.id.contactsCity_layout_by_organ:
                intent.putExtra("title", "所在城市");
                intent.putExtra("value", contactsCity.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP7);
                break;
            case R.id.level_layout_by_organ:
                intent.putExtra("title", "机构级别");
                intent.putExtra("value", level.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP8);
                break;
            case R.id.organData_layout_by_organ:
                // Selecting 1 here routes the next picked image to the license row instead of the
                // photo.
                flag = 1;
                myIcon.openLocalImage();
                break;
            case R.id.doctorNum_layout_by_organ:
                intent.putExtra("title", "医生数量");
                intent.putExtra("value", doctorNum.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP10);
                break;
            case R.id.intro_layout_by_organ:
                intent.putExtra("title", "医院简介");
                intent.putExtra("value", intro.getText().toString());
                // Passing STEP0 (0) makes the editor multi-line for the introduction; the other
                // rows omit the extra, so the editor falls back to 1 and stays single-line.
                intent.putExtra("STEP0", STEP0);
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP11);
                break;

            case R.id.AvatarData_by_organ:
                flag = 0;
                myIcon.openLocalImage();
                break;
            case R.id.queren_doctors_by_organ:
                // Checks run in form order and return at the first failure with a toast, so one
                // tap shows at most one message and nothing is sent until every check passes.
                if (AvatarData == null || AvatarData.toString().equals("") || AvatarData.length() <= 0) {
                    showMsg("请选择机构照片");
                    return;
                }
                if (name.getText().toString().equals("")) {
                    showMsg("机构名称不能为空");
                    return;
                }
                if (address.getText().toString().equals("")) {
                    showMsg("机构地址不能为空");
                    return;
                }
                if (phone.getText().toString().equals("")) {
                    showMsg("机构电话不能为空");
                    return;
                }
                if (contacts.getText().toString().equals("")) {
                    showMsg("联系人不能为空");
                    return;
                }
                if (contactsPhone.getText().toString().equals("")) {
                    showMsg("联系电话不能为空");
                    return;
                }
                if (contactsCity.getText().toString().equals("")) {
                    showMsg("所在城市不能为空");
                    return;
                }
                if (level.getText().toString().equals("")) {
                    showMsg("机构级别不能为空");
                    return;
                }
                // This row shows a status text rather than a path; updateBitmap replaces it once a
                // license image is picked, and until then the "未上传" text or a blank label blocks
                // submission.
                if (organData.getText().toString().equals("未上传") || organData.getText().toString().equals("")) {
                    showMsg("请上传许可证图片");
                    return;
                }
                if (doctorNum.getText().toString().equals("")) {
                    showMsg("医生数量不能为空");
                    return;
                }
                if (intro.getText().toString().equals("")) {
                    showMsg("医院简介不能为空");
                    return;
                }
                boolean b = false;
                // Format checks come after the emptiness checks, so isMobile and isNumeric only
                // see non-empty text; both the organization phone and the contact phone must pass
                // isMobile, and the doctor count must pass isNumeric.
                if (phone.getText().toString() != null) {
                    b = LandaviaApplication.getInstance().isMobile(phone.getText().toString());
                    if (b == false) {
                        showMsg("请输入正确的机构电话");
                        return;
                    }
                }
                if (contactsPhone.getText().toString() != null) {
                    b = LandaviaApplication.getInstance().isMobile(contactsPhone.getText().toString());
                    if (b == false) {
                        showMsg("请输入正确的联系人号码");
                        return;
                    }
                }
                if (doctorNum.getText().toString() != null) {
                    b = LandaviaApplication.getInstance().isNumeric(doctorNum.getText().toString());
                    if (b == false) {
                        showMsg("医生数量只能是整数");
                        return;
                    }
                }
                // Dialog id 15 stays up while the request runs; onError and onComplete remove the
                // same id for the submit request.
                showDialog(15);
                // The two image paths go first, then the text fields in form order; this activity
                // is the listener, so the outcome arrives in onError, onDao and onComplete tagged
                // with Nework_User_Info.
                LandaviaApi.getNewRecommendOrgan(AvatarData, OrganData, name.getText().toString(), address
                        .getText().toString(), phone.getText().toString(), contacts.getText().toString(),
                        contactsPhone.getText().toString(), contactsCity.getText().toString(), level.getText()
                                .toString(), doctorNum.getText().toString(), intro.getText().toString(),
                        Nework_User_Info, this);

                break;

            default:
                break;
        }
    }

    @Override
    public void onToolbarBackClick() {
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    }

    @Override
    public void onError(int id, int errorCode, String error) {
        // Only the submit request closes the dialog, but the toast with the error text is shown
        // for any id.
        switch (id) {
            case Nework_User_Info:
                removeDialog(15);
        }
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDao(int id, JSONObject data) {
        // Copies the returned "id" into Uid; if the key is missing, the JSONException is only
        // printed and Uid keeps its previous value.
        switch (id) {
            case Nework_User_Info:
                try {
                    Uid = data.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onComplete(int id) {
        // On a completed submit the dialog is closed, a success toast is shown and the activity is
        // finished, so the user returns to the previous page.
        switch (id) {
            case Nework_User_Info:
                removeDialog(15);
                showMsg("推荐成功");
                LandaviaApplication.getInstance().finishActivity(this);
                break;
        }

    }

    @Override
    public void updateBitmap(Bitmap headImage, String imgPath) {
        // With flag 0 the bitmap is shown in the photo view with rounded corners and its path
        // becomes AvatarData; any other flag value only changes the license label and stores the
        // path in OrganData.
        if (flag == 0) {
            avatarData.setImageBitmap(BitmapUtils.toRoundCorner(headImage, 1000));
            AvatarData = imgPath;
        } else {
            organData.setText("已选择");
            OrganData = imgPath;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 65280-65282 are the image picker's request codes, handled by Icon
        if (requestCode == 65280 || requestCode == 65281 || 65282 == requestCode) {
            myIcon.result(requestCode, data);
            return;

        }
        // Editor results apply only on RESULT_OK; the editor's back button and back key finish
        // without setting a result, so the field keeps its old text.
        if (resultCode == RESULT_OK) {
            // The editor always returns its text under the "value" key when it sets RESULT_OK.
            String value = data.getExtras().getString("value");
            switch (requestCode) {
                case STEP2:
                    name.setText(value);
                    break;
                case STEP3:
                    address.setText(value);
                    break;
                case STEP4:
                    phone.setText(value);
                    break;
                case STEP5:
                    contacts.setText(value);
                    break;
                case STEP6:
                    contactsPhone.setText(value);
                    break;
                case STEP7:
                    contactsCity.setText(value);
                    break;
                case STEP8:
                    level.setText(value);
                    break;
                case STEP10:
                    doctorNum.setText(value);
                    break;
                case STEP11:
                    intro.setText(value);
                    break;
                case STEP12:
                    serviceTerms.setText(value);
                    break;
                case 65280:
                case 65281:
                case 65282:
                    myIcon.result(requestCode, data);
                    break;

            }
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Shared toast helper with a long duration, used for every validation and success message.
     */
    private void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through the application's finishActivity, and the event is still passed
        // on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LandaviaApplication.getInstance().finishActivity(this);
        }
        return super.onKeyDown(keyCode, event);
    }

}
