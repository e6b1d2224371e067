// Stand-in for the app's server (part of stubs/server): the web pages the app opens, made from the store,
// the QR code image (zxing core) and the placeholder files of the seed.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Request;

/**
 * Pages: statistics (scounter), product (productDetail), private-doctor terms (serviceTerms), a
 * patient's basic data, measurement table, measurement log and health records, an article, the
 * doctor's card (the QR code's target); and the QR code image (qrCode?u=&lt;id&gt;&amp;kid=1).
 */
class Pages {
	private static final String[] USER_TYPES = { "", "注册用户", "设备用户", "目标用户", "会员" };
	private static final String[] ARTICLE_TYPES = { "", "运动", "用药", "饮食", "心情" };

	private final Store store;
	private final Api api;

	Pages(Store store, Api api) {
		this.store = store;
		this.api = api;
	}

	/** The page at a path (under the API or at the root), or null when the path is no page. */
	Object page(String path, Request r) {
		String[] p = path.replaceFirst("^/", "").split("/");
		switch (p[0]) {
		case "qrCode": return qrCode(r);
		case "scounter": return statistics(r);
		case "productDetail": return product(r);
		case "serviceTerms": return html("私人医生服务条款", TERMS);
		case "baseDataWebView": return basics(p.length > 1 ? p[1] : "");
		case "getMeasureDataWebView": return measureTable(r.get("cid"));
		case "measureData": return measureLog(p.length > 3 ? p[3] : "");
		case "hrecord-record": return records(r.get("cid"));
		case "article": return article(r, p.length > 1 ? p[1] : "");
		case "doctor": return card(r, p.length > 1 ? p[1] : "");
		default: return null;
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Raw html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title)
				+ "</title><style>body{font-family:sans-serif;margin:12px;color:#222}h1{font-size:20px}"
				+ "table{border-collapse:collapse;width:100%}td,th{border:1px solid #ccc;padding:6px;text-align:left}"
				+ "th{background:#eef4fb}.muted{color:#777}img{max-width:100%}</style></head><body><h1>" + esc(title)
				+ "</h1>" + body + "</body></html>";
		return new Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static String row(String name, Object value) {
		return "<tr><th>" + esc(name) + "</th><td>" + esc(String.valueOf(value)) + "</td></tr>";
	}

	private JsonObject patient(String cid) {
		JsonObject p = store.find("patients", "id", cid);
		if (p == null) {
			throw new Fail(404, "用户不存在");
		}
		return p;
	}

	private Raw qrCode(Request r) {
		JsonObject d = store.find("doctors", "id", r.get("u"));
		if (d == null) {
			throw new Fail(404, "医生不存在");
		}
		try {
			BitMatrix m = new QRCodeWriter().encode(r.base + "/doctor/" + Api.s(d, "id"), BarcodeFormat.QR_CODE, 300, 300);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < m.getWidth(); x++) {
				for (int y = 0; y < m.getHeight(); y++) {
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
				}
			}
			return new Raw(200, "image/png", png(img));
		} catch (WriterException e) {
			throw new Fail(500, "二维码生成失败");
		}
	}

	private Raw statistics(Request r) {
		String id = store.tokens.get(r.get("token"));
		if (id == null || !id.equals(r.get("userID"))) {
			return new Raw(401, "text/html; charset=utf-8", "<p>请重新登录</p>".getBytes(StandardCharsets.UTF_8));
		}
		JsonObject d = store.find("doctors", "id", id);
		int[] types = new int[5];
		int privates = 0;
		for (JsonObject p : store.where("patients", "doctor_id", id)) {
			int t = Integer.parseInt("0" + Api.s(p, "user_type").replaceAll("\\D", "")) % 5;
			types[t]++;
			privates += "1".equals(Api.s(p, "private")) ? 1 : 0;
		}
		int sold = store.where("devices", "seller", id).size();
		int stock = 0;
		for (JsonObject device : store.where("devices", "owner", id)) {
			stock += device.get("status").getAsInt() == 1 ? 1 : 0;
		}
		StringBuilder b = new StringBuilder("<p>" + esc(Api.s(d, "userName")) + "</p><table>");
		for (int t = 1; t <= 4; t++) {
			b.append(row(USER_TYPES[t], types[t]));
		}
		b.append(row("私人医生服务用户", privates)).append(row("已售设备", sold)).append(row("库存设备", stock))
				.append(row("我的订单", store.where("orders", "buyer_id", id).size()))
				.append(row("下级订单", store.where("orders", "seller_id", id).size()))
				.append(row("服务订单", store.where("serviceOrders", "doctor_id", id).size()))
				.append(row("文章", store.where("articles", "userid", id).size()))
				.append(row("粉丝", store.where("fans", "doctor_id", id).size()))
				.append(row("推荐", store.where("recommendations", "doctor_id", id).size())).append("</table>");
		return html("统计", b.toString());
	}

