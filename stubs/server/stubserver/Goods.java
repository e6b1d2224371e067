// Stand-in for the app's server (part of stubs/server): devices, boxes and product orders.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Request;

/**
 * Device rows are {deviceNO, identify, boxNumber, owner, seller, customer, status, lastTime}:
 * the owner bought it, the seller sold it to the customer. Status: 0 不可售, 1 可销售, 2 售出中,
 * 3 已售出, 4 退货中, 5 已退货, 6 已绑定, 7 已解绑, 8 已收回.
 */
class Goods {
	private static String s(JsonObject o, String key) {
		return Api.s(o, key);
	}

	private static void need(boolean condition, String msg) {
		if (!condition) {
			throw new Fail(400, msg);
		}
	}

	/** Bought (salesType/recordType 0: owner) or sold (1: seller) by the doctor. */
	private static boolean mine(JsonObject device, JsonObject d, String salesType) {
		return s(device, salesType.equals("1") ? "seller" : "owner").equals(s(d, "id"));
	}

	private static JsonObject row(JsonObject device, String boxNumber) {
		JsonObject row = new JsonObject();
		row.addProperty("boxNumber", boxNumber);
		row.addProperty("deviceNO", s(device, "deviceNO"));
		row.addProperty("lastTime", s(device, "lastTime"));
		row.addProperty("status", device.get("status").getAsInt());
		return row;
	}

