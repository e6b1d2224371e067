/*
 * Collects fields for a new VIP user and submits them through LandaviaApi.getAddVIPUser. Account,
 * name, phone and device number are each edited in UserRegisterAddInfoActivity, launched for a
 * result with request code ADD_INFO. onActivityResult then writes the returned value into the
 * TextView that matches its "type". Sex and doctor are picked from a SelectDialog list; the shared
 * field type decides which list is built and which view the choice updates, and the doctor list is
 * fetched only on first use. Network replies arrive per request id as onDao then onComplete, or as
 * onError, and istrue carries the add result from onDao to onComplete.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.ChooseDoctor;
import com.landavia.westerndoctorservice.swipeView.ChoiceAdapter;
import com.landavia.westerndoctorservice.swipeView.ChoiceListView;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onChoiceSelectListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserVIPAddActivity extends SwipeBackActivity implements View.OnClickListener, NetworkListener {

    /**
     * Network request id for the doctor-list call, matched again in onDao and onComplete.
     */
    private static final int GETDOCTOR = 0x90;
    /**
     * Serves both as the request code for the entry screens and as the network id of the add call.
     * The two uses don't collide because one returns through onActivityResult and the other
     * through the NetworkListener callbacks.
     */
    private final int ADD_INFO = 0x1e;
    private TextView id_text;
    private TextView name_text;
    private TextView tel_text;
    private TextView sex_text;
    private TextView doctor_text;
    private TextView devicesn_text;
    /**
     * Null until the doctor list first loads; after that it is reused, so the list is fetched at
     * most once per activity instance.
     */
    private ArrayList<ChooseDoctor.Doctor> doctors;
    /**
     * Set in onDao from the add response and read in onComplete to choose the success or failure
     * path.
     */
    private boolean istrue = false;
    ChooseDoctor.Doctor chooseDoctor;
    ToolBar bar;
    private SelectDialog dialog = null;

    // 1: 选择性别, 2: 选择医生
    private int type = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_vip_open);
        init();
    }

    private void init() {
        id_text = (TextView) findViewById(R.id.id_text);
        name_text = (TextView) findViewById(R.id.name_text);
        tel_text = (TextView) findViewById(R.id.tel_text);
        sex_text = (TextView) findViewById(R.id.sex_text);
        doctor_text = (TextView) findViewById(R.id.doctor_text);
        devicesn_text = (TextView) findViewById(R.id.devicesn_text);

        findViewById(R.id.id_update).setOnClickListener(this);
        findViewById(R.id.name_update).setOnClickListener(this);
        findViewById(R.id.tel_update).setOnClickListener(this);
        findViewById(R.id.sex_update).setOnClickListener(this);
        findViewById(R.id.doctor_update).setOnClickListener(this);
        findViewById(R.id.devicesn_update).setOnClickListener(this);

        bar = (ToolBar) findViewById(R.id.toolbar);
        bar.setFunctionImage(R.drawable.sure);
        bar.setBackListener(new onBackListener() {
            @Override
            public void onToolbarBackClick() {
                LandaviaApplication.getInstance().finishActivity(UserVIPAddActivity.this);
            }
        });
        bar.setFunctionListener(new onFunctionListener() {
            @Override
            public void onToolbarFunctionClick() {

                // Submitting needs a non-blank name and account; phone and device number may be
                // empty.
                if (!"".equals(name_text.getText().toString().trim()) && !"".equals(id_text.getText().toString().trim())) {
                    showDialog(15);
                    String sex;
                    // Sex is sent as "1" for 男 (male), "2" for 女 (female), and "0" when neither
                    // label was chosen.
                    if ("男".equals(sex_text.getText().toString())) {
                        sex = String.valueOf(1);
                    } else if ("女".equals(sex_text.getText().toString())) {
                        sex = String.valueOf(2);
                    } else {
                        sex = String.valueOf(0);
                    }
                    LandaviaApi.getAddVIPUser(id_text.getText().toString(), name_text.getText().toString(), tel_text.getText().toString(), sex, devicesn_text.getText().toString(), UserVIPAddActivity.this, ADD_INFO);

                } else {
                    showMsg("请输入要修改的数据");
                }
            }
        });
    }

    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // Each entry row passes its own type code ("1" account, "2" name, "3" phone, "6" device),
        // a title, and the current text under a row-specific extra key.
        Intent i = new Intent();

        switch (v.getId()) {
            case R.id.id_update:
                i.setClass(this, UserRegisterAddInfoActivity.class);
                i.putExtra("type", "1");
                i.putExtra("title", "用户帐号录入");
                i.putExtra("id", id_text.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, i, ADD_INFO);
                break;
            case R.id.name_update:
                i.setClass(this, UserRegisterAddInfoActivity.class);
                i.putExtra("type", "2");
                i.putExtra("title", "用户姓名录入");
                i.putExtra("name", name_text.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, i, ADD_INFO);
                break;
            case R.id.tel_update:
                i.setClass(this, UserRegisterAddInfoActivity.class);
                i.putExtra("type", "3");
                i.putExtra("title", "联系电话录入");
                i.putExtra("tel", tel_text.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, i, ADD_INFO);
                break;
            case R.id.sex_update:
                // type must be set before SelectDialog is constructed, since its constructor reads
                // type to build the list.
                type = 1;
                dialog = new SelectDialog(this, true);
                dialog.showDialog();
                break;
            case R.id.doctor_update:
                type = 2;
                // The first tap fetches the doctors, and the dialog then opens in onComplete for
                // GETDOCTOR; later taps open it straight from the cached list.
                if (doctors == null) {
                    showDialog(15);
                    LandaviaApi.getDoctorList(this, GETDOCTOR);
                } else {
                    dialog = new SelectDialog(this, true);
                    dialog.showDialog();
                }

                break;
            case R.id.devicesn_update:
                i.setClass(this, UserRegisterAddInfoActivity.class);
                i.putExtra("type", "6");
                i.putExtra("title", "设备号录入");
                i.putExtra("device", devicesn_text.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, i, ADD_INFO);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results are ignored, so the fields keep their current text.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ADD_INFO:
                    String value = data.getStringExtra("value");
                    // This local hides the dialog-selector field type; it holds the string code
                    // that the entry screen returned.
                    String type = data.getStringExtra("type");
                    // An account entry also fills the contact phone, unless another number was
                    // entered there. A later phone entry overwrites it.
                    if (type.equals("1")) {
                        // Example: with both fields still empty, the first account entry "abc"
                        // fills the account and the phone; if the phone already read "123", only
                        // the account becomes "abc".
                        if (tel_text.getText().toString().equals(id_text.getText().toString()))
                            tel_text.setText(value);
                        id_text.setText(value);
                    } else if (type.equals("2")) {
                        name_text.setText(value);
                    } else if (type.equals("3")) {
                        tel_text.setText(value);
                    } else if (type.equals("6")) {
                        devicesn_text.setText(value);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onError(int id, int code, String message) {
        LandaviaApplication.getInstance().handlerError(this, code, message);
        // The dialog with id 15, shown when the request started, is removed here as well as in
        // onComplete.
        removeDialog(15);
    }

    @Override
    public void onDao(int id, JSONObject object) {
        switch (id) {
            case ADD_INFO:
                // addUser extracts a result code from the response, and only "0" counts as
                // success.
                String code = JsonToModel.addUser(object);
                if ("0".equals(code)) {
                    istrue = true;
                } else {
                    istrue = false;
                }
                break;
            case GETDOCTOR:
                // The whole response is parsed by Gson into ChooseDoctor, and its data list is
                // cached for the picker.
                ChooseDoctor cd = new Gson().fromJson(object.toString(), ChooseDoctor.class);
                doctors = cd.getData();
                break;
        }
    }

    @Override
    public void onComplete(int id) {
        switch (id) {
            case ADD_INFO:
                // On success, returns "UserTypeList" = "4" with RESULT_OK to the caller before
                // finishing; on failure, the screen stays open so the user can retry.
                if (istrue) {
                    showMsg("添加成功");
                    Intent intent = new Intent();
                    intent.putExtra("UserTypeList", "4");
                    setResult(RESULT_OK, intent);
                    LandaviaApplication.getInstance().finishActivity(UserVIPAddActivity.this);
                } else {
                    showMsg("添加失败,请检查网络");
                }
                break;
            case GETDOCTOR:
                // type is still 2 here, from the doctor-row tap that started the load, so the
                // dialog lists doctors.
                dialog = new SelectDialog(this, true);
                dialog.showDialog();
                break;
        }
        // Runs for every completed id, undoing showDialog(15) from either submit or the doctor
        // fetch.
        removeDialog(15);
    }


    /**
     * Acts as both the adapter and the selection listener of one ChoiceListView. The constructor
     * snapshots either the two sex labels or every doctor name, so a list position indexes
     * selectData and doctors in the same order.
     */
    private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {

        private List<String> selectData = new ArrayList();

        private ChoiceListView choiceListView;

        public SelectDialog(Context context, boolean isCam) {
            choiceListView = new ChoiceListView(context);
            choiceListView.setDisplayOKImageEnable(false);
            if (type == 1) {
                selectData.add("男");
                selectData.add("女");
            } else {
                for (ChooseDoctor.Doctor d : doctors) {
                    selectData.add(d.getName());
                }
            }
        }


        @Override
        public int getCount() {
            return selectData.size();
        }

        @Override
        public String getItem(int position) {
            return selectData.get(position);
        }

        /**
         * Closes the list first, then stores the choice: the label for sex, or, for doctor, the
         * Doctor at the same position and its name.
         */
        @Override
        public void onChangeSelection(int selection) {
            choiceListView.dismissDialog();
            if (type == 1) {
                sex_text.setText(getItem(selection));
            } else {
                chooseDoctor = doctors.get(selection);
                doctor_text.setText(chooseDoctor.getName());
            }

        }

        /**
         * Only the title differs between the two lists; type decides which title is shown.
         */
        public void showDialog() {

            if (type == 1) {
                choiceListView.showDialog("请选择性别", 0, this, this);
            } else {
                choiceListView.showDialog("请选择医生", 0, this, this);
            }
        }
    }
}
