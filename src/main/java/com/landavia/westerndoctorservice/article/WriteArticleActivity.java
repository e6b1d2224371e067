/*
 * Screen for writing a new article or editing an existing one, with a title, a body of up to 2000
 * characters, one of four types and up to three cropped images. An "artID" extra switches to edit
 * mode: the article is fetched, its fields are filled, and its server images are downloaded one
 * after another into the three slots. One SelectDialog class serves three menus (image source,
 * delete confirmation and type), chosen by the shared isCamera and isDelImg flags. Picked or shot
 * images go through a square crop and fill the first hidden slot. The toolbar action checks the
 * fields, then sends either a new article or an edit that lists which server images to keep.
 */
package com.landavia.westerndoctorservice.article;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.ArticleDetails;
import com.landavia.westerndoctorservice.swipeView.ChoiceAdapter;
import com.landavia.westerndoctorservice.swipeView.ChoiceListView;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onChoiceSelectListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;
import com.landavia.westerndoctorservice.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class WriteArticleActivity extends SwipeBackActivity implements View.OnClickListener,
		onBackListener, onFunctionListener, View.OnLongClickListener,
		NetworkListener, FileLoaderListener {

	/**
	 * Request ids handed to LandaviaApi and given back as the id in onDao, onComplete and onError,
	 * so the three calls can be told apart.
	 */
	private static final int SENDART = 0;
	private static final int FIXART = 120;
	private static final int GETART = 121;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; a pick or a shot
	 * leads on to a crop under CLIPPING_IMAGE.
	 */
	private final int SELECT_LOCAL_IMAGE = 0;
	private final int SELECT_LOCAL_CAMERA = 1;
	private static final int CLIPPING_IMAGE = 2;

	/**
	 * Set by each SelectDialog constructor; it selects the image-source menu and is read again
	 * when an item is chosen.
	 */
	private boolean isCamera = true;
	private TextView tv_type;
	private ToolBar bar;
	private EditText ed_content;
	/**
	 * True while the delete menu is in use after a long press on an image; the type button sets it
	 * back to false.
	 */
	private boolean isDelImg = false;
	private EditText et_title;
	private ImageView image_pic1, image_pic2, image_pic3;
	private SelectDialog dialog;
	/**
	 * Image to crop: the gallery result, or the file the camera is told to write, set before the
	 * camera starts.
	 */
	private Uri mUri = null;
	/**
	 * Article type from 1 to 4; 0 means none is chosen yet and blocks sending.
	 */
	private int type = 0;
	/**
	 * Local paths of cropped images, one per slot; an empty string means the slot has no new
	 * image.
	 */
	private String imagePath1 = "",imagePath2 = "",imagePath3 = "";
	private boolean isFix = false;
	private String artId = "";
	/**
	 * pics holds server image URLs in edit mode; oldImages holds the file names of those still
	 * kept, which are sent with an edit.
	 */
	private List<String> pics = new ArrayList<String>();
	private List<String> oldImages = new ArrayList<String>();
	private ArticleDetails articleDetails;
	/**
	 * Label i stands for type i+1.
	 */
	private String [] types = {"运动","用药","饮食","心情"};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_article);
		// A non-empty artID means edit mode; a missing or empty one means a new article.
		artId = getIntent().getStringExtra("artID");
		if(artId != null && !artId.equals("")){
			isFix = true;
		}
		initUI();
		if(isFix){
			// Progress dialog 15 stays up until onDao or onError removes it.
			showDialog(15);
			LandaviaApi.articldet(GETART,this,artId);
		}
	}
	/**
	 * Fills the form from the fetched article. The stored type is 1-based, so type 2 shows
	 * types[1]. The count is set to all server images at once, but only the first download starts
	 * here; onFileLoadComplete starts each next one, and each name joins oldImages as its download
	 * begins.
	 */
	private void setValue(){
		et_title.setText(articleDetails.getTitle());
		ed_content.setText(articleDetails.getContent());
		pics = articleDetails.getPics();
		type = Integer.parseInt(articleDetails.getArticletype());
		tv_type.setText(types[type-1]);
		selectImageId = pics.size();
		if(pics.size()>0){
			// Keeps only the part after the last slash, so "a/b/c.jpg" gives "c.jpg".
			oldImages.add(pics.get(0).substring(pics.get(0).lastIndexOf("/")+1));
			NetworkHttp.getFileFromNetwork(getApplicationContext(), 0,1, pics.get(0), true, this);
		}
	}
	
	private void initUI(){
		bar = (ToolBar) findViewById(R.id.write_bar);
		bar.setBackListener(this);
		bar.setFunctionListener(this);
		
		et_title = (EditText) findViewById(R.id.et_title);
		ed_content = (EditText) findViewById(R.id.ed_content);

		findViewById(R.id.cam).setOnClickListener(this);
		findViewById(R.id.article_type).setOnClickListener(this);
		findViewById(R.id.ll_art).setOnClickListener(this);
		tv_type = (TextView) findViewById(R.id.tv_type);
		
		// The three image views take long presses, which open the delete menu; onClick has no case
		// for their ids, so a plain tap does nothing.
		image_pic1 = (ImageView) findViewById(R.id.image_pic1);
		image_pic1.setOnClickListener(WriteArticleActivity.this);
		image_pic1.setOnLongClickListener(WriteArticleActivity.this);
		image_pic2 = (ImageView) findViewById(R.id.image_pic2);
		image_pic2.setOnClickListener(WriteArticleActivity.this);
		image_pic2.setOnLongClickListener(WriteArticleActivity.this);

		image_pic3 = (ImageView) findViewById(R.id.image_pic3);
		image_pic3.setOnClickListener(WriteArticleActivity.this);
		image_pic3.setOnLongClickListener(WriteArticleActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on the article area opens the keyboard and moves focus to the body.
		case R.id.ll_art:
			openInput();
			ed_content.setFocusable(true);
			ed_content.setFocusableInTouchMode(true);
			ed_content.requestFocus();
			break;
		case R.id.cam:
			// selectImageId counts the images shown, the server's and the cropped ones. It goes up
			// in onActivityResult and down on delete, and the camera button stops at 3.
			if(selectImageId==3){
				Toast.makeText(getApplicationContext(), "最多只能添加3张照片!", Toast.LENGTH_SHORT).show();
				return;
			}
			dialog = new SelectDialog(this, true);
			dialog.showDialog();

			break;
		case R.id.article_type:
			// Clears the delete flag first, so the dialog built next shows the type list.
			isDelImg = false;
			dialog = new SelectDialog(this, false);
			dialog.showDialog();
			break;
		}
	}

	@Override
	public void onToolbarBackClick() {
		LandaviaApplication.getInstance().finishActivity(this);
	}

	private void openInput(){
		InputMethodManager imm = (InputMethodManager) getSystemService(LandaviaApplication.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard, opening it when closed and closing it when open.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Checks title, length, body and type in that order, and stops at the first failure with a
	 * toast. Length is checked before emptiness, so a 2001-character body gets the length message.
	 */
	@Override
	public void onToolbarFunctionClick() {
		openInput();
		
		String title = et_title.getText().toString();
		String content = ed_content.getText().toString();
		if (title.equals("")) {
			Toast.makeText(getApplicationContext(), "请填写文章标题", Toast.LENGTH_SHORT)
					.show();
			et_title.setFocusable(true);
			et_title.setFocusableInTouchMode(true);
			et_title.requestFocus();
		} 
		else if (ed_content.length()>2000) {
			Toast.makeText(getApplicationContext(), "文章字数最多2000字",
					Toast.LENGTH_SHORT).show();
			ed_content.setFocusable(true);
			ed_content.setFocusableInTouchMode(true);
			ed_content.requestFocus();
		}
		 else if(content.equals("")){
			Toast.makeText(getApplicationContext(), "文章字数过少",
					Toast.LENGTH_SHORT).show();
			ed_content.setFocusable(true);
			ed_content.setFocusableInTouchMode(true);
			ed_content.requestFocus();
		}else if(type==0){
			Toast.makeText(getApplicationContext(), "请选择文章类型",
					Toast.LENGTH_SHORT).show();
		} else {
			showDialog(15);
			if(isFix){
				// Joins kept names with '|'. For example, [a.jpg, b.jpg] becomes "[a.jpg| b.jpg]",
				// then "a.jpg|b.jpg"; an empty list gives an empty string.
				String oldimage = oldImages.toString().replace(",","|").replace(" ","").replace("[","").replace("]","");
				// Empty image paths stand for slots with no new image.
				LandaviaApi.fixArt(content, title, imagePath1, imagePath2, imagePath3, type+"", FIXART,this,oldimage,artId);
			}else
				LandaviaApi.sendArticl(content, title, imagePath1, imagePath2, imagePath3, type+"", SENDART, this);
		}
	}

	private String getSavePath() {
		// Camera shots go under a famedoctor folder on external storage.
		return Environment.getExternalStorageDirectory().toString() + "/"+"famedoctor/";
	}

	@SuppressLint("SimpleDateFormat")
	private String createFileName() {
		// Names the file from the current time to the second: fourteen digits plus ".jpg".
		String date = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date());
		return date + ".jpg";
	}

	/**
	 * Slot number, 1 to 3, set by the last long press and read when deletion is confirmed.
	 */
	private int delImageId = 1;
	private int selectImageId = 0;
	/**
	 * Hides the slot and drops its server image name, if it had one; position is 0-based, one less
	 * than the slot number.
	 */
	private void delImage(ImageView v, int position){
		v.setVisibility(View.GONE);
		delOldPic(position);
	}
	
	/**
	 * The dialog is shown before delImageId is set, which works because the id is read only once
	 * the user confirms.
	 */
	@Override
	public boolean onLongClick(View v) {
		isDelImg = true;
		dialog = new SelectDialog(this, false);
		dialog.showDialog();
		switch (v.getId()) {
		case R.id.image_pic1:
			delImageId = 1;
			break;
		case R.id.image_pic2:
			delImageId = 2;
			break;
		case R.id.image_pic3:
			delImageId = 3;
			break;
		}
		return false;
	}

	/**
	 * One menu class with three uses, fixed when it is built: isCam gives the two image sources,
	 * otherwise isDelImg gives the single delete item, otherwise the four types. Because it writes
	 * the outer isCamera, the last dialog built decides how a later selection is handled.
	 */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {

		private List<String> selectData = new ArrayList<String>();
		private ChoiceListView choiceListView;

		public SelectDialog(Context context, boolean isCam) {
			choiceListView = new ChoiceListView(context);
			choiceListView.setDisplayOKImageEnable(false);
			isCamera = isCam;
			if (isCam) {
				selectData.add("手机相册");
				selectData.add("相机拍摄");
			} else if(isDelImg){
				selectData.add("删除照片");
			}else{
				selectData.add(types[0]);
				selectData.add(types[1]);
				selectData.add(types[2]);
				selectData.add(types[3]);
			}
		}

		@Override
		public void onChangeSelection(int selection) {
			// Selection indexes follow the order in which the constructor added the items.
			choiceListView.dismissDialog();
			if (isCamera) {
				switch (selection) {
				// 相册
				case 0:
					Intent localImage = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(Intent.createChooser(localImage,
							"选择图片"), SELECT_LOCAL_IMAGE);
					break;
				// 相机
				case 1:
					Intent localCamera = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					String savePath = getSavePath();
					File saveFile = new File(savePath);
					if (!saveFile.exists())
						saveFile.mkdirs();
					// The camera writes its full image to this file, and mUri keeps it so the crop
					// can open it when the camera returns.
					mUri = Uri.fromFile(new File(savePath, createFileName()));
					localCamera.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
					localCamera.putExtra("android.intent.extra.videoQuality", 1);
					
					startActivityForResult(localCamera, SELECT_LOCAL_CAMERA);
					break;
				}
			} else if(isDelImg){
				// Lowers the count so the camera button allows another image.
				selectImageId--;
				switch (delImageId) {
				case 1:
					delImage(image_pic1,0);
					imagePath1 = "";
					break;
				case 2:
					delImage(image_pic2,1);
					imagePath2 = "";
					break;
				case 3:
					delImage(image_pic3,2);
					imagePath3 = "";
					break;
				}
			}else{
				tv_type.setText(selectData.get(selection));
				// Index 0 to 3 becomes type 1 to 4.
				type = selection+1;
			}
		}

		public void showDialog() {
			if (isCamera)
				choiceListView.showDialog("选择图片来源", 0, this,
						this);
			else if(isDelImg)
				choiceListView.showDialog("你确定要删除此照片？", 0, this,
						this);
			else
				choiceListView.showDialog("选择文章类型", 0, this,
						this);
		}

		@Override
		public int getCount() {
			return selectData.size();
		}

		@Override
		public String getItem(int position) {
			return selectData.get(position);
		}

	}

	private void clippingImage(Uri uri) {
		// Asks a crop activity for a square 200 by 200 result, returned inside the result Intent
		// rather than as a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CLIPPING_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SELECT_LOCAL_IMAGE:
			if (data != null) {
				mUri = data.getData();
				clippingImage(mUri);
			}
			break;
		case SELECT_LOCAL_CAMERA:
			// mUri was set before the camera started, so no Intent data is needed here.
			clippingImage(mUri);
			break;
		case CLIPPING_IMAGE://裁剪后
			if (data != null) {
				selectImageId++;
				setImage(data);
			}
			break;
		}
	}
	
	/**
	 * Only slots that held a server image have an entry to drop from oldImages; it is dropped by
	 * name, so a slot deleted before or refilled takes no other slot's entry with it.
	 */
	private void delOldPic(int position){
		if(pics.size()>position)
			oldImages.remove(pics.get(position).substring(pics.get(position).lastIndexOf("/")+1));
	}

	/**
	 * Fills the first hidden slot, checked in the order 1, 2, 3. If the saved file won't decode,
	 * its path is cleared and the slot stays hidden. Filling a slot also drops the server image
	 * name that slot held, so an edit stops keeping the image it replaced. With all three slots
	 * shown, nothing changes.
	 */
	private void setImage(Intent data) {
		String path = FileUtils.saveBitmapToLocal(data);
		if (image_pic1.getVisibility() == View.GONE) {
			imagePath1 = path;
			Bitmap b1 = BitmapFactory.decodeFile(imagePath1);
			if(b1!=null){
				image_pic1.setImageBitmap(b1);
				image_pic1.setVisibility(View.VISIBLE);
				delOldPic(0);
			}else
				imagePath1 = "";
		} else if (image_pic2.getVisibility() == View.GONE) {
			imagePath2 = path;
			Bitmap b2 = BitmapFactory.decodeFile(imagePath2);
			if(b2!=null){
				image_pic2.setImageBitmap(b2);
				image_pic2.setVisibility(View.VISIBLE);
				delOldPic(1);
			}else
				imagePath2 = "";
		} else if (image_pic3.getVisibility() == View.GONE) {
			imagePath3 = path;
			Bitmap b3 = BitmapFactory.decodeFile(imagePath3);
			if(b3!=null){
				image_pic3.setImageBitmap(b3);
				image_pic3.setVisibility(View.VISIBLE);
				delOldPic(2);
			}else
				imagePath3 = "";
		}
	}

	@Override
	public void onError(int id, int code, String msg) {
		// Closes the progress dialog as onDao does on success, and shows why the request failed.
		removeDialog(15);
		LandaviaApplication.getInstance().handlerError(this, code, msg);
	}

	/**
	 * Only GETART carries data to keep; the parsed article is used later when onComplete calls
	 * setValue.
	 */
	@Override
	public void onDao(int id, JSONObject data) {
		removeDialog(15);
		if(id == GETART){
			articleDetails = JsonToModel.getArtDetails(data);
		}
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case SENDART:
			setResult(RESULT_OK);
			LandaviaApplication.getInstance().finishActivity(this);
			break;
		case FIXART:
			Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			// An edit also sets the app-wide isWrite flag; a new article only sets the result.
			LandaviaApplication.isWrite = true;
			LandaviaApplication.getInstance().finishActivity(this);
			break;
		case GETART:
			setValue();
			break;
		}
	}

	/**
	 * Called for each downloaded server image, with id 0, 1 or 2 as passed to getFileFromNetwork.
	 * Each case shows its slot and starts the next download if pics has one, so images load
	 * strictly in order and the next download starts only from here.
	 */
	@Override
	public void onFileLoadComplete(int id, String filePath) {
		Bitmap temp = BitmapUtils.getSmallBitmap(filePath);
		Bitmap bitmap = BitmapUtils.toRoundCorner(temp, 0);
		switch (id) {
		case 0:
			image_pic1.setImageBitmap(bitmap);
			image_pic1.setVisibility(View.VISIBLE);
			
			if(pics.size()>1){
				oldImages.add(pics.get(1).substring(pics.get(1).lastIndexOf("/")+1));
				NetworkHttp.getFileFromNetwork(getApplicationContext(), 1,1, pics.get(1), true, this);
			}
			break;
		case 1:
			image_pic2.setImageBitmap(bitmap);
			image_pic2.setVisibility(View.VISIBLE);
			if(pics.size()>2){
				oldImages.add(pics.get(2).substring(pics.get(2).lastIndexOf("/")+1));
				NetworkHttp.getFileFromNetwork(getApplicationContext(), 2,1, pics.get(2), true, this);
			}
			break;
		case 2:
			image_pic3.setImageBitmap(bitmap);
			image_pic3.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}


}
