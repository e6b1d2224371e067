/*
 * Wraps each server call of the doctor app in a static method that fills a NetworkParameters,
 * picks GET, POST or a multipart upload, and hands the request to NetworkHttp with the caller's
 * listener and id. Every request URL comes from api(), which rereads landavia.server and rewrites
 * the public page constants as it goes, so those constants follow the server of the latest
 * request. Logged-in calls start from auth(), which copies the current User's id and token when
 * the call is built. Calls with several files run an Uploads chain: it uploads the files one by
 * one, collects their URLs into the parameters, then posts the call.
 */
package com.landavia.westerndoctorservice.dao;

import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkImage;
import com.landavia.lib.android.network.NetworkJsonData;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.network.NetworkParameters;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.User;

import org.json.JSONObject;

/**
 * The server's calls. Each one runs through NetworkHttp and answers its listener with the id the
 * caller gave (the list calls that take no id answer with the id their callers switch on).
 * Calls made for a logged-in doctor carry the userID and token of User.getInstance().
 * <p>
 * The server is api.&lt;usingUrl&gt;. The Java system property landavia.server ("host:port")
 * replaces it; it is read again whenever a URL is built, and the page constants below are
 * refreshed with it.
 */
public class LandaviaApi {
	/**
	 * Used when landavia.server is unset or blank: usingUrl, the api. host of the calls and the
	 * apis. host of the service pages are all built from it.
	 */
	private static final String DOMAIN = "site-one.example";
	private static final String API_PATH = "/api.php/doctorappApiV3/";

	/** The bare domain: pages live on "api." and "www." of it. */
	public static String usingUrl;
	/** Service pages, e.g. ServiceUrlData + "hrecord-record/list-web-view?cid=" + cid. */
	public static String ServiceUrlData;
	/** QR code image, completed with "u=" + userID + "&kid=1". */
	public static String API_INFO_CODE;
	/** Statistics page, completed with "userID=" + id + "&token=" + token. */
	public static String SCOUNTER;
	/** Product page, completed with identify + "&token=…&uid=…&address=…". */
	public static String PRODUCTDET;
	/** Terms of the private-doctor service. */
	public static String readservice;

	static {
		// Runs once when the class loads, so the public constants hold URLs before any page reads
		// them, even if no request has been made yet; the returned base is dropped here.
		api();
	}

	/**
	 * Base URL of the calls, read from landavia.server each time. Also refreshes the constants.
	 */
	private static String api() {
		// Read on every call rather than cached, so a property set after class load takes effect
		// for the next request and for the next refresh of the constants.
		String server = System.getProperty("landavia.server");
		String base;
		if (server == null || server.trim().length() == 0) {
			usingUrl = DOMAIN;
			base = "http://api." + DOMAIN;
			ServiceUrlData = "http://apis." + DOMAIN + "/";
		} else {
			server = server.trim();
			String host = server.indexOf(':') < 0 ? server : server.substring(0, server.indexOf(':'));
			// "api." and "www." can't be put before an IP address; *.localhost is the loopback.
			usingUrl = host.matches("[0-9.]+") ? "localhost" + server.substring(host.length()) : server;
			// With the property set, calls and service pages share one origin, with no api. or
			// apis. prefix.
			base = "http://" + server;
			ServiceUrlData = base + "/";
		}
		base += API_PATH;
		API_INFO_CODE = base + "qrCode?";
		SCOUNTER = base + "scounter?";
		PRODUCTDET = base + "productDetail?identify=";
		readservice = base + "serviceTerms";
		// get, post and the uploads append the endpoint name to this; by now the static fields
		// have already been overwritten.
		return base;
	}

	private static NetworkParameters params() {
		// A fresh, empty set for calls without login. Each call gets its own, so parameters never
		// carry over between requests.
		return new NetworkParameters();
	}

	/** Parameters with the logged-in doctor's userID and token. */
	private static NetworkParameters auth() {
		// User is read when the call is built. A call made before login or after logout sends
		// whatever id and token User holds at that moment, as empty strings when they are null.
		NetworkParameters params = new NetworkParameters();
		params.add("userID", text(User.getInstance().getId()));
		params.add("token", text(User.getInstance().getToken()));
		return params;
	}

