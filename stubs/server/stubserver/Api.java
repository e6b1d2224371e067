// Stand-in for the app's server (part of stubs/server): the JSON calls, each answered from the store.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Request;

/**
 * Replies are {"status":{"code":"0","msg":…},"data":…} as JsonToModel and the screens read them,
 * with their exceptions (login's and getVersion's top-level fields, getFansList's top-level
 * itemList, the top-level id of the recommendations …). A status code "1" answers a request the
 * screen checks itself (wrong password, refused change); other refusals are HTTP errors, which
 * reach the listener's onError. Times are epoch seconds as text.
 */
class Api {
	static final String[] MEASURE_NAMES = { "收缩压", "舒张压", "心率", "血糖" };
	static final String[] MEASURE_UNITS = { "mmHg", "mmHg", "次/分", "mmol/L" };

	private final Store store;

	Api(Store store) {
		this.store = store;
	}

	// ---- helpers ----

	static String s(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static JsonObject status(String code, String msg) {
		JsonObject status = new JsonObject();
		status.addProperty("code", code);
		status.addProperty("msg", msg);
		JsonObject reply = new JsonObject();
		reply.add("status", status);
		return reply;
	}

	static JsonObject ok() {
		return status("0", "成功");
	}

	static JsonObject ok(JsonElement data) {
		JsonObject reply = ok();
		reply.add("data", data);
		return reply;
	}

	/** {"totalCount": "n", "itemList": [the page]}. */
	static JsonObject list(List<JsonObject> all, Request r) {
		JsonObject data = new JsonObject();
		data.addProperty("totalCount", String.valueOf(all.size()));
		data.add("itemList", array(page(all, r)));
		return data;
	}

	/** The rows from start, at most count of them (20 when not given). */
	static List<JsonObject> page(List<JsonObject> all, Request r) {
		int start = Math.max(0, r.getInt("start", 0));
		int count = Math.max(0, r.getInt("count", 20));
		return all.subList(Math.min(start, all.size()), Math.min(all.size(), start + count));
	}

	static JsonArray array(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		rows.forEach(a::add);
		return a;
	}

	/** A row with the keys of another, every value as text. */
	static JsonObject pick(JsonObject from, String... keys) {
		JsonObject o = new JsonObject();
		for (String key : keys) {
			o.addProperty(key, s(from, key));
		}
		return o;
	}

	static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	static long time(JsonObject o, String key) {
		try {
			return Long.parseLong(s(o, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static Comparator<JsonObject> newestFirst(String key) {
		return (a, b) -> Long.compare(time(b, key), time(a, key));
	}

	/** An absolute URL for a path the server serves ("/files/…"); other values stay. */
	static String abs(Request r, String url) {
		return url.startsWith("/") ? r.base + url : url;
	}

	/** Keeps the path of a URL that points at the server's own files. */
	static String rel(String url) {
		int i = url.indexOf("/files/");
		return i >= 0 && url.startsWith("http") ? url.substring(i) : url;
	}

	static boolean isMobile(String phone) {
		return phone.matches("1\\d{10}");
	}

	private static void need(boolean condition, String msg) {
		if (!condition) {
			throw new Fail(400, msg);
		}
	}

	/** The doctor of the request's userID and token; an HTTP 401 otherwise. */
	JsonObject doctor(Request r) {
		String id = store.tokens.get(r.get("token"));
		if (id == null || !id.equals(r.get("userID"))) {
			throw new Fail(401, "登录已失效，请重新登录");
		}
		return store.find("doctors", "id", id);
	}

	/** Keeps the uploaded file (part Filedata) and answers its path. */
	String saveFile(Request r) {
		if (r.file == null) {
			return null;
		}
		String name = r.fileName == null ? "" : r.fileName;
		String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
		String file = store.newId() + ext;
		store.files.put(file, r.file);
		return "/files/" + file;
	}

	/** The file of the request: its part Filedata, or a URL given in the parameter. */
	String file(Request r, String key) {
		String saved = saveFile(r);
		return saved != null ? saved : rel(r.get(key));
	}

	private JsonObject patient(JsonObject doctor, String cid) {
		JsonObject p = store.find("patients", "id", cid);
		return p != null && s(doctor, "id").equals(s(p, "doctor_id")) ? p : null;
	}

	private String titleOf(String table, String id) {
		JsonObject row = store.find(table, "id", id);
		return row == null ? "" : s(row, "title_name");
	}

	// ---- dispatch ----

	JsonObject call(String method, Request r) {
		switch (method) {
		case "getVersion": return getVersion(r);
		case "login": return login(r);
		case "logout": store.tokens.remove(r.get("token")); return ok();
		case "sendSmsCode": return sendSmsCode(r);
		case "userRegister": return userRegister(r);
		case "getPwd": return getPwd(r);
		case "departmentList": return ok(titles("departments"));
		case "clinicalList": return ok(titles("clinicals"));
		case "hospitalList": return hospitalList(r);
		case "getIP": return getIP(r);
		case "uploadFile": return uploadFile(r);
		default:
			return member(method, r, doctor(r));
		}
	}

	private JsonObject member(String method, Request r, JsonObject d) {
		switch (method) {
		case "getUserInfo": return ok(userInfo(d, r));
		case "updatePwd": return updatePwd(r, d);
		case "getUpdateInfo": return getUpdateInfo(r, d);
		case "UpdateAvatar": return setFile(r, d, "avatar");
		case "updateDoctorWorkCode": return setFile(r, d, "certifi");
		case "getCodeByDoctorID": return getCodeByDoctorID(r, d);
		case "HaveNewMessage": return haveNewMessage(d);
		case "OenPrivateDoc": return openPrivateDoc(d);
		case "help": return help(r, d);
		case "getAddDoctorNewFriends": return friends(r, d);
		case "getUsertList": return userList(r, d);
		case "getUserByCid": return userByCid(r, d);
		case "addNewfriend": return addNewfriend(r, d);
		case "inviteVisitlog": return inviteVisitlog(r, d);
		case "operateDevice": return operateDevice(r, d);
		case "vip": return vip(r, d);
		case "getDoctorList": return doctorList();
		case "getAddRegisterUser": return addUser(r, d, "1");
		case "getAddDeviceUser": return addUser(r, d, "2");
		case "getAddTargetUser": return addUser(r, d, "3");
		case "getAddVIPUser": return addUser(r, d, "4");
		case "getAppointmentList": return appointments(r, d);
		case "userMeasureDate": return Measures.dates(store, r, patient(d, r.get("cid")));
		case "measureList": return Measures.chart(store, r, patient(d, r.get("cid")));
		case "getDoctorSuggestList": return suggestList(r, d);
		case "addSuggest": return addSuggest(r, d);
		case "deleteRedPoint": return deleteRedPoint(r, d);
		case "getOnlineMessageList": return onlineList(r, d);
		case "getMessageRecodeList": return serviceList(r, d);
		case "sendService": return sendService(r, d);
		case "getIndexNumber": return indexNumber(d);
		case "getArticlList": return articleList(r, d);
		case "getArtList": return myArticles(r, d);
		case "articldet": return articleDetails(r, d);
		case "articldel": return articleDelete(r, d);
		case "praiseOrNO": return praise(r, d);
		case "commReply": return commentReply(r, d);
		case "sendArticl": return writeArticle(r, d, null);
		case "fixArt": return writeArticle(r, d, ownArticle(r, d));
		case "getFansList": return fans(r, d);
		case "getMessageList": return articleMessages(r, d);
		case "getLandaviaProduct": return products(r, d, true);
		case "getGoodsList": return products(r, d, false);
		case "getDeviceRecordList": return Goods.records(store, r, d);
		case "getBoxDeviceList": return Goods.box(store, r, d);
		case "deviceOperate": return Goods.operate(store, r, d);
		case "getCustomer": return customers(r, d);
		case "requestAddProduct": return Goods.requestAddProduct(store, r, d);
		case "getOrderProductList": return Goods.orders(store, r, d, "buyer_id");
		case "getProductOrderFenxiaoList": return Goods.orders(store, r, d, "seller_id");
		case "getServiceOrderList": return serviceOrders(r, d);
		case "makeSureOrder": return Goods.makeSure(store, r, d);
		case "getPorderOptpay": return Goods.setPay(store, r, d);
		case "getPorderOptStatus": return Goods.setStatus(store, r, d);
		case "companysList": return companys();
		case "getHospitalList": return organizations(r, d);
		case "getRecommendDoctor": return recommend(r, d, "doctor", "name", "phone", "hospital", "dept", "level");
		case "getThreeUploadImg": return recommendPicture(r, d);
		case "getNewRecommendGoods": return recommend(r, d, "goods", "name", "type", "specifications",
				"manufacturer", "contact", "phone", "price", "freight", "pic", "permit");
		case "getNewRecommendOrgan": return recommend(r, d, "organ", "name", "address", "phone", "contact",
				"contact_phone", "city", "level", "doctor_num", "intro", "pic", "licence");
		default:
			throw new Fail(404, "没有这个接口");
		}
	}

	// ---- account ----

	private JsonObject getVersion(Request r) {
		JsonObject reply = ok();
		reply.addProperty("version", s(store.version, "version"));
		reply.addProperty("versionCode", s(store.version, "versionCode"));
		reply.addProperty("file", abs(r, s(store.version, "file")));
		return reply;
	}

	private JsonObject login(Request r) {
		JsonObject d = store.find("doctors", "phone", r.get("account"));
		if (d == null || !s(d, "password").equals(r.params.get("password"))) {
			return status("1", "帐号或密码错误");
		}
		String token = Long.toHexString(store.random.nextLong()) + Long.toHexString(System.nanoTime());
		store.tokens.put(token, s(d, "id"));
		JsonObject reply = status("0", "登录成功");
		reply.addProperty("userID", s(d, "id"));
		reply.addProperty("token", token);
		return reply;
	}

	private JsonObject sendSmsCode(Request r) {
		String phone = r.get("phone");
		need(isMobile(phone), "手机号码格式不正确");
		String code = String.format("%06d", store.random.nextInt(1000000));
		store.smsCodes.put(phone, code);
		// No SMS is sent here: the code is only printed to standard output, although the reply
		// says it was sent.
		System.out.println("[StubServer] SMS code for " + phone + ": " + code);
		return status("0", "验证码已发送");
	}

	private void checkSmsCode(String phone, String code) {
		need(code.equals(store.smsCodes.get(phone)), "验证码错误");
		store.smsCodes.remove(phone);
	}

	private JsonObject userRegister(Request r) {
		String phone = r.get("phone");
		need(isMobile(phone), "手机号码格式不正确");
		need(store.find("doctors", "phone", phone) == null, "该手机号已注册");
		need(!r.get("name").isEmpty(), "请填写姓名");
		need(r.params.getOrDefault("password", "").length() >= 6, "密码不能少于6位");
		need(!r.get("certifi").isEmpty() || r.file != null, "请上传医师资格证");
		checkSmsCode(phone, r.get("code"));
		JsonObject d = new JsonObject();
		String id = store.newId();
		d.addProperty("id", id);
		d.addProperty("phone", phone);
		d.addProperty("password", r.params.get("password"));
		d.addProperty("userName", r.get("name"));
		d.addProperty("dept_id", r.get("dept_id"));
		d.addProperty("clinical_id", r.get("clinical_id"));
		d.addProperty("hospital_id", r.get("hospital_id"));
		JsonObject hospital = store.find("hospitals", "id", r.get("hospital_id"));
		d.addProperty("city", hospital == null ? "" : s(hospital, "city"));
		d.addProperty("referce", r.get("referrer_phone"));
		d.addProperty("avatar", rel(r.get("avatar")));
		d.addProperty("certifi", file(r, "certifi"));
		d.addProperty("goodAtField", "");
		d.addProperty("introduction", "");
		d.addProperty("is_order", "0");
		d.addProperty("type", "2");
		d.addProperty("isEnable", "0");
		d.addProperty("is_private", "");
		d.addProperty("private_status", "0");
		d.addProperty("qrcode", "0");
		store.table("doctors").add(d);
		JsonObject reply = status("0", "注册成功");
		reply.addProperty("userID", id);
		return reply;
	}

	private JsonObject getPwd(Request r) {
		JsonObject d = store.find("doctors", "phone", r.get("phone"));
		need(d != null, "该手机号未注册");
		need(r.params.getOrDefault("password", "").length() >= 6, "密码不能少于6位");
		checkSmsCode(r.get("phone"), r.get("code"));
		d.addProperty("password", r.params.get("password"));
		return status("0", "密码已重置");
	}

	private JsonObject updatePwd(Request r, JsonObject d) {
		if (!s(d, "password").equals(r.params.get("oldPassword"))) {
			return status("1", "原密码错误");
		}
		if (r.params.getOrDefault("password", "").length() < 6) {
			return status("1", "密码不能少于6位");
		}
		d.addProperty("password", r.params.get("password"));
		return status("0", "修改成功");
	}

	JsonObject userInfo(JsonObject d, Request r) {
		JsonObject info = pick(d, "id", "phone", "userName", "dept_id", "clinical_id", "hospital_id", "city",
				"goodAtField", "introduction", "referce", "is_order", "type", "isEnable", "is_private",
				"private_status");
		info.addProperty("dept", titleOf("departments", s(d, "dept_id")));
		info.addProperty("clinical", titleOf("clinicals", s(d, "clinical_id")));
		info.addProperty("hospital", titleOf("hospitals", s(d, "hospital_id")));
		info.addProperty("avatar", abs(r, s(d, "avatar")));
		info.addProperty("certifi", abs(r, s(d, "certifi")));
		return info;
	}

	private JsonObject getUpdateInfo(Request r, JsonObject d) {
		String value = r.get("value");
		switch (r.get("type")) {
		case "1":
			if (!isMobile(value) || store.find("doctors", "phone", value) != null) {
				return status("1", "手机号码不可用");
			}
			d.addProperty("phone", value);
			break;
		case "2": d.addProperty("goodAtField", value); break;
		case "3": d.addProperty("introduction", value); break;
		case "4":
			if (value.isEmpty()) {
				return status("1", "姓名不能为空");
			}
			d.addProperty("userName", value);
			break;
		case "5":
		case "6":
			String table = r.get("type").equals("5") ? "departments" : "clinicals";
			if (store.find(table, "id", value) == null) {
				return status("1", "没有这一项");
			}
			d.addProperty(table.equals("departments") ? "dept_id" : "clinical_id", value);
			break;
		case "7":
			if (!value.equals("0") && !value.equals("1")) {
				return status("1", "取值不对");
			}
			d.addProperty("is_order", value);
			break;
		case "8":
			JsonObject hospital = store.find("hospitals", "id", value);
			if (hospital == null) {
				return status("1", "没有这家医院");
			}
			d.addProperty("hospital_id", value);
			d.addProperty("city", s(hospital, "city"));
			break;
		default:
			return status("1", "不能修改这一项");
		}
		return status("0", "修改成功");
	}

	private JsonObject setFile(Request r, JsonObject d, String key) {
		String path = saveFile(r);
		need(path != null, "请上传图片");
		d.addProperty(key, path);
		JsonObject data = new JsonObject();
		data.addProperty("url", abs(r, path));
		return ok(data);
	}

	/** Keeps a file for a later call (the call itself is checked); no login needed. */
	private JsonObject uploadFile(Request r) {
		String path = saveFile(r);
		need(path != null, "没有文件");
		JsonObject data = new JsonObject();
		data.addProperty("url", abs(r, path));
		data.addProperty("name", path.substring("/files/".length()));
		return ok(data);
	}

	private JsonObject getCodeByDoctorID(Request r, JsonObject d) {
		if (!"1".equals(s(d, "qrcode"))) {
			return status("1", "您还没有开通二维码");
		}
		JsonObject reply = ok();
		reply.addProperty("url", r.base + StubServer.API + "qrCode?u=" + s(d, "id") + "&kid=1");
		return reply;
	}

	private JsonObject haveNewMessage(JsonObject d) {
		JsonObject data = new JsonObject();
		data.addProperty("no_read_num", String.valueOf(unreadReplies(d, null) + unreadServices(d, null)));
		return ok(data);
	}

	private JsonObject openPrivateDoc(JsonObject d) {
		if (!"1".equals(s(d, "isEnable"))) {
			return status("1", "医生资格证书审核中");
		}
		if ("3".equals(s(d, "type")) && "1".equals(s(d, "is_private"))) {
			return status("1", "您已经是私人医生");
		}
		d.addProperty("type", "3");
		d.addProperty("is_private", "0");
		return status("0", "申请已提交，请等待审核");
	}

	private JsonArray titles(String table) {
		JsonArray a = new JsonArray();
		for (JsonObject row : store.table(table)) {
			a.add(pick(row, "id", "title_name"));
		}
		return a;
	}

	private JsonObject hospitalList(Request r) {
		if (!r.params.containsKey("start") && !r.params.containsKey("area_id")) {
			return ok(titles("hospitals"));
		}
		String area = r.get("area_id");
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject h : store.table("hospitals")) {
			if (area.isEmpty() || area.equals(s(h, "province_id")) || area.equals(s(h, "city_id"))
					|| area.equals(s(h, "district_id"))) {
				JsonObject row = pick(h, "id");
				row.addProperty("hospital_name", s(h, "title_name"));
				rows.add(row);
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("totalCount", String.valueOf(rows.size()));
		data.add("list", array(page(rows, r)));
		return ok(data);
	}

	private JsonObject getIP(Request r) {
		String ip = r.get("ip").isEmpty() ? r.remote : r.get("ip");
		JsonObject area = store.find("ipAreas", "ip", ip);
		if (area == null) {
			area = store.find("ipAreas", "ip", "*");
		}
		return ok(pick(area, "province_id", "province_name", "city_id", "city_name"));
	}

	// ---- patients ----

	/** Lists 1 new friends, 2 private-service patients with their last message, 3 invitations. */
	private JsonObject friends(Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		String list = r.get("list");
		if (list.equals("3")) {
			for (JsonObject invite : store.where("invites", "doctor_id", s(d, "id"))) {
				JsonObject user = new JsonObject();
				user.addProperty("id", "");
				user.addProperty("portrait", "");
				user.addProperty("real_name", s(invite, "phone"));
				rows.add(friend(user, "0", "0", s(invite, "phone"), "0", s(invite, "create_time"), ""));
			}
		} else {
			for (JsonObject p : store.where("patients", "doctor_id", s(d, "id"))) {
				JsonObject user = pick(p, "id", "real_name");
				user.addProperty("portrait", abs(r, s(p, "portrait")));
				if (list.equals("1") && !s(p, "friend_status").isEmpty()) {
					rows.add(friend(user, s(p, "friend_status"), "0", s(p, "friend_message"), "0",
							s(p, "friend_time"), ""));
				} else if (list.equals("2") && "1".equals(s(p, "private"))) {
					JsonObject last = lastMessage(d, p);
					rows.add(friend(user, "1", unreadReplies(d, s(p, "id")) > 0 ? "1" : "0", s(last, "content"),
							s(last, "type"), s(last, "create_time"), s(p, "service_end")));
				}
			}
		}
		rows.sort(newestFirst("create_time"));
		return ok(list(rows, r));
	}

	private static JsonObject friend(JsonObject user, String status, String replyStatus, String content, String type,
			String createTime, String treatTime) {
		JsonObject row = new JsonObject();
		row.add("user", user);
		row.addProperty("status", status);
		row.addProperty("reply_status", replyStatus);
		row.addProperty("content", content);
		row.addProperty("type", type);
		row.addProperty("create_time", createTime);
		row.addProperty("treat_time", treatTime);
		return row;
	}

	/** The last advice or reply between the doctor and a patient: {content, type, create_time}. */
	private JsonObject lastMessage(JsonObject d, JsonObject p) {
		JsonObject last = new JsonObject();
		long at = -1;
		for (JsonObject sg : suggests(d, s(p, "id"))) {
			if (time(sg, "create_time") >= at) {
				at = time(sg, "create_time");
				last = pick(sg, "content", "type", "create_time");
			}
			for (JsonElement e : sg.getAsJsonArray("replys")) {
				JsonObject re = e.getAsJsonObject();
				if (time(re, "create_time") >= at) {
					at = time(re, "create_time");
					last = pick(re, "content", "create_time");
					last.addProperty("type", re.getAsJsonArray("images").size() > 0 ? "1"
							: s(re, "voice").isEmpty() ? "0" : "2");
				}
			}
		}
		return last;
	}

	private List<JsonObject> suggests(JsonObject d, String cid) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject sg : store.where("suggests", "doctor_id", s(d, "id"))) {
			if (cid == null || cid.equals(s(sg, "cid"))) {
				rows.add(sg);
			}
		}
		return rows;
	}

	private int unreadReplies(JsonObject d, String cid) {
		int n = 0;
		for (JsonObject sg : suggests(d, cid)) {
			for (JsonElement e : sg.getAsJsonArray("replys")) {
				if (!"1".equals(s(e.getAsJsonObject(), "read"))) {
					n++;
				}
			}
		}
		return n;
	}

	private List<JsonObject> patientsOfType(JsonObject d, String type) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject p : store.where("patients", "doctor_id", s(d, "id"))) {
			boolean booked = store.find("appointments", "cid", s(p, "id")) != null;
			if (type.equals(s(p, "user_type")) || type.equals("6") && "3".equals(s(p, "user_type"))
					|| type.equals("5") && booked) {
				rows.add(p);
			}
		}
		return rows;
	}

	private JsonObject userList(Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject p : patientsOfType(d, r.get("user_type"))) {
			JsonObject row = pick(p, "id", "real_name", "last_day", "user_type");
			row.addProperty("portrait", abs(r, s(p, "portrait")));
			JsonObject m = Measures.last(store, s(p, "id"), -1);
			row.addProperty("measure_msg", m == null ? "暂无测量数据" : Measures.text(m));
			rows.add(row);
		}
		return ok(list(rows, r));
	}

	JsonObject userByCid(Request r, JsonObject d) {
		JsonObject p = patient(d, r.get("cid"));
		if (p == null) {
			JsonObject reply = ok();
			reply.addProperty("data", "");
			return reply;
		}
		JsonObject info = pick(p, "id", "real_name", "uisvip", "gender", "last_day", "birthday", "phone_tel",
				"address", "height", "weight", "device");
		info.addProperty("userTypes", s(p, "user_type"));
		info.addProperty("portrait", abs(r, s(p, "portrait")));
		JsonObject m = Measures.last(store, s(p, "id"), -1);
		info.addProperty("measure_date", m == null ? "0" : s(m, "time"));
		return ok(info);
	}

	private JsonObject addNewfriend(Request r, JsonObject d) {
		JsonObject p = patient(d, r.get("cid"));
		JsonObject reply;
		if (p == null) {
			reply = status("1", "用户不存在");
			reply.addProperty("msg", "用户不存在");
		} else if ("1".equals(s(p, "friend_status"))) {
			reply = status("2", "已经是好友");
			reply.addProperty("msg", "已经是好友");
		} else {
			p.addProperty("friend_status", "1");
			reply = status("0", "添加成功");
			reply.addProperty("msg", "添加成功");
		}
		return reply;
	}

	private JsonObject inviteVisitlog(Request r, JsonObject d) {
		need(!r.get("phone").isEmpty(), "没有手机号");
		JsonObject invite = new JsonObject();
		invite.addProperty("doctor_id", s(d, "id"));
		invite.addProperty("phone", r.get("phone"));
		invite.addProperty("content", r.get("content"));
		invite.addProperty("create_time", now());
		store.table("invites").add(invite);
		return ok();
	}

	private JsonObject operateDevice(Request r, JsonObject d) {
		JsonObject p = patient(d, r.get("cid"));
		need(p != null, "用户不存在");
		String device = r.get("device");
		need(!device.isEmpty(), "请填写设备号");
		JsonObject row = store.find("devices", "deviceNO", device);
		if (r.get("action").equals("1")) {
			need(row == null || s(row, "customer").isEmpty() || s(row, "customer").equals(s(p, "id")), "设备已被绑定");
			p.addProperty("device", device);
			if (row != null) {
				row.addProperty("customer", s(p, "id"));
				row.addProperty("status", 6);
				row.addProperty("lastTime", now());
			}
		} else if (r.get("action").equals("2")) {
			need(device.equals(s(p, "device")), "该用户没有绑定这个设备");
			p.addProperty("device", "");
			if (row != null) {
				row.addProperty("customer", "");
				row.addProperty("status", 7);
				row.addProperty("lastTime", now());
			}
		} else {
			throw new Fail(400, "操作不对");
		}
		return ok();
	}

	private JsonObject vip(Request r, JsonObject d) {
		JsonObject p = patient(d, r.get("cid"));
		need(p != null, "用户不存在");
		if (!r.get("order_id").isEmpty()) {
			JsonObject order = store.find("serviceOrders", "id", r.get("order_id"));
			need(order != null && s(order, "user_id").equals(s(p, "id")), "订单不存在");
			order.addProperty("order_status", "2");
		}
		p.addProperty("user_type", "4");
		p.addProperty("vip_doctor_id", r.get("doctor_id"));
		p.addProperty("uisvip", "会员");
		p.addProperty("last_day", "365");
		return status("0", "开通会员成功");
	}

	private JsonObject doctorList() {
		JsonArray a = new JsonArray();
		for (JsonObject d : store.table("doctors")) {
			JsonObject row = pick(d, "id");
			row.addProperty("name", s(d, "userName"));
			a.add(row);
		}
		return ok(a);
	}

	private JsonObject addUser(Request r, JsonObject d, String type) {
		if (r.get("name").isEmpty() || !isMobile(r.get("tel"))) {
			return status("1", "请填写姓名和手机号");
		}
		for (JsonObject p : store.where("patients", "doctor_id", s(d, "id"))) {
			if (r.get("tel").equals(s(p, "phone_tel"))) {
				return status("1", "该用户已存在");
			}
		}
		JsonObject p = new JsonObject();
		p.addProperty("id", store.newId());
		p.addProperty("doctor_id", s(d, "id"));
		p.addProperty("account", r.get("account"));
		p.addProperty("real_name", r.get("name"));
		p.addProperty("phone_tel", r.get("tel"));
		p.addProperty("gender", r.get("sex").isEmpty() ? "0" : r.get("sex"));
		p.addProperty("age", r.get("age"));
		p.addProperty("birthday", "");
		p.addProperty("address", "");
		p.addProperty("height", "");
		p.addProperty("weight", "");
		p.addProperty("device", r.get("device"));
		p.addProperty("portrait", "");
		p.addProperty("user_type", type);
		p.addProperty("uisvip", type.equals("4") ? "会员" : "普通用户");
		p.addProperty("last_day", type.equals("4") ? "365" : type.equals("3") ? "30" : "");
		p.addProperty("friend_status", "1");
		store.table("patients").add(p);
		JsonObject row = store.find("devices", "deviceNO", r.get("device"));
		if (row != null && !r.get("device").isEmpty()) {
			row.addProperty("customer", s(p, "id"));
			row.addProperty("status", 6);
			row.addProperty("lastTime", now());
		}
		return status("0", "添加成功");
	}

	private JsonObject appointments(Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject a : store.where("appointments", "doctor_id", s(d, "id"))) {
			rows.add(pick(a, "user_name", "user_phone", "appointment_time"));
		}
		rows.sort(newestFirst("appointment_time"));
		return ok(list(rows, r));
	}

