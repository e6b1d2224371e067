/*
 * Tests the three recommendation forms: doctor, product and organisation. Every field row of a
 * form opens either the UpdateInfomationAcitivity editor or a dialog. The helpers edit,
 * pickPicture and choose replay those round trips by building the started activity and handing its
 * result back through returnResult. After a submit, the record is read from the server's
 * "recommendations" table by kind, and each uploaded picture is fetched over HTTP to compare its
 * width with the one picked. The validation test checks which toast each wrong input gives and
 * that nothing is stored.
 */
package com.landavia.westerndoctorservice.recommend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: recommending a doctor, a product and an organisation. */
public class RecommendTest extends ServerTest {

	/** Taps the row, types the text in the editor it opens and confirms there. */
	static void edit(Activity form, int row, String text) {
		// The editor is built from the very intent the form started, so it receives the form's
		// extras. Its result code and intent then go back to the form, and a result the editor
		// never set leaves the form unchanged.
		form.findViewById(row).performClick();
		Intent toEditor = shadowOf(form).getNextStartedActivity();
		UpdateInfomationAcitivity editor = Robolectric.buildActivity(UpdateInfomationAcitivity.class, toEditor)
				.setup().get();
		((EditText) editor.findViewById(R.id.edit)).setText(text);
		editor.findViewById(R.id.ok_update).performClick();
		returnResult(form, toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** Taps the row and picks a picture (w×h) from the gallery in the chooser it opens. */
	static void pickPicture(Activity form, int row, int w, int h) throws Exception {
		form.findViewById(row).performClick();
		// Item 1 of the chooser leads to a gallery pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent toGallery = shadowOf(form).getNextStartedActivity();
		// The file name carries the width, so two pictures on one form, such as picked80.png and
		// picked50.png, do not overwrite each other.
		File picked = new File(form.getCacheDir(), "picked" + w + ".png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		returnResult(form, toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	/** Picks the item in the single-choice dialog the row opens, and confirms. */
	static void choose(Activity form, int row, int item) {
		form.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		// The dialog needs a selected item and then its positive button. Idling runs what the
		// button posts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first record of that kind, or null. A caller reading from a null record fails
	 * with a NullPointerException.
	 */
	JsonObject stored(String kind) {
		for (JsonObject r : server.store.table("recommendations")) {
			if (r.get("kind").getAsString().equals(kind)) {
				return r;
			}
		}
		return null;
	}

	String fetch(String url) throws Exception {
		// The whole response body is read as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The stored picture is the one picked: served back with the size picked. */
	void assertServed(String path, int w) throws Exception {
		// The stored path is served by the test server on its own port. A decoded width equal to
		// the one picked, such as 64 for the doctor photo, shows the stored file is that picture.
		String url = "http://127.0.0.1:" + server.port() + path;
		try (InputStream in = new URL(url).openStream()) {
			assertEquals(w, android.graphics.BitmapFactory.decodeStream(in).getWidth());
		}
	}

	@Test
	public void aDoctorIsRecommendedWithHisPhotoAndCountedByTheServer() throws Exception {
		loginSeedDoctor();
		QuerenRecommendDoctor form = Robolectric.buildActivity(QuerenRecommendDoctor.class).setup().get();
		form.findViewById(R.id.queren_doctors_by_doctor).performClick();
		// An empty form is refused at the first field, the doctor name.
		assertEquals("医生姓名不能为空", ShadowToast.getTextOfLatestToast());
		edit(form, R.id.Name_layout_by_doctor, "王明");
		edit(form, R.id.Phone_layout_by_doctor, "13900000009");
		edit(form, R.id.Hospital_layout_by_doctor, "市第一医院");
		edit(form, R.id.Dept_layout_by_doctor, "内分泌科");
		// Item 2 of the level dialog is written into the form as its text.
		choose(form, R.id.hospitalLevel_layout_bydoctor, 2);
		assertEquals("副主任医师", text(form, R.id.HospitalLevel_by_tuijain_doctor));
		pickPicture(form, R.id.AvatarData_by_doctor, 64, 48);

		form.findViewById(R.id.queren_doctors_by_doctor).performClick();
		waitUntil(form::isFinishing);
		assertEquals("推荐成功", ShadowToast.getTextOfLatestToast());
		JsonObject r = stored("doctor");
		// The record is tied to 1001, the logged-in seed doctor.
		assertEquals("1001", r.get("doctor_id").getAsString());
		assertArrayEquals(new String[] { "王明", "13900000009", "市第一医院", "内分泌科", "副主任医师" },
				new String[] { r.get("name").getAsString(), r.get("phone").getAsString(),
						r.get("hospital").getAsString(), r.get("dept").getAsString(),
						r.get("level").getAsString() });
		assertEquals(1, r.getAsJsonArray("pics").size());
		assertServed(r.getAsJsonArray("pics").get(0).getAsString(), 64);
		// The doctor's statistics page counts it.
		String stats = fetch(com.landavia.westerndoctorservice.dao.LandaviaApi.SCOUNTER + "userID=1001&token="
				+ com.landavia.westerndoctorservice.model.User.getInstance().getToken());
		assertTrue(stats, stats.contains("推荐</th><td>1<"));
	}

	@Test
	public void aDoctorRecommendedWithoutAPhotoIsDone() throws Exception {
		loginSeedDoctor();
		QuerenRecommendDoctor form = Robolectric.buildActivity(QuerenRecommendDoctor.class).setup().get();
		edit(form, R.id.Name_layout_by_doctor, "李强");
		edit(form, R.id.Phone_layout_by_doctor, "13900000008");
		edit(form, R.id.Hospital_layout_by_doctor, "市第二医院");
		edit(form, R.id.Dept_layout_by_doctor, "心内科");
		choose(form, R.id.hospitalLevel_layout_bydoctor, 1);
		form.findViewById(R.id.queren_doctors_by_doctor).performClick();
		waitUntil(form::isFinishing);
		assertEquals("推荐成功", ShadowToast.getTextOfLatestToast());
		assertEquals("李强", stored("doctor").get("name").getAsString());
		// Without a photo, pics is stored as an empty array.
		assertEquals(0, stored("doctor").getAsJsonArray("pics").size());
	}

	/**
	 * Fails with a NullPointerException if a key is missing from the record.
	 */
	static String[] values(JsonObject r, String... keys) {
		String[] v = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			v[i] = r.get(keys[i]).getAsString();
		}
		return v;
	}

	/**
	 * Fills every field except the registration proof. The price is a parameter, so the validation
	 * test can pass a wrong one.
	 */
	void fillGoods(QuerenRecommendGoods form, String price) throws Exception {
		pickPicture(form, R.id.user_icon_layout_by_goods, 80, 60);
		edit(form, R.id.Name_layout_by_goods, "指夹血氧仪");
		choose(form, R.id.type_layout_by_goods, 2);
		edit(form, R.id.specifications_layout_by_goods, "YX-301");
		edit(form, R.id.manufacturer_layout_by_goods, "康达医疗");
		edit(form, R.id.contact_layout_by_goods, "李华");
		edit(form, R.id.contact_phone_by_goods, "13700000007");
		edit(form, R.id.price_layout_by_goods, price);
		edit(form, R.id.PermitData_layout_by_goods, "10");
	}

	@Test
	public void aProductIsRecommendedWithItsPhotoAndRegistrationProof() throws Exception {
		loginSeedDoctor();
		QuerenRecommendGoods form = Robolectric.buildActivity(QuerenRecommendGoods.class).setup().get();
		fillGoods(form, "128.5");
		pickPicture(form, R.id.goods_register_layout_by_goods, 50, 40);
		assertEquals("已选择", text(form, R.id.goods_register_by_goods));
		form.findViewById(R.id.summit_by_goods).performClick();
		waitUntil(form::isFinishing);
		assertEquals("推荐成功", ShadowToast.getTextOfLatestToast());
		JsonObject r = stored("goods");
		// The type is stored as the label chosen in the dialog, and the PermitData row's "10" is
		// stored as freight.
		assertArrayEquals(new String[] { "指夹血氧仪", "医疗器械", "YX-301", "康达医疗", "李华", "13700000007", "128.5", "10" },
				values(r, "name", "type", "specifications", "manufacturer", "contact", "phone", "price", "freight"));
		assertServed(r.get("pic").getAsString(), 80);
		assertServed(r.get("permit").getAsString(), 50);
	}

	@Test
	public void anOrganisationIsRecommendedWithItsPhotoLicenceAndLongIntroduction() throws Exception {
		loginSeedDoctor();
		QuerenRecommendOrgan form = Robolectric.buildActivity(QuerenRecommendOrgan.class).setup().get();
		pickPicture(form, R.id.AvatarData_by_organ, 70, 50);
		edit(form, R.id.Name_layout_by_organ, "康乐社区卫生站");
		edit(form, R.id.address_layout_by_organ, "建国路12号");
		edit(form, R.id.phone_layout_by_organ, "13600000006");
		edit(form, R.id.contacts_layout__by_organ, "赵敏");
		edit(form, R.id.contactsPhone_layout__by_organ, "13500000005");
		edit(form, R.id.contactsCity_layout_by_organ, "北京");
		edit(form, R.id.level_layout_by_organ, "一级");
		edit(form, R.id.doctorNum_layout_by_organ, "25");
		form.findViewById(R.id.intro_layout_by_organ).performClick();
		// Peeking leaves the intent in the queue, so edit() below can take it again. Here it only
		// checks that the intro editor accepts several lines.
		Intent toEditor = shadowOf(form).peekNextStartedActivity();
		UpdateInfomationAcitivity editor = Robolectric.buildActivity(UpdateInfomationAcitivity.class, toEditor)
				.setup().get();
		assertTrue((((EditText) editor.findViewById(R.id.edit)).getInputType()
				& InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
		edit(form, R.id.intro_layout_by_organ, "社区全科诊疗\n慢病随访");
		form.findViewById(R.id.queren_doctors_by_organ).performClick();
		// The organisation's licence picture is required before anything is sent.
		assertEquals("请上传许可证图片", ShadowToast.getTextOfLatestToast());
		pickPicture(form, R.id.organData_layout_by_organ, 30, 20);
		form.findViewById(R.id.queren_doctors_by_organ).performClick();
		waitUntil(form::isFinishing);
		assertEquals("推荐成功", ShadowToast.getTextOfLatestToast());
		JsonObject r = stored("organ");
		assertArrayEquals(new String[] { "康乐社区卫生站", "建国路12号", "13600000006", "赵敏", "13500000005", "北京", "一级",
				"25", "社区全科诊疗\n慢病随访" }, values(r, "name", "address", "phone", "contact", "contact_phone", "city",
				"level", "doctor_num", "intro"));
		assertServed(r.get("pic").getAsString(), 70);
		assertServed(r.get("licence").getAsString(), 30);
	}

	@Test
	public void formatsAreCheckedBeforeAnythingIsSent() throws Exception {
		loginSeedDoctor();
		QuerenRecommendGoods goods = Robolectric.buildActivity(QuerenRecommendGoods.class).setup().get();
		// The checks run in a fixed order: product photo, then registration proof, then a numeric
		// price, so "12元" passes the first two only once pictures are picked.
		goods.findViewById(R.id.summit_by_goods).performClick();
		assertEquals("请选择商品照片", ShadowToast.getTextOfLatestToast());
		fillGoods(goods, "12元");
		goods.findViewById(R.id.summit_by_goods).performClick();
		assertEquals("请商品选择注册及准入证明", ShadowToast.getTextOfLatestToast());
		pickPicture(goods, R.id.goods_register_layout_by_goods, 50, 40);
		goods.findViewById(R.id.summit_by_goods).performClick();
		assertEquals("请正确输入商品价格", ShadowToast.getTextOfLatestToast());

		QuerenRecommendDoctor doctor = Robolectric.buildActivity(QuerenRecommendDoctor.class).setup().get();
		edit(doctor, R.id.Name_layout_by_doctor, "王明");
		edit(doctor, R.id.Phone_layout_by_doctor, "010-66668888");
		edit(doctor, R.id.Hospital_layout_by_doctor, "市第一医院");
		edit(doctor, R.id.Dept_layout_by_doctor, "内科");
		// For the doctor form, the level is checked before the phone, and a landline is refused
		// where a mobile number is required.
		doctor.findViewById(R.id.queren_doctors_by_doctor).performClick();
		assertEquals("请选择医师级别", ShadowToast.getTextOfLatestToast());
		choose(doctor, R.id.hospitalLevel_layout_bydoctor, 0);
		doctor.findViewById(R.id.queren_doctors_by_doctor).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

		QuerenRecommendOrgan organ = Robolectric.buildActivity(QuerenRecommendOrgan.class).setup().get();
		pickPicture(organ, R.id.AvatarData_by_organ, 70, 50);
		pickPicture(organ, R.id.organData_layout_by_organ, 30, 20);
		int[] rows = { R.id.Name_layout_by_organ, R.id.address_layout_by_organ, R.id.phone_layout_by_organ,
				R.id.contacts_layout__by_organ, R.id.contactsPhone_layout__by_organ, R.id.contactsCity_layout_by_organ,
				R.id.level_layout_by_organ, R.id.doctorNum_layout_by_organ, R.id.intro_layout_by_organ };
		String[] texts = { "卫生站", "建国路", "010-66668888", "赵敏", "13500000005", "北京", "一级", "二十", "简介" };
		for (int i = 0; i < rows.length; i++) {
			edit(organ, rows[i], texts[i]);
		}
		organ.findViewById(R.id.queren_doctors_by_organ).performClick();
		// For the organisation form, a landline is refused as the organisation phone, and "二十" is
		// then refused as a non-integer doctor count.
		assertEquals("请输入正确的机构电话", ShadowToast.getTextOfLatestToast());
		edit(organ, R.id.phone_layout_by_organ, "13600000006");
		organ.findViewById(R.id.queren_doctors_by_organ).performClick();
		assertEquals("医生数量只能是整数", ShadowToast.getTextOfLatestToast());
		// settle lets any request still running finish before the test asserts that no form closed
		// and no record was stored.
		settle();
		assertFalse(goods.isFinishing() || doctor.isFinishing() || organ.isFinishing());
		assertEquals(0, server.store.table("recommendations").size());
	}

	@Test
	public void theEditorReturnsOnlyWhatWasTypedAndConfirmed() throws Exception {
		// No login is needed, because only the editor round trip is exercised.
		QuerenRecommendDoctor form = Robolectric.buildActivity(QuerenRecommendDoctor.class).setup().get();
		edit(form, R.id.Name_layout_by_doctor, "王明");
		form.findViewById(R.id.Name_layout_by_doctor).performClick();
		Intent toEditor = shadowOf(form).getNextStartedActivity();
		UpdateInfomationAcitivity editor = Robolectric.buildActivity(UpdateInfomationAcitivity.class, toEditor)
				.setup().get();
		// The editor shows the row's title and is filled with the value the form holds.
		assertEquals("医生名称", text(editor, R.id.title));
		EditText field = (EditText) editor.findViewById(R.id.edit);
		assertEquals("王明", field.getText().toString());
		View clear = editor.findViewById(R.id.unll_btn);
		// The clear button appears at 10 characters, not 9.
		field.setText("一二三四五六七八九");
		assertEquals(View.GONE, clear.getVisibility());
		field.setText("一二三四五六七八九十");
		assertEquals(View.VISIBLE, clear.getVisibility());
		// After clearing, confirming an empty field gives a toast and the editor stays open.
		clear.performClick();
		editor.findViewById(R.id.ok_update).performClick();
		assertEquals("请输入医生名称", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		field.setText("李四");
		// Leaving by back_update returns no confirmed text, so the form keeps its earlier value.
		editor.findViewById(R.id.back_update).performClick();
		returnResult(form, toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("王明", text(form, R.id.Name_by_tuijain_doctor));
	}
}