	private static String text(String value) {
		// Every string parameter passes through this, so a null argument is sent as an empty value
		// rather than being dropped or sent as null.
		return value == null ? "" : value;
	}

	private static boolean isEmpty(String value) {
		// Tells whether a file path was given. An empty path counts as null, so it never starts an
		// upload.
		return value == null || value.length() == 0;
	}

	private static void get(String method, NetworkParameters params, int id, NetworkListener listener) {
		// The URL is rebuilt through api() for each request, so a changed landavia.server applies
		// from the next call on. The LandaviaApplication instance is handed to NetworkJsonData.
		NetworkHttp.request(id, new NetworkJsonData(api() + method, params,
				NetworkJsonData.HTTPMETHOD_GET, LandaviaApplication.getInstance()), listener);
	}

	private static void post(String method, NetworkParameters params, int id, NetworkListener listener) {
		// The same as get except for the HTTP method: the parameter set goes out with POST.
		NetworkHttp.request(id, new NetworkJsonData(api() + method, params,
				NetworkJsonData.HTTPMETHOD_POST, LandaviaApplication.getInstance()), listener);
	}

	/** A call with one file: multipart with the file as part Filedata, a plain POST without it. */
	private static void upload(String method, NetworkParameters params, String filePath, int id,
			NetworkListener listener) {
		// No file, or an empty path, falls back to a plain POST with the same parameters. That
		// lets text-only messages and file calls share one method.
		if (isEmpty(filePath)) {
			post(method, params, id, listener);
		} else {
			// The parameters go out in the same multipart request as the file.
			NetworkHttp.request(id, new NetworkImage(api() + method, params, filePath), listener);
		}
	}

	/**
	 * A call with several files: each file is uploaded on its own to uploadFile (no login needed:
	 * userRegister uses it too), its URL goes into the parameter of the same index, then the call
	 * is posted. A failure ends the chain and reaches the caller's onError.
	 */
	private static void uploadAll(String method, NetworkParameters params, String[] keys,
			String[] paths, int id, NetworkListener listener) {
		// The chain runs through callbacks: next() issues one request, and onComplete calls next()
		// again. The files therefore go up one after another, and the caller's call is posted only
		// after the last of them.
		new Uploads(method, params, keys, paths, id, listener).next();
	}

	/**
	 * State of one multi-file call. keys and paths are parallel arrays: the URL returned for
	 * paths[i] is stored under keys[i]. onDao, next and onComplete share the index, which advances
	 * only in onComplete, so onDao stores under the key of the file whose upload is running.
	 */
	private static class Uploads implements NetworkListener {
		private final String method;
		/**
		 * The caller's own parameter object. onDao adds the uploaded URLs to it, and it is the
		 * object finally posted.
		 */
		private final NetworkParameters params;
		private final String[] keys;
		private final String[] paths;
		private final int id;
		private final NetworkListener listener;
		/**
		 * Position in paths. next() moves it past empty paths, and onComplete moves it past the
		 * finished file.
		 */
		private int index = 0;

		Uploads(String method, NetworkParameters params, String[] keys, String[] paths, int id,
				NetworkListener listener) {
			this.method = method;
			this.params = params;
			this.keys = keys;
			this.paths = paths;
			this.id = id;
			this.listener = listener;
		}

		void next() {
			// Null or empty paths are skipped and their keys never added. For example,
			// userRegister with no avatar but a certificate moves index from 0 to 1, and only
			// certifi is set.
			while (index < paths.length && isEmpty(paths[index])) {
				index++;
			}
			if (index < paths.length) {
				// The upload uses a fresh parameter set with no userID or token. Its replies go to
				// this object, not to the caller's listener, but carry the caller's id.
				NetworkHttp.request(id, new NetworkImage(api() + "uploadFile", params(), paths[index]), this);
			} else {
				// Once every path is done or skipped, the real call is posted with the collected
				// URLs. From then on the caller's listener receives the replies directly.
				post(method, params, id, listener);
			}
		}

		@Override
		public void onError(int id, int code, String msg) {
			// Upload errors reach the caller's listener with the id of the upload request, which
			// is the caller's id.
			listener.onError(id, code, msg);
		}