	// ---- private-doctor chat ----

	private JsonObject suggestList(Request r, JsonObject d) {
		need(patient(d, r.get("cid")) != null, "用户不存在");
		List<JsonObject> all = suggests(d, r.get("cid"));
		all.sort(newestFirst("create_time").thenComparing((a, b) -> Long.compare(time(b, "id"), time(a, "id"))));
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject sg : all) {
			JsonObject row = pick(sg, "id", "create_time", "content", "type", "duration", "status");
			row.addProperty("url", abs(r, s(sg, "url")));
			row.addProperty("bigImageUrl", abs(r, s(sg, "url")));
			JsonArray replys = new JsonArray();
			for (JsonElement e : sg.getAsJsonArray("replys")) {
				JsonObject re = e.getAsJsonObject();
				JsonObject reply = pick(re, "content", "user_id", "create_time", "duration");
				reply.addProperty("voice", abs(r, s(re, "voice")));
				JsonArray images = new JsonArray();
				for (JsonElement img : re.getAsJsonArray("images")) {
					JsonObject image = new JsonObject();
					image.addProperty("s", abs(r, img.getAsString()));
					image.addProperty("m", abs(r, img.getAsString()));
					images.add(image);
				}
				reply.add("images", images);
				replys.add(reply);
			}
			row.add("replys", replys);
			rows.add(row);
		}
		return ok(list(rows, r));
	}

	private JsonObject addSuggest(Request r, JsonObject d) {
		JsonObject p = patient(d, r.get("cid"));
		need(p != null, "用户不存在");
		String type = r.get("type");
		String path = saveFile(r);
		if (type.equals("1") || type.equals("2")) {
			need(path != null, "没有文件");
		} else if (r.get("content").isEmpty()) {
			return status("1", "内容不能为空");
		}
		JsonObject sg = new JsonObject();
		sg.addProperty("id", store.newId());
		sg.addProperty("doctor_id", s(d, "id"));
		sg.addProperty("cid", s(p, "id"));
		sg.addProperty("type", type.isEmpty() ? "0" : type);
		sg.addProperty("content", r.get("content"));
		sg.addProperty("aid", r.get("aid"));
		sg.addProperty("url", path == null ? "" : path);
		sg.addProperty("duration", type.equals("2") ? Pages.amrMillis(r.file) : "0");
		sg.addProperty("status", "0");
		sg.addProperty("create_time", now());
		sg.add("replys", new JsonArray());
		store.table("suggests").add(sg);
		p.addProperty("private", "1");
		return status("0", "发送成功");
	}

	private JsonObject deleteRedPoint(Request r, JsonObject d) {
		for (JsonObject sg : suggests(d, r.get("cid"))) {
			for (JsonElement e : sg.getAsJsonArray("replys")) {
				e.getAsJsonObject().addProperty("read", "1");
			}
		}
		return ok();
	}

	// ---- online help ----

	private List<JsonObject> services(JsonObject d, String cid, String cidType) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject m : store.where("services", "doctor_id", s(d, "id"))) {
			if (cid.equals(s(m, "cid")) && cidType.equals(s(m, "cid_type"))) {
				rows.add(m);
			}
		}
		rows.sort(newestFirst("create_time").thenComparing((a, b) -> Long.compare(time(b, "id"), time(a, "id"))));
		return rows;
	}

	private int unreadServices(JsonObject d, JsonObject contact) {
		int n = 0;
		for (JsonObject m : store.where("services", "doctor_id", s(d, "id"))) {
			boolean withContact = contact == null
					|| s(contact, "cid").equals(s(m, "cid")) && s(contact, "cid_type").equals(s(m, "cid_type"));
			if (withContact && "0".equals(s(m, "from")) && !"1".equals(s(m, "read"))) {
				n++;
			}
		}
		return n;
	}

	private JsonObject onlineList(Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject c : store.where("contacts", "doctor_id", s(d, "id"))) {
			if (!r.get("cid_type").equals(s(c, "cid_type"))) {
				continue;
			}
			JsonObject row = pick(c, "cid", "cid_name", "cid_phone", "cid_type", "doctor_job", "t_desc");
			row.addProperty("cid_img", abs(r, s(c, "cid_img")));
			List<JsonObject> messages = services(d, s(c, "cid"), s(c, "cid_type"));
			JsonObject last = messages.isEmpty() ? null : messages.get(0);
			row.addProperty("msg_type", s(last, "type"));
			row.addProperty("msg_content", s(last, "content"));
			row.addProperty("msg_last_time", last == null ? "0" : s(last, "create_time"));
			row.addProperty("no_read_num", String.valueOf(unreadServices(d, c)));
			rows.add(row);
		}
		rows.sort(newestFirst("msg_last_time"));
		return ok(list(rows, r));
	}

	private JsonObject contact(JsonObject d, String cid, String cidType) {
		if (cid.equals("0")) {
			return store.find("contacts", "cid", "0");
		}
		for (JsonObject c : store.where("contacts", "doctor_id", s(d, "id"))) {
			if (cid.equals(s(c, "cid")) && cidType.equals(s(c, "cid_type"))) {
				return c;
			}
		}
		throw new Fail(400, "联系人不存在");
	}

	private JsonObject serviceList(Request r, JsonObject d) {
		JsonObject c = contact(d, r.get("cid"), r.get("cid_type"));
		List<JsonObject> all = services(d, r.get("cid"), r.get("cid_type"));
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject m : page(all, r)) {
			JsonObject row = pick(m, "id", "type", "content", "create_time", "duration");
			row.addProperty("from_user_id", s(m, "from"));
			row.addProperty("url", abs(r, s(m, "url")));
			row.addProperty("bigImageUrl", abs(r, s(m, "url")));
			row.addProperty("cid_img", abs(r, s(c, "cid_img")));
			rows.add(row);
			if ("0".equals(s(m, "from"))) {
				m.addProperty("read", "1");
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("totalCount", String.valueOf(all.size()));
		data.add("itemList", array(rows));
		return ok(data);
	}

	private JsonObject sendService(Request r, JsonObject d) {
		contact(d, r.get("cid"), r.get("cid_type"));
		String type = r.get("type").isEmpty() ? "0" : r.get("type");
		String path = saveFile(r);
		need(!type.equals("0") || !r.get("content").isEmpty(), "内容不能为空");
		need(type.equals("0") || path != null, "没有文件");
		addService(d, r.get("cid"), r.get("cid_type"), type, r.get("content"), path, r.file);
		return status("0", "发送成功");
	}

	private JsonObject help(Request r, JsonObject d) {
		need(!r.get("content").isEmpty(), "内容不能为空");
		addService(d, "0", "0", "0", r.get("content"), null, null);
		return status("0", "信息发送成功");
	}

	private void addService(JsonObject d, String cid, String cidType, String type, String content, String path,
			byte[] file) {
		JsonObject m = new JsonObject();
		m.addProperty("id", store.newId());
		m.addProperty("doctor_id", s(d, "id"));
		m.addProperty("cid", cid);
		m.addProperty("cid_type", cidType);
		m.addProperty("from", "1");
		m.addProperty("type", type);
		m.addProperty("content", content);
		m.addProperty("url", path == null ? "" : path);
		m.addProperty("duration", type.equals("2") ? Pages.amrMillis(file) : "0");
		m.addProperty("create_time", now());
		m.addProperty("read", "1");
		store.table("services").add(m);
	}

	// ---- articles ----

	private List<JsonObject> articles(JsonObject d) {
		List<JsonObject> rows = store.where("articles", "userid", s(d, "id"));
		rows.sort(newestFirst("time"));
		return rows;
	}

	private JsonObject indexNumber(JsonObject d) {
		int unread = 0;
		List<JsonObject> messages = store.where("artMessages", "doctor_id", s(d, "id"));
		for (JsonObject m : messages) {
			unread += "1".equals(s(m, "read")) ? 0 : 1;
		}
		JsonObject data = new JsonObject();
		data.addProperty("articleCount", String.valueOf(articles(d).size()));
		data.addProperty("followerCount", String.valueOf(store.where("fans", "doctor_id", s(d, "id")).size()));
		data.addProperty("msgCount", String.valueOf(messages.size()));
		data.addProperty("newMsg", unread == 0 ? "" : String.valueOf(unread));
		return ok(data);
	}

	private JsonObject article(Request r, JsonObject d, JsonObject a) {
		JsonObject row = pick(a, "articletype", "content", "id", "time", "title", "userid");
		JsonArray pics = new JsonArray();
		for (JsonElement pic : a.getAsJsonArray("pic")) {
			pics.add(abs(r, pic.getAsString()));
		}
		row.add("pic", pics);
		JsonArray praise = a.getAsJsonArray("praise");
		row.addProperty("praisenum", String.valueOf(praise.size()));
		row.addProperty("ispraise", praise.contains(d.get("id")) ? "1" : "0");
		row.addProperty("commentnum", String.valueOf(a.getAsJsonArray("comment").size()));
		return row;
	}

	private JsonObject articleList(Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject a : articles(d)) {
			rows.add(article(r, d, a));
		}
		return ok(list(rows, r));
	}

	private JsonObject myArticles(Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		String tag = r.get("tag");
		for (JsonObject a : articles(d)) {
			if (tag.isEmpty() || tag.equals("0") || tag.equals(s(a, "articletype"))) {
				JsonObject row = pick(a, "id", "title");
				row.addProperty("url", r.base + "/article/" + s(a, "id"));
				JsonArray pics = a.getAsJsonArray("pic");
				row.addProperty("pic", pics.size() == 0 ? "" : abs(r, pics.get(0).getAsString()));
				row.addProperty("updated_at", s(a, "time"));
				rows.add(row);
			}
		}
		return ok(list(rows, r));
	}

	private JsonObject ownArticle(Request r, JsonObject d) {
		JsonObject a = store.find("articles", "id", r.get("artID"));
		need(a != null && s(a, "userid").equals(s(d, "id")), "文章不存在");
		return a;
	}

	private JsonObject articleDetails(Request r, JsonObject d) {
		JsonObject a = store.find("articles", "id", r.get("artID"));
		need(a != null, "文章不存在");
		JsonObject data = article(r, d, a);
		JsonArray comments = new JsonArray();
		for (JsonElement e : a.getAsJsonArray("comment")) {
			JsonObject c = pick(e.getAsJsonObject(), "id", "time", "reply", "answer", "name");
			c.addProperty("atid", s(e.getAsJsonObject(), "name"));
			c.addProperty("replyIcon", abs(r, s(e.getAsJsonObject(), "replyIcon")));
			comments.add(c);
		}
		data.add("comment", comments);
		return ok(data);
	}

	private JsonObject articleDelete(Request r, JsonObject d) {
		store.table("articles").remove(ownArticle(r, d));
		return status("0", "删除成功");
	}

	private JsonObject praise(Request r, JsonObject d) {
		JsonObject a = store.find("articles", "id", r.get("artID"));
		need(a != null, "文章不存在");
		JsonArray praise = a.getAsJsonArray("praise");
		praise.remove(d.get("id"));
		if (r.get("praise").equals("1")) {
			praise.add(d.get("id"));
		}
		return ok();
	}

	private JsonObject commentReply(Request r, JsonObject d) {
		String content = r.get("content");
		need(!content.isEmpty() && content.length() <= 1000, "回复内容为1到1000个字");
		for (JsonObject a : articles(d)) {
			for (JsonElement e : a.getAsJsonArray("comment")) {
				if (r.get("commentID").equals(s(e.getAsJsonObject(), "id"))) {
					e.getAsJsonObject().addProperty("answer", content);
					return status("0", "回复成功");
				}
			}
		}
		throw new Fail(400, "评论不存在");
	}

	/** A new article (old == null) or an edit that keeps the pictures named in oldimage. */
	private JsonObject writeArticle(Request r, JsonObject d, JsonObject old) {
		need(!r.get("title").isEmpty() && !r.get("content").isEmpty(), "标题和内容不能为空");
		need(r.get("content").length() <= 2000, "内容不能超过2000字");
		JsonArray pics = new JsonArray();
		if (old != null) {
			Set<String> kept = new LinkedHashSet<>(List.of(r.get("oldimage").split("\\|")));
			for (JsonElement pic : old.getAsJsonArray("pic")) {
				String url = pic.getAsString();
				if (kept.contains(url.substring(url.lastIndexOf('/') + 1))) {
					pics.add(url);
				}
			}
		}
		for (String key : new String[] { "pic1", "pic2", "pic3" }) {
			if (!r.get(key).isEmpty() && pics.size() < 3) {
				pics.add(rel(r.get(key)));
			}
		}
		JsonObject a = old;
		if (a == null) {
			a = new JsonObject();
			a.addProperty("id", store.newId());
			a.addProperty("userid", s(d, "id"));
			a.add("praise", new JsonArray());
			a.add("comment", new JsonArray());
			store.table("articles").add(a);
		}
		a.addProperty("title", r.get("title"));
		a.addProperty("content", r.get("content"));
		a.addProperty("articletype", r.get("articletype"));
		a.add("pic", pics);
		a.addProperty("time", now());
		JsonObject reply = status("0", old == null ? "发表成功" : "修改成功");
		reply.addProperty("id", s(a, "id"));
		return reply;
	}

	private JsonObject fans(Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject f : store.where("fans", "doctor_id", s(d, "id"))) {
			JsonObject row = pick(f, "userName", "time");
			row.addProperty("userIcon", abs(r, s(f, "userIcon")));
			rows.add(row);
		}
		rows.sort(newestFirst("time"));
		JsonObject data = list(rows, r);
		JsonObject reply = ok(data);
		reply.add("itemList", data.get("itemList"));
		return reply;
	}

	private JsonObject articleMessages(Request r, JsonObject d) {
		List<JsonObject> all = store.where("artMessages", "doctor_id", s(d, "id"));
		all.sort(newestFirst("time"));
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject m : page(all, r)) {
			rows.add(pick(m, "msgtype", "atid", "content", "time"));
			m.addProperty("read", "1");
		}
		JsonObject data = new JsonObject();
		data.addProperty("totalCount", String.valueOf(all.size()));
		data.add("itemList", array(rows));
		return ok(data);
	}

	// ---- goods, orders, organisations ----

	/** Products of a type: with the doctor's sales (mine) or everyone's. */
	private JsonObject products(Request r, JsonObject d, boolean mine) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject p : store.table("products")) {
			if (!r.get("type").isEmpty() && !r.get("type").equals(s(p, "type"))) {
				continue;
			}
			int sold = 0;
			for (JsonObject dev : store.where("devices", "identify", s(p, "identify"))) {
				if (!s(dev, "seller").isEmpty() && (!mine || s(dev, "seller").equals(s(d, "id")))) {
					sold++;
				}
			}
			JsonObject row = pick(p, "name", "unit", "remark", "identify");
			row.addProperty("pic", abs(r, s(p, "pic")));
			row.addProperty("saletotal", String.valueOf(sold));
			rows.add(row);
		}
		return ok(list(rows, r));
	}

	private JsonObject customers(Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject c : store.where("customers", "doctor_id", s(d, "id"))) {
			if (r.get("type").isEmpty() || r.get("type").equals(s(c, "type"))) {
				rows.add(pick(c, "uid", "name"));
			}
		}
		return ok(list(rows, r));
	}

	private JsonObject serviceOrders(Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject o : store.where("serviceOrders", "doctor_id", s(d, "id"))) {
			JsonObject row = pick(o, "id", "user_id", "doctor_id", "user_name", "user_phone", "order_time",
					"order_status");
			row.addProperty("doctor_name", s(d, "userName"));
			rows.add(row);
		}
		rows.sort(newestFirst("order_time"));
		return ok(list(rows, r));
	}

	private JsonObject companys() {
		JsonObject data = new JsonObject();
		JsonArray a = new JsonArray();
		store.table("companys").forEach(c -> a.add(pick(c, "company")));
		data.add("itemList", a);
		return ok(data);
	}

	private JsonObject organizations(Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject o : store.where("organizations", "doctor_id", s(d, "id"))) {
			if (r.get("type").equals(s(o, "type"))) {
				JsonObject row = pick(o, "id", "name", "grade", "area", "isPrivate");
				row.addProperty("logo", abs(r, s(o, "logo")));
				rows.add(row);
			}
		}
		return ok(array(page(rows, r)));
	}

	// ---- recommendations ----

	private JsonObject recommend(Request r, JsonObject d, String kind, String... keys) {
		need(!r.get("name").isEmpty(), "请填写名称");
		need(!r.get("phone").isEmpty(), "请填写电话");
		JsonObject row = new JsonObject();
		String id = store.newId();
		row.addProperty("id", id);
		row.addProperty("kind", kind);
		row.addProperty("doctor_id", s(d, "id"));
		for (String key : keys) {
			row.addProperty(key, key.equals("pic") || key.equals("permit") || key.equals("licence")
					? rel(r.get(key)) : r.get(key));
		}
		row.add("pics", new JsonArray());
		row.addProperty("create_time", now());
		store.table("recommendations").add(row);
		JsonObject reply = status("0", "推荐成功");
		reply.addProperty("id", id);
		return reply;
	}

	private JsonObject recommendPicture(Request r, JsonObject d) {
		JsonObject row = store.find("recommendations", "id", r.get("id"));
		need(row != null && s(row, "doctor_id").equals(s(d, "id")), "推荐不存在");
		String path = saveFile(r);
		need(path != null, "请上传图片");
		row.getAsJsonArray("pics").add(path);
		return status("0", "上传成功");
	}

	// ---- shared with the pages ----

	static String date(long epoch, String pattern) {
		return LocalDateTime.ofInstant(Instant.ofEpochSecond(epoch), ZoneId.systemDefault())
				.format(java.time.format.DateTimeFormatter.ofPattern(pattern));
	}

	static LocalDate day(long epoch) {
		return LocalDateTime.ofInstant(Instant.ofEpochSecond(epoch), ZoneId.systemDefault()).toLocalDate();
	}

	static JsonArray parseArray(String json) {
		try {
			return JsonParser.parseString(json).getAsJsonArray();
		} catch (RuntimeException e) {
			throw new Fail(400, "数据格式不对");
		}
	}
}
