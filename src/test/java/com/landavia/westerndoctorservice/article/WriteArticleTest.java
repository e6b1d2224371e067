/*
 * Tests the article editor: title and type checks, adding pictures through the gallery, the camera
 * and the crop step, the three-picture limit, a failed send, and editing an article whose pictures
 * partly change. Activity results are fed back by hand with returnResult, so each test plays the
 * gallery, camera and cropper itself, while a small content provider registered before each test
 * answers the media store call made on the camera path. Outcomes are checked in the server's store
 * and file count and in the list shown after returning.
 */
package com.landavia.westerndoctorservice.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.westerndoctorservice.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Writing an article with pictures from the gallery and the camera, and editing one. */
public class WriteArticleTest extends ArticleBase {

	/** The media store's part in a camera start: a file to shoot into gets a content URI. */
	public static class Media extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
			return out;
		}

		/**
		 * The rest of the provider contract is stubbed: nothing is stored and no query finds
		 * anything.
		 */
		public boolean onCreate() { return true; }
		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@org.junit.Before
	public void media() {
		// Registered under the media store authority before each test, so calls the app makes to
		// MediaStore reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** Picks item i of the open choice dialog. */
	static void choose(int i) {
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
		// No row view is passed; the dialog's item listener only gets position i.
		choices.performItemClick(null, i, i);
	}

	/** The camera button, then the gallery (0) or the camera (1), then the crop. */
	static void addPicture(WriteArticleActivity write, int source, int colour) {
		write.findViewById(R.id.cam).performClick();
		choose(source);
		IntentForResult pick = shadowOf(write).getNextStartedActivityForResult();
		// The gallery path goes through a chooser and gets its picture URI back as the result
		// data; the camera path returns no data at all.
		if (source == 0) {
			assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
			// The colour doubles as the media id in the URI, so 0xffff0000 appears there as the
			// int -65536.
			returnResult(write, pick.intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/" + colour)));
		} else {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
			returnResult(write, pick.intent, Activity.RESULT_OK, null);
		}
		IntentForResult crop = shadowOf(write).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop is asked for 200 pixels wide, and a 200x200 bitmap of the given colour comes
		// back under data, so each added picture is a plain square.
		assertEquals(200, crop.intent.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(colour);
		returnResult(write, crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
	}

	static JsonArray pics(JsonObject article) {
		return article.getAsJsonArray("pic");
	}

	@Test
	public void newArticleWithThreePicturesShowsFirstInTheList() throws Exception {
		ArticleActivity home = openHome().get();
		list(home, R.id.art_list);
		home.onToolbarFunctionClick();
		IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
		WriteArticleActivity write = Robolectric.buildActivity(WriteArticleActivity.class, open.intent).setup().get();

		// An empty form stops at the title check first; with title and content filled in, the next
		// save stops at the type.
		write.onToolbarFunctionClick();
		assertEquals("请填写文章标题", ShadowToast.getTextOfLatestToast());
		((EditText) write.findViewById(R.id.et_title)).setText("控糖三要点");
		((EditText) write.findViewById(R.id.ed_content)).setText("饮食、运动、用药。");
		write.onToolbarFunctionClick();
		assertEquals("请选择文章类型", ShadowToast.getTextOfLatestToast());
		write.findViewById(R.id.article_type).performClick();
		// Item 2 of the type choices shows 饮食 and is saved as articletype 3, as checked below.
		choose(2);
		assertEquals("饮食", text(write, R.id.tv_type));
		addPicture(write, 0, 0xffff0000);
		addPicture(write, 1, 0xff00ff00);
		addPicture(write, 0, 0xff0000ff);
		// After three pictures the third slot shows, and a further tap on the camera button is
		// refused with a toast.
		assertEquals(View.VISIBLE, write.findViewById(R.id.image_pic3).getVisibility());
		write.findViewById(R.id.cam).performClick();
		assertEquals("最多只能添加3张照片!", ShadowToast.getTextOfLatestToast());

		// The store's file count is taken before saving so the upload of exactly three pictures
		// can be checked.
		int files = server.store.files.size();
		write.onToolbarFunctionClick();
		waitUntil(() -> write.isFinishing());
		JsonObject added = server.store.table("articles").get(server.store.table("articles").size() - 1);
		assertEquals("控糖三要点", added.get("title").getAsString());
		assertEquals("3", added.get("articletype").getAsString());
		assertEquals(3, pics(added).size());
		assertEquals(files + 3, server.store.files.size());

		// Loads are counted before returning to the home, which must then list the articles
		// exactly once more.
		int loads = server.calls.get("getArticlList");
		// The write screen's own result code is passed on, as it would be when it finishes.
		returnResult(home, open.intent, shadowOf(write).getResultCode(), null);
		ListView list = list(home, R.id.art_list);
		waitUntil(() -> {
			layout(list);
			// The new article is expected first among three rows.
			return list.getChildCount() == 3 && "控糖三要点".equals(text(list.getChildAt(0), R.id.art_tv_content));
		});
		settle();
		assertEquals("the list loads once on coming back", loads + 1, (int) server.calls.get("getArticlList"));
	}

	@Test
	public void aFailedSendClosesTheProgressAndSaysWhy() throws Exception {
		ArticleActivity home = openHome().get();
		list(home, R.id.art_list);
		home.onToolbarFunctionClick();
		WriteArticleActivity write = Robolectric.buildActivity(WriteArticleActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		((EditText) write.findViewById(R.id.et_title)).setText("控糖三要点");
		((EditText) write.findViewById(R.id.ed_content)).setText("饮食、运动、用药。");
		write.findViewById(R.id.article_type).performClick();
		// Only a type is picked; no picture is needed to send.
		choose(0);
		// Changed after the screens have loaded, so only the save request fails.
		System.setProperty("landavia.server", "127.0.0.1:1");
		write.onToolbarFunctionClick();
		waitUntil(() -> NetworkHttp.MSG_NETWORK.equals(ShadowToast.getTextOfLatestToast()));
		// After the network toast, no dialog with id 15 may remain, and the editor stays open.
		assertNull(shadowOf(write).getDialogById(15));
		assertFalse(write.isFinishing());
	}

	@Test
	public void anEditKeepsThePicturesKeptAndTheirPlaces() throws Exception {
		// The seeded article 7001 gets three server picture paths in place, so the edit's changes
		// to its pic array show in this same object.
		JsonObject a = server.store.find("articles", "id", "7001");
		JsonArray three = new JsonArray();
		three.add("/files/p1.png");
		three.add("/files/p2.png");
		three.add("/files/p3.png");
		a.add("pic", three);
		ArticleActivity home = openHome().get();
		ListView list = list(home, R.id.art_list);
		waitUntil(() -> list.getChildCount() == 2);
		// Row 1 is article 7001; button 0 of its swipe menu opens the editor with a plain start,
		// not for a result.
		android.view.ViewGroup menu = (android.view.ViewGroup) ((android.view.ViewGroup) list.getChildAt(1)).getChildAt(1);
		menu.getChildAt(0).performClick();
		WriteArticleActivity write = Robolectric.buildActivity(WriteArticleActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// Existing pictures load asynchronously; the third slot showing means all three are in.
		waitUntil(() -> write.findViewById(R.id.image_pic3).getVisibility() == View.VISIBLE);
		assertEquals("糖尿病患者的饮食原则", text(write, R.id.et_title));
		assertEquals("饮食", text(write, R.id.tv_type));
		// three server pictures fill the slots: no fourth
		write.findViewById(R.id.cam).performClick();
		assertEquals("最多只能添加3张照片!", ShadowToast.getTextOfLatestToast());

		// the first and second go, a new one takes the first place, the third stays
		write.findViewById(R.id.image_pic1).performLongClick();
		choose(0);
		write.findViewById(R.id.image_pic2).performLongClick();
		choose(0);
		assertEquals(View.GONE, write.findViewById(R.id.image_pic2).getVisibility());
		// The camera picture fills the first free slot, which shows again.
		addPicture(write, 1, 0xff00ff00);
		assertEquals(View.VISIBLE, write.findViewById(R.id.image_pic1).getVisibility());
		write.onToolbarFunctionClick();
		waitUntil(() -> write.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// Two entries are saved: the kept p3 first and the newly uploaded file second.
		assertEquals(2, pics(a).size());
		assertEquals("/files/p3.png", pics(a).get(0).getAsString());
		assertTrue(pics(a).get(1).getAsString().startsWith("/files/"));
		// A successful edit also sets the static isWrite flag, which is reset so later tests start
		// clear.
		assertTrue(com.landavia.westerndoctorservice.main.LandaviaApplication.isWrite);
		com.landavia.westerndoctorservice.main.LandaviaApplication.isWrite = false;
	}
}