		@Override
		public void onDao(int id, JSONObject data) {
			// The URL is read from data.url in the reply. A reply without a data object stores an
			// empty string, so the call still goes ahead, without that file's URL.
			JSONObject file = data.optJSONObject("data");
			params.add(keys[index], file == null ? "" : file.optString("url"));
		}

		@Override
		public void onComplete(int id) {
			// Moves past the finished file and chains to the next one. The final post is therefore
			// made from inside the last upload's completion callback.
			index++;
			next();
		}
	}

	// ---- account ----

	public static void getVersion(NetworkListener listener, int id) {
		get("getVersion", params(), id, listener);
	}

	public static void login(String account, String password, int id, NetworkListener listener) {
		// Starts from params(), not auth(): only the account and password are sent.
		NetworkParameters params = params();
		params.add("account", text(account));
		params.add("password", text(password));
		post("login", params, id, listener);
	}

	public static void logout(int id, NetworkListener listener) {
		// Sends nothing but the current userID and token.
		post("logout", auth(), id, listener);
	}

	public static void sendSmsCode(String phone, NetworkListener listener, int id) {
		NetworkParameters params = params();
		params.add("phone", text(phone));
		post("sendSmsCode", params, id, listener);
	}

	public static void userRegister(String avatarPath, String name, String password, String phone,
			String hospitalId, String departmentId, String clinicalId, String referrerPhone,
			String smsCode, String certificatePath, int id, NetworkListener listener) {
		// The form starts from an empty set without userID and token. When given, the avatar and
		// certificate are uploaded first, and their URLs are posted under avatar and certifi.
		NetworkParameters params = params();
		params.add("name", text(name));
		params.add("password", text(password));
		params.add("phone", text(phone));
		params.add("hospital_id", text(hospitalId));
		params.add("dept_id", text(departmentId));
		params.add("clinical_id", text(clinicalId));
		params.add("referrer_phone", text(referrerPhone));
		params.add("code", text(smsCode));
		uploadAll("userRegister", params, new String[] { "avatar", "certifi" },
				new String[] { avatarPath, certificatePath }, id, listener);
	}

	public static void getPwd(String phone, String smsCode, String password, int id, NetworkListener listener) {
		// Uses the phone and SMS code in place of the login pair, so it starts from params().
		NetworkParameters params = params();
		params.add("phone", text(phone));
		params.add("code", text(smsCode));
		params.add("password", text(password));
		post("getPwd", params, id, listener);
	}

	public static void updatePwd(String oldPassword, String newPassword, int id, NetworkListener listener) {
		// The old and new passwords are added after the userID and token.
		NetworkParameters params = auth();
		params.add("oldPassword", text(oldPassword));
		params.add("password", text(newPassword));
		post("updatePwd", params, id, listener);
	}

	public static void getUserInfo(int id, NetworkListener listener) {
		get("getUserInfo", auth(), id, listener);
	}

	/**
	 * Changes one field of the profile: 1 phone, 2 specialities, 3 introduction, 4 name,
	 * 5 department id, 6 clinical title id, 7 bookable "0"/"1", 8 hospital id.
	 */
	public static void getUpdateInfo(String type, String value, NetworkListener listener, int id) {
		// type and value are sent as strings as given; the numbering above belongs to the server,
		// and nothing here checks it.
		NetworkParameters params = auth();
		params.add("type", text(type));
		params.add("value", text(value));
		post("getUpdateInfo", params, id, listener);
	}

	public static void UpdateAvatar(String filePath, int id, NetworkListener listener) {
		// With an empty filePath, upload posts the call without a file.
		upload("UpdateAvatar", auth(), filePath, id, listener);
	}

	public static void updateDoctorWorkCode(String filePath, int id, NetworkListener listener) {
		upload("updateDoctorWorkCode", auth(), filePath, id, listener);
	}

	public static void getCodeByDoctorID(int id, NetworkListener listener) {
		get("getCodeByDoctorID", auth(), id, listener);
	}

	public static void HaveNewMessage(int id, NetworkListener listener) {
		get("HaveNewMessage", auth(), id, listener);
	}

