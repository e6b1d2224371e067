/*
 * Backs a list of MyUser rows. update clears the list and requests the first page through
 * LandaviaApi.getUsertList, and updateMore requests the next page; both pass this adapter as the
 * listener. onDao appends the parsed users and posts handler messages, and onComplete refreshes
 * the list and, when a cid was given, opens that user's detail screen once. getView binds the
 * name, the measure message and an avatar. Avatars are downloaded per row position and remembered
 * in two maps, and each finished download triggers a rebind.
 */
package com.landavia.westerndoctorservice.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.client.UserInfoActivity;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.MyUser;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UserListAdapter extends BaseAdapter implements NetworkListener {

  /**
   * limit is the page size; start is the offset of the first page.
   */
  private int limit = 20;
  private int start = 0;
  /**
   * imagePaths marks downloaded file paths; itemImagePaths maps a row position (as a string) to
   * its cached file name.
   */
  private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
  private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
	Drawable drawable = null;
	BitmapDrawable bitmapDrawable = null;
  public Bitmap bmp = null;
  /**
   * When non-empty, the first completed load that contains this user id opens that user's detail
   * screen.
   */
  private String cid = "";
  private Context mContext = null;
  boolean isGetImg = false;
  
  private int userType;
  public List<MyUser> uList;
  private Activity activity;
  private Handler handler;
  
  /**
   * The list is stored by reference, so clear and addAll here also change the caller's list.
   */
  public UserListAdapter(int userType, List<MyUser> list, Activity a, Handler handler, String cid, Context context){
      this.activity = a;
      this.uList = list;
      this.userType = userType;
      this.handler = handler;
      this.cid = cid;
      this.mContext = context;
      // The default avatar bitmap serves as the placeholder while a portrait downloads.
      drawable = activity.getResources().getDrawable(R.drawable.icon_user_def);
			bitmapDrawable = (BitmapDrawable) drawable;
  }
  
  public void clear() {
    uList.clear();
  }
  
  /**
   * Both image maps are keyed by position, so they are cleared before positions are given to new
   * users; the notify shows the empty list until the reply arrives.
   */
  public void update() {
    imagePaths.clear();
    itemImagePaths.clear();
    if(!uList.isEmpty()) {
      uList.clear();
    }
    notifyDataSetChanged();
    LandaviaApi.getUsertList(start, limit, userType, this);
  }
  
  /**
   * Fewer rows than one page means there is nothing more to load. With 20 rows the next request
   * starts at offset 20; with 13 rows none is sent.
   */
  public void updateMore() {
    int oldsize = uList.size();
    if(oldsize < limit){
      return;
    }
    LandaviaApi.getUsertList(oldsize, limit, userType, this);
  }
  
	@Override
	public int getCount() {
		return uList.size();
	}

	@Override
	public Object getItem(int position) {
		return uList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// Inflates and caches child views only for new rows; recycled rows reuse the ViewHolder
		// from the tag.
		if(convertView == null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_userlist_item, null);
			viewHolder = new ViewHolder();
			viewHolder.uAvatar = (ImageView)convertView.findViewById(R.id.userlist_item_img);
			viewHolder.uName = (TextView)convertView.findViewById(R.id.userlist_item_name);
			viewHolder.urecentlytest = (TextView)convertView.findViewById(R.id.userlist_item_describe);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		MyUser ul = uList.get(position);
		viewHolder.uName.setText(ul.getReal_name());
		viewHolder.urecentlytest.setText(ul.getMeasure_msg());
		// Rows without a portrait URL show the default icon and start no download.
		if(ul.getPortrait() != null)
		  setHisBitmap(position, ul.getPortrait(), viewHolder);
		else
		  viewHolder.uAvatar.setImageResource(R.drawable.icon_user_def);
		return convertView;
	}
	
	class ViewHolder {
	  ImageView uAvatar;
    TextView uName;
    TextView urecentlytest;
    Bitmap bitmap;
	}
	
	
/**
 * id is the row position. With no file name recorded yet, the download starts and the placeholder
 * is shown; after the download, the rebind takes the else branch and decodes the cached file.
 */
private void setHisBitmap(int id, String url, ViewHolder holder) {
  String fileName = itemImagePaths.get(String.valueOf(id));
  // The branch below looks up imagePaths with this path, so it must equal the path recorded at
  // 496.
  String imgPath = FileFromUrl.getFileCachepath(activity, fileName, 1);
  if(TextUtils.isEmpty(fileName)) {
    NetworkHttp.getFileFromNetwork(activity, id, 1, url, true, new FileLoaderListener() {
      @Override
      public void onFileLoadComplete(int id, String filePath) {
        // 如果文件存在,则刷新
        File file = new File(filePath);
        // A missing file changes neither map, so the next bind of this row starts the download
        // again.
        if (file.exists()) {
          if(null != filePath){
            imagePaths.put(String.valueOf(filePath), true );
            // Keeps only the part after the last '/', e.g. "/x/y/a.jpg" gives "a.jpg".
            String filePathToName = filePath.substring(filePath.lastIndexOf("/") + 1);
            itemImagePaths.put(String.valueOf(id), filePathToName);
            
          }
          notifyDataSetChanged();
        } 
      }});
    holder.bitmap = bitmapDrawable.getBitmap();
  }
  else
    if (imagePaths.get(imgPath).booleanValue()){
    	// bmp is one field shared by every row; the previous decode is passed to clearBitmap
    	// before a new one takes its place.
    	BitmapUtils.clearBitmap(bmp);
    	bmp = BitmapUtils.getSmallBitmap(imgPath);
    	holder.bitmap = bmp;
    }
    else
			holder.bitmap = bitmapDrawable.getBitmap();
  // Every path above sets holder.bitmap, so each bind updates the avatar.
  holder.uAvatar.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap, 1000));
}
	
	@Override
  public void onError(int id, int code, String msg) {
    LandaviaApplication.getInstance().handlerError(activity, code, msg);
  }

  @Override
  public void onDao(int id, JSONObject data) {
    // Parsed once for every id; null means no users were parsed.
    List<MyUser> userList = JsonToModel.getUserList(data);
    switch (id) {
      case 1:
        // An empty-result code is posted only when nothing was parsed and the list is still empty;
        // each id has its own code, and 6 means rows were appended.
        if(null == userList && uList.size() == 0){
            handler.sendEmptyMessage(10);
            return;
        }
        if(null != userList) {
          uList.addAll(userList);
          handler.sendEmptyMessage(6);
        }
        break;
      // Same flow as case 1; only the empty-result code differs.
      case 2:
        if(null == userList && uList.size() == 0){
            handler.sendEmptyMessage(9);
            return;
        }
        if(null != userList) {
          uList.addAll(userList);
          handler.sendEmptyMessage(6);
        }
        break;
      case 3:
        if(null == userList && uList.size() == 0){
            handler.sendEmptyMessage(8);
            return;
        }
        if(null != userList) {
          uList.addAll(userList);
          handler.sendEmptyMessage(6);
        }
        break;
      case 4:
        if(null == userList && uList.size() == 0){
            handler.sendEmptyMessage(7);
            return;
        }
        if(null != userList) {
          uList.addAll(userList);
          handler.sendEmptyMessage(6);
        }
        break;
      case 5:
        if(null == userList && uList.size() == 0){
            handler.sendEmptyMessage(11);
            return;
        }
        if(null != userList) {
          uList.addAll(userList);
          handler.sendEmptyMessage(6);
        }
        break;
      case 6:
        if(null == userList && uList.size() == 0){
            handler.sendEmptyMessage(12);
            return;
        }
        if(null != userList) {
          uList.addAll(userList);
          handler.sendEmptyMessage(6);
        }
        break;
    }
  }

  @Override
  public void onComplete(int id) {
    // Ids 1 to 6 share this handling; any other id is ignored.
    switch (id) {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      notifyDataSetChanged();
      // Searches the loaded users for cid and opens the first match.
      if(!TextUtils.isEmpty(cid)){
        for(MyUser user : uList){
          if(user.getId().equals(cid)){
            Intent in = new Intent(mContext, UserInfoActivity.class);
            in.putExtra("cid", cid);
            in.putExtra("userType", ""+userType);
            // expireTime is added only for user types 1 and 2.
            if(userType == 1 || userType == 2)
              in.putExtra("expireTime", user.getExpire_time());
            mContext.startActivity(in);
            // Clearing cid stops later page loads from opening the screen again.
            cid = "";
            break;
          }
        }
      }
      break;
    }
  }
}
