/*
 * Shows one type of the doctor's users in a pull-to-refresh list whose rows are loaded by
 * UserListAdapter. The fragment hands the adapter its list, its handler and a search keyword.
 * Every reload, page load and redraw then runs as a message on that handler. Messages 6 through 12
 * report a count to the host activity through OnGetNumber and switch between the list and the
 * empty-state panel. onResume triggers a full reload, and onSaveInstanceState keeps the user type
 * and the User session fields so a recreated fragment can restore them.
 */
package com.landavia.westerndoctorservice.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.adapter.UserListAdapter;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.MyUser;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import java.util.LinkedList;
import java.util.List;

/**
 * 加载医生用户 （会员或其他）
 *
 */
public class DoctorUsersFragment extends Fragment implements
        onBackListener, View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
    /**
     * Host activities must implement this; the fragment reports through it the number of users
     * shown and a type code.
     */
    public interface OnGetNumber {
        public void getNumber(String number, int tap);
    }

    private OnGetNumber mListener;// 获取Activity
    public PullToRefreshListView listview;
    public RelativeLayout error_message_main;// 提示界面
    public TextView gmessage2;// 网络错误的详细信息
    private ImageView gimg;

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            // Fails at attach time with a clearer message if the host does not implement the
            // interface, since the handler calls mListener without a null check.
            mListener = (OnGetNumber ) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnGetNumber");
        }

	}

    private UserListAdapter uAdapter;// 用户适配器
    /**
     * Default 4 is kept when no arguments are given; it is also the tap value reported when
     * message 7 arrives.
     */
    private int userType = 4;// 用户类型
    /**
     * Public so other code holding the handler can ask for a redraw; its value is kept apart from
     * UPDATA (0) and UPDATEMORE (1).
     */
    public static final int NOTIFYDATASETCHANGED = 0x02;// 刷新
    private String cid = "";// 查找关键字

    /**
     * 重写返回监听
     */
    @Override
    public void onToolbarBackClick() {
        LandaviaApplication.getInstance().finishActivity(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a fresh start the type and keyword come from the fragment arguments. On recreation
        // the type and the User session id and token come back from the bundle written in
        // onSaveInstanceState, while cid keeps its "" default.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                userType = args.getInt("userType");
                cid = args.getString("cid");
            }
        } else {
            userType = savedInstanceState.getInt("userType");
            User.getInstance().setId(savedInstanceState.getString("userID"));
            User.getInstance().setToken(savedInstanceState.getString("token"));
        }
        View view = inflater.inflate(R.layout.product_fragment, container, false);
        listview = (PullToRefreshListView) view.findViewById(R.id.list);
        error_message_main = (RelativeLayout) view.findViewById(R.id.error_message_main);
        gmessage2 = (TextView) view.findViewById(R.id.gmessage2);
        gimg = (ImageView) view.findViewById(R.id.gimg);
        // uList already exists here because field initializers run before onCreateView, even
        // though it is declared further down.
        uAdapter = new UserListAdapter(userType, uList, getActivity(), handler, cid, getActivity());
        // The keyword is consumed once by the adapter and then cleared on the fragment side.
        cid = "";
        listview.setAdapter(uAdapter);
        listview.setOnItemClickListener(this);
        listview.setOnRefreshListener(this);
        listview.setOnLastItemVisibleListener(this);
        return view;
    }

    /**
     * Loads the list each time the fragment becomes visible, the first time included.
     */
    @Override
    public void onResume() {
        super.onResume();
        // listview is set in onCreateView, which runs before onResume, so it is already assigned
        // when the reload starts.
        onRefresh(listview);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("userType", userType);
        outState.putString("userID", User.getInstance().getId());
        outState.putString("token", User.getInstance().getToken());
    }

    /**
     * Passed to the adapter through its constructor; onItemClick reads rows from it by position.
     */
    private List<MyUser> uList = new LinkedList<>();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent in = new Intent(getActivity(), UserInfoActivity.class);
        in.putExtra("cid", uList.get(position).getId());
        // The type is sent as a String, and only types 1 and 2 carry an expiry time.
        in.putExtra("userType", userType + "");
        if (userType == 1 || userType == 2) {
            in.putExtra("expireTime", uList.get(position).getExpire_time());
        }
        LandaviaApplication.getInstance().startActivity(getActivity(), in);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> ufreshView) {
        // Old rows are dropped before the reload so stale users are not mixed with new ones.
        uAdapter.uList.clear();
        // The refresh indicator is closed after a fixed 500 ms, not when the load finishes.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                listview.noticeRefreshComplete();
            }
        }, 500);
        handler.sendEmptyMessage(UPDATA);
    }

    /**
     * 滚动到列表底部
     */
    @Override
    public void onLastItemVisible() {
        handler.sendEmptyMessage(UPDATEMORE);
    }

    /**
     * Created without a Looper, so it runs on the thread that builds the fragment; the adapter
     * receives it and can post messages here.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATA:
                    uAdapter.update();
                    break;
                case UPDATEMORE:
                    uAdapter.updateMore();
                    break;
                case NOTIFYDATASETCHANGED:
                    uAdapter.notifyDataSetChanged();
                    break;
                // A non-empty result: reports the adapter's row count with the current type and
                // shows the list.
                case 6:
                    mListener.getNumber(uAdapter.getCount() + "", userType);
                    error_message_main.setVisibility(View.GONE);
                    listview.setVisibility(View.VISIBLE);
                    break;
                // Cases 7 to 12 each report "0" with a fixed tap value, show the empty panel and
                // its image, and set a type-specific empty message; the list view's visibility is
                // left as it is.
                case 7:
                    mListener.getNumber("0", 4);
                    error_message_main.setVisibility(View.VISIBLE);
                    gmessage2.setText("没有会员用户");
                    gimg.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    mListener.getNumber("0", 3);
                    error_message_main.setVisibility(View.VISIBLE);
                    gmessage2.setText("没有目标用户");
                    gimg.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    mListener.getNumber("0", 2);
                    error_message_main.setVisibility(View.VISIBLE);
                    gimg.setVisibility(View.VISIBLE);
                    gmessage2.setText("没有设备用户");
                    break;
                case 10:
                    mListener.getNumber("0", 1);
                    error_message_main.setVisibility(View.VISIBLE);
                    gimg.setVisibility(View.VISIBLE);
                    gmessage2.setText("没有注册用户");
                    break;
                case 11:
                    mListener.getNumber("0", 5);
                    error_message_main.setVisibility(View.VISIBLE);
                    gimg.setVisibility(View.VISIBLE);
                    gmessage2.setText("没有预约用户");
                    break;
                case 12:
                    mListener.getNumber("0", 6);
                    error_message_main.setVisibility(View.VISIBLE);
                    gimg.setVisibility(View.VISIBLE);
                    gmessage2.setText("没有目标用户");
                    break;
                default:
                    break;
            }
        }

        ;
    };
    private static final int UPDATA = 0;// // 下拉刷新
    private static final int UPDATEMORE = 1;// // 上拉刷新

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the view is gone; the adapter's data is cleared before NetworkHttp.cancelAll
        // is called.
        uAdapter.clear();
        NetworkHttp.cancelAll();
    }

}