	public static void OenPrivateDoc(int id, NetworkListener listener) {
		post("OenPrivateDoc", auth(), id, listener);
	}

	/**
	 * The departmentList, clinicalList and hospitalList calls are fetched without userID or token.
	 */
	public static void departmentList(int id, NetworkListener listener) {
		get("departmentList", params(), id, listener);
	}

	public static void clinicalList(int id, NetworkListener listener) {
		get("clinicalList", params(), id, listener);
	}

	public static void hospitalList(int id, NetworkListener listener) {
		get("hospitalList", params(), id, listener);
	}

	/** The hospitals of an area (a province, city or district id), a page of them. */
	public static void hospitalList(int start, int count, String areaId, int id, NetworkListener listener) {
		// start and count page the result; a null areaId is sent as an empty value.
		NetworkParameters params = params();
		params.add("start", start);
		params.add("count", count);
		params.add("area_id", text(areaId));
		get("hospitalList", params, id, listener);
	}

	/** The area of an IP address; an empty one asks for the caller's own. */
	public static void getIP(String ip, int id, NetworkListener listener) {
		// A null ip is also sent empty, which by the comment above asks for the caller's own area.
		NetworkParameters params = params();
		params.add("ip", text(ip));
		get("getIP", params, id, listener);
	}

	public static void help(int id, NetworkListener listener, String content) {
		// The text is posted together with the login pair.
		NetworkParameters params = auth();
		params.add("content", text(content));
		post("help", params, id, listener);
	}

	// ---- patients ----

	/** List id 1 new friends, 2 the private-service patients with their last message, 3 invitations. */
	public static void getAddDoctorNewFriends(int id, int start, int count, NetworkListener listener) {
		// One id both picks the list on the server, sent as list, and tags the reply to the
		// listener. For example, id 2 fetches the private-service patients and is answered under
		// 2.
		NetworkParameters params = auth();
		params.add("list", id);
		params.add("start", start);
		params.add("count", count);
		get("getAddDoctorNewFriends", params, id, listener);
	}

	/** The doctor's users of one type (1 registered … 6); the reply comes back under id = userType. */
	public static void getUsertList(int start, int count, int userType, NetworkListener listener) {
		// The reply id is userType itself, so a screen that loads several types at once can tell
		// the replies apart: type 3 is answered under id 3.
		NetworkParameters params = auth();
		params.add("start", start);
		params.add("count", count);
		params.add("user_type", userType);
		get("getUsertList", params, userType, listener);
	}

	public static void getUserByCid(String userType, String cid, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("user_type", text(userType));
		params.add("cid", text(cid));
		get("getUserByCid", params, id, listener);
	}

	public static void addNewfriend(String cid, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("cid", text(cid));
		post("addNewfriend", params, id, listener);
	}

	public static void inviteVisitlog(String content, String phone, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("content", text(content));
		params.add("phone", text(phone));
		post("inviteVisitlog", params, id, listener);
	}

	/** Binds ("1") or unbinds ("2") a device of a patient. */
	public static void operateDevice(String cid, String deviceNo, String action, NetworkListener listener, int id) {
		// action is sent as given, "1" or "2" as the comment above says; nothing here checks it.
		NetworkParameters params = auth();
		params.add("cid", text(cid));
		params.add("device", text(deviceNo));
		params.add("action", text(action));
		post("operateDevice", params, id, listener);
	}

	public static void vip(String cid, String doctorId, String orderId, NetworkListener listener, int id) {
		NetworkParameters params = auth();
		params.add("cid", text(cid));
		params.add("doctor_id", text(doctorId));
		params.add("order_id", text(orderId));
		post("vip", params, id, listener);
	}

	public static void getDoctorList(NetworkListener listener, int id) {
		get("getDoctorList", auth(), id, listener);
	}

	public static void getAddRegisterUser(String account, String name, String tel, String sex,
			NetworkListener listener, int id) {
		// The four add methods share addUser. Fields a kind does not use are passed as empty
		// strings; a registered user, for instance, has no device or age.
		addUser("getAddRegisterUser", account, name, tel, sex, "", "", listener, id);
	}

	public static void getAddDeviceUser(String account, String name, String tel, String sex, String device,
			NetworkListener listener, int id) {
		addUser("getAddDeviceUser", account, name, tel, sex, device, "", listener, id);
	}

