/*
 * Displays an organisation's certification details received as intent extras: hospital, public or
 * private nature, grade and business area. Each extra is shown as given except nature, which is
 * mapped to a label. The activity is its own toolbar back listener and closes itself through
 * LandaviaApplication.
 */
package com.landavia.westerndoctorservice.client;

import android.os.Bundle;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

/**
 * 机构认证信息
 */
public class OrganizationDetailsActivity extends SwipeBackActivity implements onBackListener {
    private ToolBar bar;
    private TextView orgdet_hos, orgdet_nature, orgdet_grade, orgdet_area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_der);
        bar = (ToolBar) findViewById(R.id.myorgdeta_bar);
        bar.setBackListener(this);

        // 所在医院
        orgdet_hos = (TextView) findViewById(R.id.orgdet_hos);
        // A missing hos extra is null, which TextView shows as empty text; grade and area below
        // behave the same way.
        orgdet_hos.setText(getIntent().getStringExtra("hos"));

        // 所在医院性质
        orgdet_nature = (TextView) findViewById(R.id.orgdet_nature);
        String nature = getIntent().getStringExtra("nature");
        // The value is the organisation's isPrivate: "1" shows private and any other non-null
        // value public. A missing extra makes equals throw NullPointerException.
        try {
            if (nature.equals("1")) {
                orgdet_nature.setText("私立");
            } else {
                orgdet_nature.setText("公立");
            }
        } catch (Exception e) {
            // 未传入性质时不显示
        }
        // 医院等级
        orgdet_grade = (TextView) findViewById(R.id.orgdet_grade);
        orgdet_grade.setText(getIntent().getStringExtra("grade"));

        // 业务范围
        orgdet_area = (TextView) findViewById(R.id.orgdet_area);
        orgdet_area.setText(getIntent().getStringExtra("area"));
    }

    @Override
    public void onToolbarBackClick() {
        LandaviaApplication.getInstance().finishActivity(this);
    }

}
