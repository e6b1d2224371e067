/*
 * Shows one article in a pull list, with the article as a header row and its comments as the rows
 * below. onCreate starts the article request. onDao parses the reply into the header fields and
 * the adapter list. onComplete then fills the header and starts loading the pictures one after
 * another. Tapping a comment opens a reply dialog, tapping the like label flips the like state at
 * once and reports it, and tapping a picture opens it large.
 */
package com.landavia.westerndoctorservice.article;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.landavia.westerndoctorservice.main.ShowBigImageActivity;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.ArticleDetails;
import com.landavia.westerndoctorservice.model.Comment;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows one article with its pictures, like state and comments, and lets the user like it or
 * answer a comment. Network replies come back tagged with the request id passed to LandaviaApi.
 */
public class ArticleDetailsActivity extends SwipeBackActivity implements onBackListener, NetworkListener, FileLoaderListener, OnClickListener{
	private ToolBar bar;
	private PullToRefreshListView comment_list;
	private CommentAdapter adapter;
	private TextView art_name, time, content;
	/**
	 * Request id for the article load; it shares the value 0 with SHOWANSWER, but one is a request
	 * id and the other a dialog id, so they never clash.
	 */
	private static final int GETART = 0;
	private ImageView img_1, img_2, img_3;
	private ArticleDetails articleDetails;
	/**
	 * Placeholder that onCreate replaces with the "artID" intent extra.
	 */
	private String artID = "1";
	private List<String> pics;
	protected static final int REPLY = 121;
	private boolean isclickreply;
	private static final int SHOWANSWER = 0;
	/**
	 * Index into adapter.uList of the comment being answered, set just before the reply dialog is
	 * shown.
	 */
	private int answerPosition;
	/**
	 * Mirrors the like icon currently shown; set from the server value in setValue and flipped by
	 * each tap.
	 */
	private boolean isPrise = false;
	private TextView tv_like;
	protected static final int PRAISEORNO = 9;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_details);
		artID = getIntent().getStringExtra("artID");
		isclickreply = getIntent().getBooleanExtra("isclickreply", false);
		findView();
		// Dialog 15 is the superclass dialog shown while the article loads; onComplete and onError
		// remove it.
		showDialog(15);
		LandaviaApi.articldet(GETART, this, artID);
	}
	
	private void findView() {
		bar = (ToolBar) findViewById(R.id.art_details_bar);//标题栏
		bar.setBackListener(this);
		comment_list = (PullToRefreshListView) findViewById(R.id.comment_list);
		adapter = new CommentAdapter();
		addHeader();
		comment_list.setAdapter(adapter);
		comment_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 is the article; the comments follow it.
				if (position > 0) {
					// The list position counts the header, so tapping list position 3 answers
					// uList index 2.
					answerPosition = position - 1;
					showDialog(SHOWANSWER);
				}
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		// removeDialog rather than dismiss is used on close, so the next showDialog runs this case
		// again and shows the name of the newly chosen comment.
		case SHOWANSWER:
			dialog = new Dialog(this, R.style.ChoiceDialogStyles);// 创建dialog
			dialog.setContentView(R.layout.answer_dialog);// 设置Content
			dialog.getWindow().setGravity(Gravity.CENTER);// 设置显示位置
			final EditText ed = (EditText) dialog.findViewById(R.id.ed_answer_conent);
			((TextView) dialog.findViewById(R.id.answer_name)).setText("回复  " + adapter.uList.get(answerPosition).getAtid());
			dialog.findViewById(R.id.answer).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							String content = ed.getText().toString().trim();
							// The trimmed text must be non-empty and at most 1000 characters; 1001
							// characters is refused with a toast and the dialog stays open.
							if("".equals(content)){
								Toast.makeText(getApplicationContext(), "请输入回复内容!", Toast.LENGTH_LONG).show();
							}else if(content.length() > 1000){
								Toast.makeText(getApplicationContext(), "回复内容最多1000字", Toast.LENGTH_LONG).show();
							}else {
								Comment comment = adapter.uList.get(answerPosition);
								LandaviaApi.commReply(REPLY, ArticleDetailsActivity.this,comment.getId(),content);
								// The answer is shown locally right after the request is sent,
								// without waiting for the server reply.
								comment.setAnswer(content);
								adapter.notifyDataSetChanged();
								removeDialog(SHOWANSWER);
							}
						}
					});
			dialog.findViewById(R.id.answer_cancle).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							removeDialog(SHOWANSWER);
						}
					});
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			break;
		case 15:
			dialog = super.onCreateDialog(15);
			break;
		default:
			break;
		}
		return dialog;
	}
	
	private void addHeader() {
		// The header must be added before findView calls setAdapter, since older ListView versions
		// reject headers added after the adapter.
		View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.art_content_item, null);
		img_1 = (ImageView) v.findViewById(R.id.img_1);
		img_2 = (ImageView) v.findViewById(R.id.img_2);
		img_3 = (ImageView) v.findViewById(R.id.img_3);
		img_1.setOnClickListener(this);
		img_2.setOnClickListener(this);
		img_3.setOnClickListener(this);
		comment_list.addHeaderView(v);
		art_name = (TextView) v.findViewById(R.id.art_name);
		time = (TextView) v.findViewById(R.id.time);
		content = (TextView) v.findViewById(R.id.content);
		tv_like = (TextView) v.findViewById(R.id.tv_like);
		tv_like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon and flag flip before the request is sent; "1" is sent to like and "2"
				// to unlike.
				if(isPrise){
					changeDrawable(R.drawable.artical_like_un, tv_like);
					isPrise = false;
					LandaviaApi.praiseOrNO(PRAISEORNO, ArticleDetailsActivity.this, artID,"2");
				}else {
					changeDrawable(R.drawable.artical_like_click, tv_like);
					isPrise = true;
					LandaviaApi.praiseOrNO(PRAISEORNO, ArticleDetailsActivity.this, artID,"1");
				}
			}
		});
	}
	
	private void setValue() {
		// Only "0" means not liked; any other value shows the liked icon.
		if(articleDetails.getIspraise().equals("0")){
			changeDrawable(R.drawable.artical_like_un, tv_like);
			isPrise = false;
		}else {
			changeDrawable(R.drawable.artical_like_click, tv_like);
			isPrise = true;
		}
		art_name.setText(articleDetails.getTitle());
		time.setText(UtilsMethod.TimeStamp2Date(articleDetails.getTime()));
		// Eight leading spaces indent the first line of the body.
		content.setText("        "+articleDetails.getContent());
		// Kept for the chained picture loads and the full-size picture clicks.
		pics = articleDetails.getPics();
	}
	
	private void changeDrawable(int draId, TextView view) {
		Drawable img =getResources().getDrawable(draId);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set from its
		// minimum size first; the icon goes left of the text.
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		view.setCompoundDrawables(img, null, null, null);
	}
	
	private class CommentAdapter extends BaseAdapter {
		/**
		 * Replaced as a whole in onDao with the parsed comment list.
		 */
		public List<Comment> uList = new ArrayList<Comment>();
		/**
		 * Keys are cached avatar file paths reported by the loader; true marks a finished
		 * download.
		 */
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		/**
		 * Maps a row position, as a string, to the cached avatar file name for that row.
		 */
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
		Drawable drawable = null;
		BitmapDrawable bitmapDrawable = null;
		/**
		 * The last decoded avatar; it is cleared before the next decode, so only one decoded
		 * avatar is held here at a time.
		 */
		public Bitmap bmp = null;
		
		private CommentAdapter() {
			drawable = getResources().getDrawable(R.drawable.icon_user_def);
			bitmapDrawable = (BitmapDrawable) drawable;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row view is inflated when no view can be reused, and also at position 1.
			if (position == 1 || convertView == null){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.art_comment_item, null);
				viewHolder = new ViewHolder();
				viewHolder.fans_img = (ImageView) convertView.findViewById(R.id.iv_user_icon);
				viewHolder.name = (TextView) convertView.findViewById(R.id.tv_comment_name);
				viewHolder.time = (TextView) convertView.findViewById(R.id.tv_comment_time);
				viewHolder.content = (TextView) convertView.findViewById(R.id.comment_content);
				viewHolder.reply = (TextView) convertView.findViewById(R.id.reply_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Comment comm = uList.get(position);
			viewHolder.name.setText(comm.getAtid());
			viewHolder.time.setText(UtilsMethod.TimeStamp2Date(comm.getTime()));
			viewHolder.content.setText(comm.getReply());
			if(!"".equals(comm.getAnswer())){
				viewHolder.reply.setText("回复："+comm.getAnswer());
			}else {
				// Cleared explicitly so a reused row does not keep an earlier comment's answer.
				viewHolder.reply.setText("");
			}
			if(!"".equals(comm.getReplyIcon())){
				setHisBitmap(position, comm.getReplyIcon(), viewHolder);
			}else {
				viewHolder.fans_img.setImageResource(R.drawable.icon_user_def);
			}
			return convertView;
		}
		
		private void setHisBitmap(int id, String url, ViewHolder holder) {
			// Rows are keyed by list position, so an avatar is tied to a position, not to a
			// comment.
			String fileName = itemImagePaths.get(String.valueOf(id));
			String imgPath = FileFromUrl.getFileCachepath(ArticleDetailsActivity.this, fileName, 1);
			if (TextUtils.isEmpty(fileName)) {
				// First display of a row starts the download and shows the default avatar. The
				// callback records the file and refreshes the list, so the next getView takes the
				// cached branch.
				NetworkHttp.getFileFromNetwork(ArticleDetailsActivity.this, id, 1, url,
						true, new FileLoaderListener() {
							@Override
							public void onFileLoadComplete(int id, String filePath) {
								File file = new File(filePath);
								if (file.exists()) {
									if (filePath != null) {
										imagePaths.put(String.valueOf(filePath),true);
										String filePathToName = filePath.substring(filePath.lastIndexOf("/") + 1);
										itemImagePaths.put(String.valueOf(id), filePathToName);
									}
									CommentAdapter.this.notifyDataSetChanged();
								}
							}
						});
				holder.bitmap = bitmapDrawable.getBitmap();
			}else {
				// The cached path rebuilt from the stored file name is expected to equal the path
				// the loader reported, so the lookup finds its true entry.
				if (imagePaths.get(imgPath)) {
					BitmapUtils.clearBitmap(bmp);
					bmp = BitmapUtils.getSmallBitmap(imgPath);
					holder.bitmap = bmp;
				} else {
					holder.bitmap = bitmapDrawable.getBitmap();
				}
			}
			// Avatars get corner radius 10; article pictures use 0.
			holder.fans_img.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap, 10));
		}
		
		class ViewHolder {
			ImageView fans_img;//头像
			TextView name;
			TextView time;
			TextView content;
			TextView reply;
			Bitmap bitmap;
		}
	}

	@Override
	public void onToolbarBackClick() {
		LandaviaApplication.getInstance().finishActivity(this);
	}
	
	@Override
	public void onError(int id, int code, String msg) {
		// Any failed request shows its message and closes the screen.
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		LandaviaApplication.getInstance().finishActivity(this);
		removeDialog(15);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch (id) {
		case GETART:
			// Only the article reply is parsed; replies to the reply and like requests fall to
			// default and are ignored.
			articleDetails = JsonToModel.getArtDetails(data);
			adapter.uList = articleDetails.getComments();
			break;

		default:
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		if(id == GETART){
			adapter.notifyDataSetChanged();
			setValue();
			// Starts the picture chain at index 0; onFileLoadComplete asks for the next picture
			// after each one arrives.
			if(pics.size() > 0){
				NetworkHttp.getFileFromNetwork(getApplicationContext(), 0, 1, pics.get(0), true, this);
			}
		}
		removeDialog(15);
		// Position 1 is the first comment, just below the header. This runs after every completed
		// request, not only the article load.
		if(isclickreply){
			comment_list.setSelection(1);
		}
	}
	
	@Override
	public void onFileLoadComplete(int id, String filePath) {
		// The download id is the picture index, so loads arrive in order 0, 1, 2 and each fills
		// its own image view.
		Bitmap temp = BitmapUtils.getSmallBitmap(filePath);
		Bitmap bitmap = BitmapUtils.toRoundCorner(temp, 0);
		switch (id) {
		case 0:
			img_1.setImageBitmap(bitmap);
			img_1.setVisibility(View.VISIBLE);
			// With two pictures, load 0 fills img_1 and requests index 1, load 1 fills img_2, and
			// the size check stops the chain. A fourth or later picture is never requested.
			if(pics.size() > 1){
				NetworkHttp.getFileFromNetwork(getApplicationContext(), 1, 1, pics.get(1), true, this);
			}
			break;
		case 1:
			img_2.setImageBitmap(bitmap);
			img_2.setVisibility(View.VISIBLE);
			if(pics.size() > 2){
				NetworkHttp.getFileFromNetwork(getApplicationContext(), 2, 1, pics.get(2), true, this);
			}
			break;
		case 2:
			img_3.setImageBitmap(bitmap);
			img_3.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		// The tapped picture's URL is passed as the "url" extra; a view id not listed leaves the
		// bundle empty, and the activity is still started.
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.img_1:
			bundle.putString("url", pics.get(0));
			break;
		case R.id.img_2:
			bundle.putString("url", pics.get(1));
			break;
		case R.id.img_3:
			bundle.putString("url", pics.get(2));
			break;
		default:
			break;
		}
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ShowBigImageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