	public static void getAddTargetUser(String name, String tel, String sex, String age,
			NetworkListener listener, int id) {
		// This kind has no account, so account is empty and age is filled in instead.
		addUser("getAddTargetUser", "", name, tel, sex, "", age, listener, id);
	}

	public static void getAddVIPUser(String account, String name, String tel, String sex, String device,
			NetworkListener listener, int id) {
		addUser("getAddVIPUser", account, name, tel, sex, device, "", listener, id);
	}

	private static void addUser(String method, String account, String name, String tel, String sex,
			String device, String age, NetworkListener listener, int id) {
		// All six fields are always sent after the login pair, whichever kind of user is being
		// added.
		NetworkParameters params = auth();
		params.add("account", text(account));
		params.add("name", text(name));
		params.add("tel", text(tel));
		params.add("sex", text(sex));
		params.add("device", text(device));
		params.add("age", text(age));
		post(method, params, id, listener);
	}

	public static void getAppointmentList(int id, int start, int count, NetworkListener listener) {
		// start and count page the appointments after the login pair.
		NetworkParameters params = auth();
		params.add("start", start);
		params.add("count", count);
		get("getAppointmentList", params, id, listener);
	}

	// ---- health data ----

	/** The days with measurements of one type (0 systolic, 1 diastolic, 2 heart rate, 3 blood sugar). */
	public static void userMeasureDate(String cid, int type, int id, NetworkListener listener) {
		// type is sent as an integer measurement kind from the list above.
		NetworkParameters params = auth();
		params.add("cid", text(cid));
		params.add("type", type);
		get("userMeasureDate", params, id, listener);
	}

	/** The chart of one type from start to end ("Y-M-D"), by hour (0), day (1) or month (2). */
	public static void measureList(String cid, int type, String startTime, String endTime, int typeTime,
			int id, NetworkListener listener) {
		// startTime and endTime pass through unchecked; typeTime picks the grouping.
		NetworkParameters params = auth();
		params.add("cid", text(cid));
		params.add("type", type);
		params.add("startTime", text(startTime));
		params.add("endTime", text(endTime));
		params.add("typeTime", typeTime);
		get("measureList", params, id, listener);
	}

	// ---- private-doctor chat ----

	public static void getDoctorSuggestList(int start, int count, String cid, int id, NetworkListener listener) {
		// start and count page the advice given to the patient cid.
		NetworkParameters params = auth();
		params.add("start", start);
		params.add("count", count);
		params.add("cid", text(cid));
		get("getDoctorSuggestList", params, id, listener);
	}

	/** Advice to a patient: a text, a picture, a voice or, with aid, an article whose URL is the content. */
	public static void addSuggest(String content, String imagePath, String audioPath, String cid, String aid,
			int id, NetworkListener listener) {
		// content is sent whatever the type, so for an article it carries the article URL.
		NetworkParameters params = auth();
		params.add("content", text(content));
		params.add("cid", text(cid));
		params.add("aid", text(aid));
		// aid wins, then a picture, then a voice, else plain text. For example, with aid empty,
		// imagePath "/a.jpg" and audioPath "/b.amr", the type is "1".
		String type = !isEmpty(aid) ? "3" : !isEmpty(imagePath) ? "1" : !isEmpty(audioPath) ? "2" : "0";
		params.add("type", type);
		// Only one file goes up: the picture when given, else the voice. In the example above,
		// /b.amr is not sent; with neither path, upload posts without a file.
		upload("addSuggest", params, !isEmpty(imagePath) ? imagePath : audioPath, id, listener);
	}

	public static void deleteRedPoint(String cid, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("cid", text(cid));
		// cid picks the patient whose conversation is posted to deleteRedPoint.
		post("deleteRedPoint", params, id, listener);
	}

	// ---- online help ----

	/** The conversations with the partners of one type, a page of them. */
	public static void getMessageList(int start, int count, int cidType, int id, NetworkListener listener) {
		// Served by the server's getOnlineMessageList; the article-message overload with the same
		// Java name below calls getMessageList instead.
		NetworkParameters params = auth();
		params.add("start", start);
		params.add("count", count);
		params.add("cid_type", cidType);
		get("getOnlineMessageList", params, id, listener);
	}