	private Raw product(Request r) {
		JsonObject p = store.find("products", "identify", r.get("identify"));
		if (p == null) {
			throw new Fail(404, "产品不存在");
		}
		int stock = 0;
		for (JsonObject device : store.where("devices", "identify", Api.s(p, "identify"))) {
			boolean mine = Api.s(device, "owner").equals(r.get("uid"));
			stock += mine && device.get("status").getAsInt() == 1 ? 1 : 0;
		}
		String body = "<img src=\"" + esc(Api.abs(r, Api.s(p, "pic"))) + "\" width=\"96\"><table>"
				+ row("产品", Api.s(p, "name")) + row("单价", Api.s(p, "price") + "元/" + Api.s(p, "unit"))
				+ row("说明", Api.s(p, "remark")) + row("我的库存", stock + Api.s(p, "unit"))
				+ row("收货地址", r.get("address")) + "</table>"
				+ "<p>补充数量 <input id=\"n\" type=\"number\" min=\"0\" value=\"1\"> <button onclick=\"done()\">确定</button></p>"
				+ "<script>function done(){var n=parseInt(document.getElementById('n').value)||0;"
				+ "window.app.setInputResult(n);}</script>";
		return html(Api.s(p, "name"), body);
	}

	private Raw basics(String cid) {
		JsonObject p = patient(cid);
		String gender = "1".equals(Api.s(p, "gender")) ? "男" : "2".equals(Api.s(p, "gender")) ? "女" : "";
		int type = Integer.parseInt("0" + Api.s(p, "user_type").replaceAll("\\D", "")) % 5;
		String body = "<table>" + row("姓名", Api.s(p, "real_name")) + row("性别", gender)
				+ row("生日", Api.s(p, "birthday")) + row("身高", Api.s(p, "height") + " cm")
				+ row("体重", Api.s(p, "weight") + " kg") + row("电话", Api.s(p, "phone_tel"))
				+ row("地址", Api.s(p, "address")) + row("设备", Api.s(p, "device")) + row("类型", USER_TYPES[type])
				+ "</table>";
		return html("基本资料", body);
	}

	private Raw measureTable(String cid) {
		JsonObject p = patient(cid);
		StringBuilder b = new StringBuilder("<p>" + esc(Api.s(p, "real_name")) + "</p><table><tr><th>日期</th>");
		for (int t = 0; t < 4; t++) {
			b.append("<th>").append(Api.MEASURE_NAMES[t]).append("<br><span class=\"muted\">")
					.append(esc(Api.MEASURE_UNITS[t])).append("</span></th>");
		}
		b.append("</tr>");
		for (Map.Entry<LocalDate, String[]> day : Measures.byDay(store, cid).entrySet()) {
			b.append("<tr><td>").append(day.getKey()).append("</td>");
			for (String v : day.getValue()) {
				b.append("<td>").append(v == null ? "" : esc(v)).append("</td>");
			}
			b.append("</tr>");
		}
		return html("测量数据", b.append("</table>").toString());
	}

	private Raw measureLog(String cid) {
		JsonObject p = patient(cid);
		StringBuilder b = new StringBuilder("<p>" + esc(Api.s(p, "real_name")) + "</p><table>");
		java.util.List<JsonObject> all = Measures.of(store, cid, -1);
		for (int i = all.size() - 1; i >= 0; i--) {
			b.append(row(Api.date(Api.time(all.get(i), "time"), "yyyy-MM-dd HH:mm"), Measures.text(all.get(i))));
		}
		if (all.isEmpty()) {
			b.append(row("", "暂无测量数据"));
		}
		return html("测量日志", b.append("</table>").toString());
	}