	/** data: [rows], a box standing for its devices, newest first. */
	static JsonObject records(Store store, Request r, JsonObject d) {
		Map<String, JsonObject> boxes = new LinkedHashMap<>();
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject device : store.where("devices", "identify", r.get("identify"))) {
			if (!mine(device, d, r.get("salesType"))) {
				continue;
			}
			String box = s(device, "boxNumber");
			if (box.isEmpty()) {
				rows.add(row(device, ""));
				continue;
			}
			JsonObject row = boxes.get(box);
			if (row == null) {
				row = row(device, box);
				boxes.put(box, row);
				rows.add(row);
			} else if (Api.time(device, "lastTime") > Api.time(row, "lastTime")) {
				row.addProperty("lastTime", s(device, "lastTime"));
			}
		}
		rows.sort(Api.newestFirst("lastTime"));
		return Api.ok(Api.array(Api.page(rows, r)));
	}

	/** data: [the doctor's devices in the box]. */
	static JsonObject box(Store store, Request r, JsonObject d) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject device : store.where("devices", "boxNumber", r.get("boxNumber"))) {
			if (mine(device, d, r.get("recordType"))) {
				JsonObject row = row(device, r.get("boxNumber"));
				row.remove("boxNumber");
				rows.add(row);
			}
		}
		return Api.ok(Api.array(Api.page(rows, r)));
	}

	/** 2 sells to the customer, 3 stocks, 4 returns, 5 takes a sold device back. */
	static JsonObject operate(Store store, Request r, JsonObject d) {
		JsonObject device = store.find("devices", "deviceNO", r.get("deviceNO"));
		need(device != null, "设备不存在");
		String me = s(d, "id");
		int status = device.get("status").getAsInt();
		switch (r.get("operateType")) {
		case "2":
			need(s(device, "owner").equals(me), "这不是您的设备");
			need(status == 1 || status == 8, "设备不可出售");
			need(!r.get("customer_id").isEmpty(), "请选择客户");
			device.addProperty("seller", me);
			device.addProperty("customer", r.get("customer_id"));
			device.addProperty("status", 3);
			break;
		case "3":
			need(!(s(device, "owner").equals(me) && status == 1), "设备已经入库");
			need(s(device, "seller").isEmpty() || status == 8, "设备已售出");
			device.addProperty("owner", me);
			device.addProperty("status", 1);
			break;
		case "4":
			need(s(device, "owner").equals(me), "这不是您的设备");
			need(status == 1 || status == 0, "设备不能退货");
			device.addProperty("status", 5);
			break;
		case "5":
			need(s(device, "seller").equals(me), "这不是您售出的设备");
			need(status != 8, "设备已经收回");
			device.addProperty("customer", "");
			device.addProperty("status", 8);
			break;
		default:
			throw new Fail(400, "操作不对");
		}
		device.addProperty("lastTime", Api.now());
		return Api.status("0", "操作成功");
	}

	/** Keeps a request to the superior for more of some products: [{identify, addProductCount}, …]. */
	static JsonObject requestAddProduct(Store store, Request r, JsonObject d) {
		JsonArray goods = new JsonArray();
		for (JsonElement e : Api.parseArray(r.get("goods"))) {
			JsonObject item = e.getAsJsonObject();
			need(store.find("products", "identify", s(item, "identify")) != null, "产品不存在");
			int count;
			try {
				count = Integer.parseInt(s(item, "addProductCount"));
			} catch (NumberFormatException ex) {
				count = 0;
			}
			need(count > 0, "请输入要补充的产品数量");
			JsonObject row = new JsonObject();
			row.addProperty("identify", s(item, "identify"));
			row.addProperty("name", s(item, "name"));
			row.addProperty("count", count);
			goods.add(row);
		}
		need(goods.size() > 0, "请输入要补充的产品数量");
		JsonObject request = new JsonObject();
		request.addProperty("id", store.newId());
		request.addProperty("doctor_id", s(d, "id"));
		request.add("goods", goods);
		request.addProperty("create_time", Api.now());
		store.table("restocks").add(request);
		return Api.status("0", "已发送");
	}

	/** The doctor's orders (key buyer_id) or subordinates' (seller_id): status 3 received, else not yet. */
	static JsonObject orders(Store store, Request r, JsonObject d, String key) {
		List<JsonObject> rows = new ArrayList<>();
		boolean received = r.get("status").equals("3");
		for (JsonObject o : store.where("orders", key, s(d, "id"))) {
			if (received == s(o, "status").equals("3")) {
				rows.add(Api.pick(o, "ordid", "contact", "tel", "addr", "paystatus", "express", "expressnumber",
						"expressfee", "status", "c_time", "p_time", "r_time", "remark", "productname", "desp",
						"price", "amount", "mytype", "total"));
				rows.get(rows.size() - 1).addProperty("pic", Api.abs(r, s(o, "pic")));
			}
		}
		rows.sort(Api.newestFirst("c_time"));
		return Api.ok(Api.list(rows, r));
	}

	private static JsonObject order(Store store, Request r, JsonObject d) {
		JsonObject o = store.find("orders", "ordid", r.get("ordid"));
		need(o != null && (s(o, "buyer_id").equals(s(d, "id")) || s(o, "seller_id").equals(s(d, "id"))),
				"订单不存在");
		return o;
	}

	static JsonObject makeSure(Store store, Request r, JsonObject d) {
		JsonObject o = order(store, r, d);
		need(s(o, "buyer_id").equals(s(d, "id")), "只能确认自己的订单");
		o.addProperty("status", "3");
		o.addProperty("r_time", Api.now());
		// OrderFragment reads every reply to its list's listener as a page of orders: an empty one.
		JsonObject reply = Api.status("0", "已确认收货");
		reply.add("data", Api.list(new ArrayList<>(), r));
		return reply;
	}

	static JsonObject setPay(Store store, Request r, JsonObject d) {
		JsonObject o = order(store, r, d);
		String pay = r.get("paystatus");
		if (!pay.equals("0") && !pay.equals("1")) {
			return Api.status("1", "支付状态不对");
		}
		o.addProperty("paystatus", pay);
		return Api.status("0", "修改成功");
	}

	static JsonObject setStatus(Store store, Request r, JsonObject d) {
		JsonObject o = order(store, r, d);
		String status = r.get("status");
		if (!status.equals("1") && !status.equals("2") && !status.equals("3")) {
			return Api.status("1", "订单状态不对");
		}
		o.addProperty("status", status);
		if (status.equals("2")) {
			o.addProperty("p_time", Api.now());
		} else if (status.equals("3")) {
			o.addProperty("r_time", Api.now());
		}
		return Api.status("0", "修改成功");
	}
}