	/** The messages with one partner, newest first; cid 0 is the platform's help desk. */
	public static void getMessageRecodeList(int start, int count, int id, int cid, int cidType,
			NetworkListener listener) {
		// cid and cid_type are sent as integers; by the comment above, cid 0 selects the help
		// desk.
		NetworkParameters params = auth();
		params.add("start", start);
		params.add("count", count);
		params.add("cid", cid);
		params.add("cid_type", cidType);
		get("getMessageRecodeList", params, id, listener);
	}

	public static void sendService(int cid, int cidType, String content, String imagePath, String audioPath,
			int id, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("cid", cid);
		params.add("cid_type", cidType);
		params.add("content", text(content));
		// The same order as addSuggest without the article case: picture "1", then voice "2", else
		// text "0".
		params.add("type", !isEmpty(imagePath) ? "1" : !isEmpty(audioPath) ? "2" : "0");
		// The file chosen here matches the type above, so type "1" always carries the picture and
		// "2" the voice.
		upload("sendService", params, !isEmpty(imagePath) ? imagePath : audioPath, id, listener);
	}

	// ---- articles ----

	public static void getIndexNumber(int id, NetworkListener listener) {
		get("getIndexNumber", auth(), id, listener);
	}

	public static void getArticlList(int id, NetworkListener listener, int start, int count) {
		// Unlike getArtList, start and count are integers here.
		NetworkParameters params = auth();
		params.add("start", start);
		params.add("count", count);
		get("getArticlList", params, id, listener);
	}

	/** The doctor's articles with a tag (0 all) to send to a patient. */
	public static void getArtList(int id, String tag, String start, String count, NetworkListener listener) {
		// start and count arrive as strings and pass through text(), so a null page is sent as
		// empty values.
		NetworkParameters params = auth();
		params.add("tag", text(tag));
		params.add("start", text(start));
		params.add("count", text(count));
		get("getArtList", params, id, listener);
	}

	public static void articldet(int id, NetworkListener listener, String artId) {
		NetworkParameters params = auth();
		// The article id goes out as artID, as in the other article calls.
		params.add("artID", text(artId));
		get("articldet", params, id, listener);
	}

	public static void articldel(int id, NetworkListener listener, String artId) {
		NetworkParameters params = auth();
		params.add("artID", text(artId));
		post("articldel", params, id, listener);
	}

	/** Likes ("1") or withdraws the like ("2"). */
	public static void praiseOrNO(int id, NetworkListener listener, String artId, String praise) {
		NetworkParameters params = auth();
		params.add("artID", text(artId));
		params.add("praise", text(praise));
		post("praiseOrNO", params, id, listener);
	}

	public static void commReply(int id, NetworkListener listener, String commentId, String content) {
		NetworkParameters params = auth();
		params.add("commentID", text(commentId));
		params.add("content", text(content));
		post("commReply", params, id, listener);
	}

	public static void sendArticl(String content, String title, String imagePath1, String imagePath2,
			String imagePath3, String type, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("content", text(content));
		// articletype carries the type argument alongside the title and content.
		params.add("title", text(title));
		params.add("articletype", text(type));
		// Up to three pictures are uploaded first and their URLs posted as pic1, pic2 and pic3. An
		// empty path leaves its key out; for example, one picture given as imagePath2 sets only
		// pic2.
		uploadAll("sendArticl", params, new String[] { "pic1", "pic2", "pic3" },
				new String[] { imagePath1, imagePath2, imagePath3 }, id, listener);
	}

	/** Edits an article: oldimage names the kept pictures, e.g. "a.jpg|b.jpg". */
	public static void fixArt(String content, String title, String imagePath1, String imagePath2,
			String imagePath3, String type, int id, NetworkListener listener, String oldimage, String artId) {
		NetworkParameters params = auth();
		params.add("content", text(content));
		params.add("title", text(title));
		params.add("articletype", text(type));
		// oldimage lists the pictures to keep. If no picture is added, all three paths are empty
		// and the edit is posted at once.
		params.add("oldimage", text(oldimage));
		params.add("artID", text(artId));
		// New pictures are uploaded exactly as in sendArticl before the edit is posted.
		uploadAll("fixArt", params, new String[] { "pic1", "pic2", "pic3" },
				new String[] { imagePath1, imagePath2, imagePath3 }, id, listener);
	}

