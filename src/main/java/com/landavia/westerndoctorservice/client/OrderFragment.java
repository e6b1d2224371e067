/*
 * Shows a pull-to-refresh list of either service orders (orderType 1) or product orders (orderType
 * 2 or 3), loaded twenty at a time through LandaviaApi with the inner adapter as the network
 * callback. onResume and pull-to-refresh call reflesh to reload from offset 0, and reaching the
 * last row calls getMore. onDao appends the parsed rows to the adapter's data list, and onComplete
 * switches between the empty view and the list and then notifies it. The hosting OrderActivity
 * pushes a new status filter through change; the product requests, the receipt button and the
 * detail bundle all read that filter. Tapping a row opens a detail activity for that order, and
 * confirming receipt on an own product order in status 1 reloads the list.
 */
package com.landavia.westerndoctorservice.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.OrderProduct;
import com.landavia.westerndoctorservice.model.ServiceOrderModel;
import com.landavia.westerndoctorservice.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 订单列表的Fragment。
 * orderType 为 1 时显示服务订单，为 2 或 3 时显示商品订单。
 */
public class OrderFragment extends Fragment implements OrderActivity.ChangeState {

    /**
     * Request code used when a service row's open_vip button starts KaiTongVipActivity for a
     * result.
     */
    private static final int VIP = 135;
    PullToRefreshListView listView;
    OrderAdapter adapter;
    private View view;
    /**
     * Comes from the orderType argument or from saved state. 1 selects service orders and 2 or 3
     * select product orders, and the value also decides which row class onDao parses.
     */
    private int orderType = 1;
    /**
     * Order status filter, starting at 1 and replaced by change. It is sent with every
     * product-order request and put into the detail bundle as a string, and status 1 together with
     * isMyOrder shows the receipt button.
     */
    private int status = 1;
    /**
     * onCreateView overwrites this from the isMyOrder argument, which defaults to false there.
     * True selects getOrderProductList and hides the order-type label; false selects
     * getProductOrderFenxiaoList and shows the label.
     */
    boolean isMyOrder = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be an OrderActivity and throws ClassCastException
        // otherwise. Registering as its listener is how status changes reach change, and because
        // the activity holds a single listener field, the last fragment attached is the one that
        // receives them.
        OrderActivity order = (OrderActivity) activity;
        order.listener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh start takes orderType from the arguments. A restore takes it from the state
        // written in onSaveInstanceState and also puts the user id and token back into the User
        // singleton before any request is made.
        if (null == savedInstanceState) {
            Bundle bundle = getArguments();
            if (null != bundle) {
                orderType = bundle.getInt("orderType");
            }
        } else {
            orderType = savedInstanceState.getInt("orderType");
            User.getInstance().setId(savedInstanceState.getString("userID"));
            User.getInstance().setToken(savedInstanceState.getString("token"));
        }
        // Read from the arguments on both paths, so arguments must always be supplied, even when
        // the fragment is restored.
        isMyOrder = getArguments().getBoolean("isMyOrder", false);
        view = inflater.inflate(R.layout.product_fragment, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        // The layout id given here is not used for rows, because getView inflates its own layouts.
        adapter = new OrderAdapter(getActivity(), R.layout.order_item);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> mOnRefreshListener) {
                adapter.reflesh();
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                adapter.getMore();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Product orders get a bundle carrying the order plus type, isMyOrder and status
                // as strings, while service orders pass only the order. The row views also carry a
                // click listener set in getView, and for product orders that listener sends only
                // the order extra.
                if (orderType == 2 || orderType == 3) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), OrderDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("order", (OrderProduct) adapter.data.get(position));
                    bundle.putString("type", orderType + "");
                    bundle.putBoolean("isMyOrder", isMyOrder);
                    bundle.putString("status", status + "");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                if (orderType == 1) {
                    startActivity(new Intent(getActivity(), OrderServiceDetActivity.class)
                            .putExtra("order", (ServiceOrderModel.ServiceOrder) adapter.data.get(position)));
                }
            }

        });
        return view;
    }

    /**
     * Keeps what onCreateView reads back on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("orderType", orderType);
        outState.putString("userID", User.getInstance().getId());
        outState.putString("token", User.getInstance().getToken());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume. This also performs the first load after onCreateView and
        // refreshes the list on return from a detail or VIP screen.
        adapter.reflesh();
    }

    @Override
    public void change(int type) {
        // Only the product-order requests pass status, because service orders always request with
        // the fixed arguments 1 and 0. For orderType 1 a new status therefore only triggers a
        // reload.
        status = type;
        // clear empties ArrayAdapter's internal list, which getCount and getItem never read; the
        // data list itself is emptied by reflesh.
        adapter.clear();
        adapter.notifyDataSetChanged();
        listView.aotoRefresh();
    }

    /**
     * Backs the list with its own data list instead of ArrayAdapter's storage, and acts as the
     * NetworkListener for every list, paging and receipt request.
     */
    private class OrderAdapter extends ArrayAdapter<Object> implements NetworkListener {
        private static final int getProductOrderList = 1;
        /**
         * Callback id passed to makeSureOrder, so that onComplete can tell the receipt
         * confirmation apart from list loads.
         */
        protected static final int MAKEORDER = 8;
        /**
         * Holds OrderProduct or ServiceOrderModel.ServiceOrder items, only of the kind matching
         * orderType, in the order the server returned them.
         */
        ArrayList<Object> data = new ArrayList<Object>();
        /**
         * Number of pages requested so far. getMore compares data.size() with page * 20 to decide
         * whether the last page came back full.
         */
        int page = 1;
        /**
         * Keyed by the full path of a downloaded file and set to true once that file exists.
         */
        private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
        /**
         * Maps an image url to the file name of its download; setHisBitmap rebuilds the full path
         * from that name with getFileCachepath.
         */
        private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
        /**
         * Default user icon, whose bitmap is shown while a product image has not been downloaded.
         */
        Drawable drawable = getActivity().getResources().getDrawable(R.drawable.icon_user_def);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        /**
         * Single bitmap shared by all rows, holding the last decoded image; setHisBitmap clears it
         * before decoding the next one.
         */
        public Bitmap bmp = null;

        public OrderAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * onDao appends, so rows are emptied first to avoid duplicates. It always asks for offset
         * 0 and 20 rows, and paging starts again from the first page.
         */
        public void reflesh() {//刷新
            page = 1;
            if (data.size() > 0) {
                data.clear();
                notifyDataSetChanged();
            }
            if (orderType == 2 || orderType == 3) {
                if (isMyOrder) {
                    LandaviaApi.getOrderProductList(0, 20, status, this);
                } else {
                    LandaviaApi.getProductOrderFenxiaoList(0, 20, status, this);
                }
            }
            if (orderType == 1) {
                LandaviaApi.getServiceOrderList(0, 20, 1, 0, this);
            }
        }

        public void getMore() {
            if (orderType == 2 || orderType == 3) {
                // Asks for more only when every page so far came back full. With page 1 and 20
                // rows it requests offset 20 and sets page to 2; if that reply adds 7 rows, 27 <
                // 40 and later calls do nothing. Because page rises before the reply arrives,
                // calls made while waiting (20 < 40) send no duplicate request.
                if (data.size() >= page * 20) {
                    if (isMyOrder) {
                        LandaviaApi.getOrderProductList(data.size(), 20, status, this);
                    } else {
                        LandaviaApi.getProductOrderFenxiaoList(data.size(), 20, status, this);
                    }
                    page++;
                }
            }
            // The same full-page test for service orders, with the offset taken from the number of
            // rows already held.
            if (orderType == 1 && data.size() >= page * 20) {
                LandaviaApi.getServiceOrderList(data.size(), 20, 1, 0, this);
                page++;
            }
        }

        @Override
        public int getCount() {
            // Counts data rather than ArrayAdapter's list, so calling clear() alone does not
            // change what is shown.
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The row layout follows the item class. All rows in one fragment share a class,
            // because onDao only adds the kind matching orderType, so a recycled view always holds
            // the matching holder.
            Object object = getItem(position);
            if (object instanceof OrderProduct) {
                final OrderProduct product = (OrderProduct) object;
                ViewHolder1 viewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_order_item, null);
                    viewHolder = new ViewHolder1();
                    viewHolder.iv_good_icon = (ImageView) convertView.findViewById(R.id.iv_good_icon);
                    viewHolder.tv_good_name = (TextView) convertView.findViewById(R.id.tv_good_name);
                    viewHolder.product_content = (TextView) convertView.findViewById(R.id.product_content);
                    viewHolder.product_money = (TextView) convertView.findViewById(R.id.product_money);
                    viewHolder.product_count = (TextView) convertView.findViewById(R.id.product_count);
                    viewHolder.order_money = (TextView) convertView.findViewById(R.id.order_money);
                    viewHolder.order_receipt = (TextView) convertView.findViewById(R.id.order_receipt);
                    viewHolder.order_status = (TextView) convertView.findViewById(R.id.order_status);
                    viewHolder.order_type = (TextView) convertView.findViewById(R.id.order_type);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder1) convertView.getTag();
                }
                viewHolder.tv_good_name.setText(product.getProductname());
                viewHolder.product_content.setText(product.getDesp());
                viewHolder.product_money.setText(product.getPrice());
                viewHolder.product_count.setText(product.getAmount());
                // Statuses "1" and "2" have their own labels; any other value, including null, is
                // shown as received.
                if ("1".equals(product.getStatus())) {
                    viewHolder.order_status.setText("已下单");
                } else if ("2".equals(product.getStatus())) {
                    viewHolder.order_status.setText("已发货");
                } else {
                    viewHolder.order_status.setText("已收货");
                }
                if (isMyOrder) {
                    viewHolder.order_type.setVisibility(View.GONE);
                } else {
                    viewHolder.order_type.setVisibility(View.VISIBLE);
                    // Only mytype 7, 3 and 4 set a label; any other value keeps the text the
                    // recycled view already had.
                    if ("7".equals(product.getMytype())) {
                        viewHolder.order_type.setText("分销订单");
                    } else if ("3".equals(product.getMytype())) {
                        viewHolder.order_type.setText("医生订单");
                    } else if ("4".equals(product.getMytype())) {
                        viewHolder.order_type.setText("用户订单");
                    }
                }
                // total and expressfee must be numeric strings. parseFloat throws
                // NumberFormatException on other text and NullPointerException on null, and either
                // one stops this row from binding.
                float all = Float.parseFloat(product.getTotal());
                float fee = Float.parseFloat(product.getExpressfee());
                float sum = all + fee;
                // Shows the item count taken from amount; for example, amount "3" gives 共3件商品.
                viewHolder.order_money.setText("共" + product.getAmount() + "件商品");
                // Only status 1 on own orders shows the receipt button; every other row hides it.
                if (1 == status && isMyOrder) {
                    viewHolder.order_receipt.setVisibility(View.VISIBLE);
                    viewHolder.order_receipt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_title);
                            dialog.setContentView(R.layout.true_or_false_dialog);
                            dialog.getWindow().setGravity(Gravity.CENTER);
                            ((TextView) dialog.findViewById(R.id.dialog_context)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            ((TextView) (dialog.findViewById(R.id.dialog_context))).setText("你是否要确认收货？");
                            dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Sends the confirmation with callback id MAKEORDER, so that
                                    // onComplete empties and reloads the list.
                                    LandaviaApi.makeSureOrder(product.getOrdid(), MAKEORDER, OrderAdapter.this);
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                } else {
                    viewHolder.order_receipt.setVisibility(View.GONE);
                }

                // Rows without a picture url show no_icon directly; all others go through the
                // download cache in setHisBitmap.
                if (product.getPic() != null) {
                    setHisBitmap(position, product.getPic(), viewHolder);
                } else {
                    viewHolder.iv_good_icon.setImageResource(R.drawable.no_icon);
                }
            } else if (object instanceof ServiceOrderModel.ServiceOrder) {
                StringBuffer content = new StringBuffer();
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.order_item, null);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                    viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                    viewHolder.open_vip = (TextView) convertView.findViewById(R.id.open_vip);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                ServiceOrderModel.ServiceOrder order = (ServiceOrderModel.ServiceOrder) object;
                content.append("申请用户:" + order.getUser_name()).append("\n\n");
                String time = order.getOrder_time();
                // Drops the trailing pair of newlines appended above. For user name A, the buffer
                // 申请用户:A followed by two newlines is cut at the last newline pair, leaving 申请用户:A.
                viewHolder.content.setText(content.toString().subSequence(0, content.lastIndexOf("\n\n")));
                viewHolder.time.setText(UtilsMethod.TimeStamp2Date(time));
                if ("1".equals(order.getOrder_status())) {
                    viewHolder.open_vip.setVisibility(View.GONE);
                } else {
                    viewHolder.open_vip.setVisibility(View.GONE);
                }
                viewHolder.open_vip.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), KaiTongVipActivity.class);
                        // Reads the item at the position captured when the row was bound, and
                        // starts the activity for a result with request code VIP.
                        intent.putExtra("order", (ServiceOrderModel.ServiceOrder) adapter.data.get(position));
                        intent.putExtra("type", "2");
                        startActivityForResult(intent, VIP);
                    }
                });
            }
            // Set again on every bind, so the captured position always matches the row's current
            // item.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (orderType == 2 || orderType == 3) {
                        startActivity(new Intent(getActivity(), OrderDetailActivity.class)
                                .putExtra("order", (OrderProduct) adapter.data.get(position)));
                    }
                    if (orderType == 1) {
                        startActivity(new Intent(getActivity(), OrderServiceDetActivity.class)
                                .putExtra("order", (ServiceOrderModel.ServiceOrder) adapter.data.get(position)));
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView time;
            TextView content;
            TextView open_vip;
        }

        class ViewHolder1 {
            TextView order_receipt;
            TextView order_logistics;
            ImageView iv_good_icon;
            TextView tv_good_name;
            TextView product_content;
            TextView product_money;
            TextView product_count;
            TextView order_money;
            Bitmap bitmap;
            TextView order_status;
            TextView order_type;
        }


        // id 为列表位置，下载后的文件名按图片地址缓存
        private void setHisBitmap(final int id, final String url, final ViewHolder1 holder) {
            // Three cases. With no stored file name for this url, the image is downloaded and
            // the default icon is shown. With a name whose path is marked loaded, the small bitmap
            // is decoded. Otherwise the default icon is shown.
            final String fileName = itemImagePaths.get(url);
            String imgPath = FileFromUrl.getFileCachepath(getActivity(), fileName, 1);

            if (TextUtils.isEmpty(fileName)) {
                // The id passed is the list position. The callback records the path and file name
                // and then notifies the adapter, so the next getView for this row finds the name
                // and decodes the file.
                NetworkHttp.getFileFromNetwork(getActivity(), id, 1, url, true, new FileLoaderListener() {

                    @Override
                    public void onFileLoadComplete(int id, String filePath) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            if (filePath != null) {
                                imagePaths.put(String.valueOf(filePath), true);
                                // Only the file name is kept per url; getFileCachepath
                                // rebuilds the full path that imagePaths is keyed by.
                                String filePathToName = filePath.substring(filePath.lastIndexOf("/") + 1);
                                itemImagePaths.put(url, filePathToName);
                            }
                            notifyDataSetChanged();
                        }
                    }
                });
                holder.bitmap = bitmapDrawable.getBitmap();//default icon
            } else if (imagePaths.get(imgPath)) {
                // Frees the previously decoded shared bitmap before decoding the new one into bmp.
                BitmapUtils.clearBitmap(bmp);
                bmp = BitmapUtils.getSmallBitmap(imgPath);
                holder.bitmap = bmp;
            } else {
                holder.bitmap = bitmapDrawable.getBitmap();//default icon
            }

            holder.iv_good_icon.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap, 1000));
        }

        @Override
        public void onError(int id, int code, String msg) {
            // Ends the pull indicator, then shows the error view only when no rows are held, so
            // earlier pages stay visible after a failed getMore.
            listView.noticeRefreshComplete();
            if (data.size() == 0) {
                view.findViewById(R.id.error_message_main).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.error_message_main)
                        .setVisibility(View.GONE);

            }
        }

        @Override
        public void onDao(int id, JSONObject Json) {
            // Rows are appended without notifying the list; the redraw happens in onComplete.
            if (orderType == 1) {
                Gson gson = new Gson();
                // Reads the data field as a string and parses it with Gson into a
                // ServiceOrderModel, whose item list is appended.
                ServiceOrderModel serviceOrderModel = gson.fromJson(Json.optString("data"), ServiceOrderModel.class);
                data.addAll(serviceOrderModel.getItemList());
            } else if (orderType == 2 || orderType == 3) {
                adapter.data.addAll(JsonToModel.getOrderPro(Json));
            }
        }

        @Override
        public void onComplete(int id) {
            // Only callback ids 1 and 3 update the empty view, end the pull indicator and notify
            // the list; MAKEORDER (8) is handled below.
            if (id == 1 || id == 3) {
                if (data.size() == 0) {
                    view.findViewById(R.id.error_message_main).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.error_message_main).setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                listView.noticeRefreshComplete();
                notifyDataSetChanged();
            }
            if (MAKEORDER == id) {
                // A confirmed receipt empties ArrayAdapter's list and calls the pull list's
                // aotoRefresh, the same sequence that change uses for a new status.
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.aotoRefresh();
            }
        }

    }

}