	private Raw records(String cid) {
		JsonObject p = patient(cid);
		StringBuilder b = new StringBuilder("<p>" + esc(Api.s(p, "real_name")) + "</p>");
		java.util.List<JsonObject> rows = store.where("records", "cid", cid);
		rows.sort(Api.newestFirst("time"));
		for (JsonObject rec : rows) {
			b.append("<h3>").append(esc(Api.s(rec, "title"))).append(" <span class=\"muted\">")
					.append(Api.date(Api.time(rec, "time"), "yyyy-MM-dd")).append("</span></h3><p>")
					.append(esc(Api.s(rec, "content"))).append("</p>");
		}
		if (rows.isEmpty()) {
			b.append("<p class=\"muted\">暂无健康档案</p>");
		}
		return html("健康档案", b.toString());
	}

	private Raw article(Request r, String id) {
		JsonObject a = store.find("articles", "id", id);
		if (a == null) {
			throw new Fail(404, "文章不存在");
		}
		int type = Integer.parseInt("0" + Api.s(a, "articletype").replaceAll("\\D", "")) % 5;
		StringBuilder b = new StringBuilder("<p class=\"muted\">" + ARTICLE_TYPES[type] + " "
				+ Api.date(Api.time(a, "time"), "yyyy-MM-dd HH:mm") + "</p>");
		for (JsonElement pic : a.getAsJsonArray("pic")) {
			b.append("<img src=\"").append(esc(Api.abs(r, pic.getAsString()))).append("\"><br>");
		}
		b.append("<p>").append(esc(Api.s(a, "content")).replace("\n", "<br>")).append("</p><h3>评论</h3>");
		for (JsonElement e : a.getAsJsonArray("comment")) {
			JsonObject c = e.getAsJsonObject();
			b.append("<p><b>").append(esc(Api.s(c, "name"))).append("</b>：").append(esc(Api.s(c, "reply")));
			if (!Api.s(c, "answer").isEmpty()) {
				b.append("<br><span class=\"muted\">回复：").append(esc(Api.s(c, "answer"))).append("</span>");
			}
			b.append("</p>");
		}
		return html(Api.s(a, "title"), b.toString());
	}

	private Raw card(Request r, String id) {
		JsonObject d = store.find("doctors", "id", id);
		if (d == null) {
			throw new Fail(404, "医生不存在");
		}
		JsonObject info = api.userInfo(d, r);
		String body = "<img src=\"" + esc(Api.s(info, "avatar")) + "\" width=\"96\"><table>"
				+ row("医生", Api.s(info, "userName")) + row("医院", Api.s(info, "hospital"))
				+ row("科室", Api.s(info, "dept")) + row("职称", Api.s(info, "clinical"))
				+ row("擅长", Api.s(info, "goodAtField")) + row("简介", Api.s(info, "introduction")) + "</table>";
		return html("医生名片", body);
	}

	private static final String TERMS = "<p>一、私人医生通过本平台为签约用户提供健康咨询、健康建议和随访服务。</p>"
			+ "<p>二、私人医生应具备有效的医师资格证书，并如实填写个人信息。</p>"
			+ "<p>三、私人医生应及时回复用户的咨询，不得泄露用户的健康数据和个人信息。</p>"
			+ "<p>四、平台提供的建议不能代替面诊，紧急情况请用户及时就医。</p>"
			+ "<p>五、申请提交后由平台审核，审核通过后即可开通私人医生服务。</p>";

	// ---- files ----

	static String contentType(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".png") ? "image/png" : p.endsWith(".amr") ? "audio/amr"
				: p.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
	}

	/** A placeholder of the seed: "#rrggbb" a small solid PNG, "amr:n" n seconds of AMR audio. */
	static byte[] placeholder(String name, String spec) {
		if (spec.startsWith("amr:")) {
			int frames = Integer.parseInt(spec.substring(4)) * 50;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
			for (int i = 0; i < frames; i++) {
				out.write(0x3C);
				out.writeBytes(new byte[31]);
			}
			return out.toByteArray();
		}
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.decode(spec));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final int[] AMR_FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

	/** The length of AMR-NB audio in milliseconds (20 ms a frame), "0" for anything else. */
	static String amrMillis(byte[] audio) {
		byte[] magic = "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1);
		if (audio == null || audio.length < magic.length
				|| !new String(audio, 0, magic.length, StandardCharsets.ISO_8859_1).equals("#!AMR\n")) {
			return "0";
		}
		int frames = 0;
		for (int i = magic.length; i < audio.length; frames++) {
			i += 1 + AMR_FRAME_BYTES[(audio[i] >> 3) & 0x0F];
		}
		return String.valueOf(frames * 20);
	}
}
