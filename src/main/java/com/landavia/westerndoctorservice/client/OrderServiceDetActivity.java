/*
 * Shows one service order received in the serializable "order" extra: the applicant name, the
 * order time converted by UtilsMethod.TimeStamp2Date, the phone number and the doctor name. When
 * the extra is missing, the views keep their layout text. The toolbar back button finishes the
 * activity.
 */
package com.landavia.westerndoctorservice.client;

import android.os.Bundle;
import android.widget.TextView;

import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.model.ServiceOrderModel;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

/**
 * 服务订单详情
 */
public class OrderServiceDetActivity extends SwipeBackActivity {
    private ToolBar bar;
    TextView user, time, phone, doctor;
    ServiceOrderModel.ServiceOrder order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_order_det);
        // The extra must be a ServiceOrderModel.ServiceOrder or the cast throws; OrderFragment
        // sends one from its service rows.
        order = (ServiceOrderModel.ServiceOrder) getIntent().getSerializableExtra("order");
        init();
    }

    private void init() {
        bar = (ToolBar) findViewById(R.id.toolbar);
        bar.setBackListener(new onBackListener() {
            @Override
            public void onToolbarBackClick() {
                finish();
            }
        });
        user = (TextView) findViewById(R.id.name);
        time = (TextView) findViewById(R.id.time);
        phone = (TextView) findViewById(R.id.phone);
        doctor = (TextView) findViewById(R.id.doctor);
        if (order != null) {
            user.setText(order.getUser_name());
            time.setText(UtilsMethod.TimeStamp2Date(order.getOrder_time()));
            phone.setText(order.getUser_phone());
            doctor.setText(order.getDoctor_name());
        }
    }
}