	public static void getFansList(int id, NetworkListener listener, int start, int count) {
		NetworkParameters params = auth();
		params.add("start", start);
		params.add("count", count);
		get("getFansList", params, id, listener);
	}

	/** The messages about the doctor's articles. */
	public static void getMessageList(int id, NetworkListener listener, int start, int count) {
		// This shares its Java name with the online-help list above, but takes its parameters in a
		// different order and calls a different endpoint.
		NetworkParameters params = auth();
		params.add("start", start);
		params.add("count", count);
		get("getMessageList", params, id, listener);
	}

	// ---- products, devices and orders ----

	/** The doctor's products of a type with their sales. */
	public static void getLandaviaProduct(int id, NetworkListener listener, String type, int start, int count) {
		NetworkParameters params = auth();
		// type is a string here, followed by integer paging.
		params.add("type", text(type));
		params.add("start", start);
		params.add("count", count);
		get("getLandaviaProduct", params, id, listener);
	}

	public static void getGoodsList(int id, NetworkListener listener, String type, int start, int count) {
		NetworkParameters params = auth();
		params.add("type", text(type));
		params.add("start", start);
		params.add("count", count);
		get("getGoodsList", params, id, listener);
	}

	/** The doctor's bought (salesType 0) or sold (1) devices and boxes of a product. */
	public static void getDeviceRecordList(int productType, int salesType, String identify, int start, int count,
			int id, NetworkListener listener) {
		NetworkParameters params = auth();
		// productType and salesType are integers; identify is sent as a string.
		params.add("productType", productType);
		params.add("salesType", salesType);
		params.add("identify", text(identify));
		params.add("start", start);
		params.add("count", count);
		get("getDeviceRecordList", params, id, listener);
	}

	public static void getBoxDeviceList(String boxNumber, String recordType, int start, int count, int id,
			NetworkListener listener) {
		NetworkParameters params = auth();
		// boxNumber and recordType are sent as strings with integer paging.
		params.add("boxNumber", text(boxNumber));
		params.add("recordType", text(recordType));
		params.add("start", start);
		params.add("count", count);
		get("getBoxDeviceList", params, id, listener);
	}

	/** 2 sells the device to the customer, 3 stocks it, 4 returns it, 5 takes it back. */
	public static void deviceOperate(int operateType, int productType, String deviceSn, String customerId,
			String customerType, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		// operateType is sent as given, one of the codes above. customer_id and customer_type go
		// out as empty values when null.
		params.add("operateType", operateType);
		params.add("productType", productType);
		params.add("deviceNO", text(deviceSn));
		params.add("customer_id", text(customerId));
		params.add("customer_type", text(customerType));
		post("deviceOperate", params, id, listener);
	}

	public static void getCustomer(int customerType, int start, int count, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		// customerType is sent under the key type.
		params.add("type", customerType);
		params.add("start", start);
		params.add("count", count);
		get("getCustomer", params, id, listener);
	}

	/** Asks the superior for more products: goods is the JSON array of the products and counts. */
	public static void requestAddProduct(String goods, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		// goods is JSON text built by the caller and sent unparsed as a single parameter.
		params.add("goods", text(goods));
		post("requestAddProduct", params, id, listener);
	}

	/** Product orders of the doctor; the reply comes back under id 1. */
	public static void getOrderProductList(int start, int count, int status, NetworkListener listener) {
		// Both product-order lists share orders() and its fixed reply id.
		orders("getOrderProductList", start, count, status, listener);
	}

	/** Product orders of the doctor's subordinates; the reply comes back under id 1. */
	public static void getProductOrderFenxiaoList(int start, int count, int status, NetworkListener listener) {
		orders("getProductOrderFenxiaoList", start, count, status, listener);
	}

	private static void orders(String method, int start, int count, int status, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("start", start);
		params.add("count", count);
		params.add("status", status);
		get(method, params, 1, listener);
	}

	/** Service orders; the reply comes back under id 1. */
	public static void getServiceOrderList(int start, int count, int status, int type, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("start", start);
		params.add("count", count);
		params.add("status", status);
		// Also answered under id 1, with type added to the paging and status.
		params.add("type", type);
		get("getServiceOrderList", params, 1, listener);
	}

	public static void makeSureOrder(String ordid, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("ordid", text(ordid));
		post("makeSureOrder", params, id, listener);
	}

	/** Sets the pay status: 0 unpaid, 1 paid. */
	public static void getPorderOptpay(String ordid, int payStatus, NetworkListener listener, int id) {
		NetworkParameters params = auth();
		params.add("ordid", text(ordid));
		// payStatus goes out as the integer paystatus.
		params.add("paystatus", payStatus);
		post("getPorderOptpay", params, id, listener);
	}

	/** Sets the order status: 1 ordered, 2 shipped, 3 received. */
	public static void getPorderOptStatus(String ordid, int status, NetworkListener listener, int id) {
		NetworkParameters params = auth();
		params.add("ordid", text(ordid));
		// status is sent as an integer with the order id ordid.
		params.add("status", status);
		post("getPorderOptStatus", params, id, listener);
	}

	public static void companysList(int id, NetworkListener listener) {
		get("companysList", auth(), id, listener);
	}

	/** The doctor's organisations: type 1 managed, 2 belonged to, 3 community. */
	public static void getHospitalList(String type, int id, NetworkListener listener, int start, int count) {
		NetworkParameters params = auth();
		// type is a string, "1" to "3" by the comment above.
		params.add("type", text(type));
		params.add("start", start);
		params.add("count", count);
		get("getHospitalList", params, id, listener);
	}

	// ---- recommendations ----

	public static void getRecommendDoctor(String name, String phone, String hospital, String department,
			String level, int id, NetworkListener listener) {
		// Every field of the recommended doctor goes out as a string, with department sent as
		// dept.
		NetworkParameters params = auth();
		params.add("name", text(name));
		params.add("phone", text(phone));
		params.add("hospital", text(hospital));
		params.add("dept", text(department));
		params.add("level", text(level));
		post("getRecommendDoctor", params, id, listener);
	}

	/** Adds a picture to a recommendation of a kind ("doctor", "goods", "organ"). */
	public static void getThreeUploadImg(String recommendId, String filePath, String kind, int number, int id,
			NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("id", text(recommendId));
		params.add("kind", text(kind));
		// number is sent as an integer. With an empty filePath, upload posts the call without a
		// picture.
		params.add("number", number);
		upload("getThreeUploadImg", params, filePath, id, listener);
	}

	public static void getNewRecommendGoods(String photoPath, String permitPath, String name, String type,
			String specifications, String manufacturer, String contact, String phone, String price,
			String freight, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("name", text(name));
		params.add("type", text(type));
		params.add("specifications", text(specifications));
		params.add("manufacturer", text(manufacturer));
		params.add("contact", text(contact));
		params.add("phone", text(phone));
		params.add("price", text(price));
		params.add("freight", text(freight));
		// The product photo and permit are uploaded first, and their URLs posted under pic and
		// permit.
		uploadAll("getNewRecommendGoods", params, new String[] { "pic", "permit" },
				new String[] { photoPath, permitPath }, id, listener);
	}

	public static void getNewRecommendOrgan(String photoPath, String licencePath, String name, String address,
			String phone, String contact, String contactPhone, String city, String level, String doctorNum,
			String introduction, int id, NetworkListener listener) {
		NetworkParameters params = auth();
		params.add("name", text(name));
		params.add("address", text(address));
		params.add("phone", text(phone));
		params.add("contact", text(contact));
		params.add("contact_phone", text(contactPhone));
		params.add("city", text(city));
		params.add("level", text(level));
		params.add("doctor_num", text(doctorNum));
		params.add("intro", text(introduction));
		// The photo and licence go up first; the organisation is then posted with their URLs under
		// pic and licence.
		uploadAll("getNewRecommendOrgan", params, new String[] { "pic", "licence" },
				new String[] { photoPath, licencePath }, id, listener);
	}
}
