// Stand-in for the app's server (part of stubs/server): a patient's measurements, by day and as charts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.StubServer.Request;

/**
 * Measure rows are {cid, type, time, value}; types 0 systolic, 1 diastolic, 2 heart rate,
 * 3 blood sugar. Chart values are whole numbers: blood sugar is sent in tenths of mmol/L.
 */
class Measures {
	/** Band lines per type: value, label, colour. */
	private static final Object[][][] BANDS = {
			{ { 90, "90", "0x3399ff" }, { 120, "120", "0x33cc66" }, { 140, "140", "0xff9933" }, { 180, "180", "0xff3333" } },
			{ { 60, "60", "0x3399ff" }, { 80, "80", "0x33cc66" }, { 90, "90", "0xff9933" }, { 110, "110", "0xff3333" } },
			{ { 50, "50", "0x3399ff" }, { 60, "60", "0x33cc66" }, { 100, "100", "0xff9933" }, { 120, "120", "0xff3333" } },
			{ { 39, "3.9", "0x3399ff" }, { 61, "6.1", "0x33cc66" }, { 78, "7.8", "0xff9933" }, { 111, "11.1", "0xff3333" } } };

	/** A patient's measurements of a type (-1: all), oldest first. */
	static List<JsonObject> of(Store store, String cid, int type) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject m : store.where("measures", "cid", cid)) {
			if (type < 0 || m.get("type").getAsInt() == type) {
				rows.add(m);
			}
		}
		rows.sort((a, b) -> Long.compare(Api.time(a, "time"), Api.time(b, "time")));
		return rows;
	}

	static JsonObject last(Store store, String cid, int type) {
		List<JsonObject> rows = of(store, cid, type);
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}

	static String value(int type, double v) {
		return type == 3 ? String.format("%.1f", v) : String.valueOf(Math.round(v));
	}

	/** "血糖 6.1mmol/L". */
	static String text(JsonObject m) {
		int type = m.get("type").getAsInt();
		return Api.MEASURE_NAMES[type] + " " + value(type, m.get("value").getAsDouble()) + Api.MEASURE_UNITS[type];
	}

	private static int chartValue(int type, double v) {
		return (int) Math.round(type == 3 ? v * 10 : v);
	}

	/** {dateInfo: {year: {month: {day: count}}}} of the days with measurements of the type. */
	static JsonObject dates(Store store, Request r, JsonObject patient) {
		JsonObject years = new JsonObject();
		if (patient != null) {
			for (JsonObject m : of(store, Api.s(patient, "id"), r.getInt("type", 3))) {
				LocalDate day = Api.day(Api.time(m, "time"));
				String y = String.valueOf(day.getYear());
				String mo = String.valueOf(day.getMonthValue());
				String d = String.valueOf(day.getDayOfMonth());
				if (!years.has(y)) {
					years.add(y, new JsonObject());
				}
				JsonObject months = years.getAsJsonObject(y);
				if (!months.has(mo)) {
					months.add(mo, new JsonObject());
				}
				JsonObject days = months.getAsJsonObject(mo);
				days.addProperty(d, days.has(d) ? days.get(d).getAsInt() + 1 : 1);
			}
		}
		JsonObject reply = Api.ok();
		reply.add("dateInfo", years);
		return reply;
	}

	/**
	 * {measureDate: {showName, maxnum, minnum, count, lastDate, yBand, data}} from startTime to
	 * endTime ("Y-M-D"): each measurement by hour (typeTime 0, x = hour + 1), or the average by day
	 * (1, x = day of month) or by month (2, x = month).
	 */
	static JsonObject chart(Store store, Request r, JsonObject patient) {
		int type = Math.max(0, Math.min(3, r.getInt("type", 3)));
		int typeTime = r.getInt("typeTime", 1);
		LocalDate from = parse(r.get("startTime"));
		LocalDate to = parse(r.get("endTime"));
		Map<Integer, List<JsonObject>> groups = new TreeMap<>();
		List<JsonObject> points = new ArrayList<>();
		if (patient != null && from != null && to != null) {
			long start = from.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
			long end = to.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
			for (JsonObject m : of(store, Api.s(patient, "id"), type)) {
				long t = Api.time(m, "time");
				if (t < start || t >= end) {
					continue;
				}
				if (typeTime == 0) {
					points.add(point(type, Integer.parseInt(Api.date(t, "H")) + 1, List.of(m)));
				} else {
					LocalDate day = Api.day(t);
					groups.computeIfAbsent(typeTime == 1 ? day.getDayOfMonth() : day.getMonthValue(),
							k -> new ArrayList<>()).add(m);
				}
			}
		}
		for (Map.Entry<Integer, List<JsonObject>> g : groups.entrySet()) {
			points.add(point(type, g.getKey(), g.getValue()));
		}
		JsonObject chart = new JsonObject();
		chart.addProperty("showName", Api.MEASURE_NAMES[type]);
		int max = 0;
		int min = Integer.MAX_VALUE;
		String lastDate = "";
		for (JsonObject p : points) {
			max = Math.max(max, p.get("yValue").getAsInt());
			min = Math.min(min, p.get("yValue").getAsInt());
			lastDate = Api.s(p, "xValue");
		}
		chart.addProperty("maxnum", max);
		chart.addProperty("minnum", points.isEmpty() ? 0 : min);
		chart.addProperty("count", points.size());
		chart.addProperty("lastDate", lastDate);
		JsonArray bands = new JsonArray();
		int below = 0;
		for (Object[] b : BANDS[type]) {
			JsonObject band = new JsonObject();
			band.addProperty("color", (String) b[2]);
			band.addProperty("height", (Integer) b[0] - below);
			band.addProperty("label", (String) b[1]);
			band.addProperty("value", (Integer) b[0]);
			below = (Integer) b[0];
			bands.add(band);
		}
		chart.add("yBand", bands);
		chart.add("data", Api.array(points));
		JsonObject reply = Api.ok();
		reply.add("measureDate", chart);
		return reply;
	}

	private static JsonObject point(int type, int x, List<JsonObject> ms) {
		double sum = 0;
		for (JsonObject m : ms) {
			sum += m.get("value").getAsDouble();
		}
		double avg = sum / ms.size();
		JsonObject p = new JsonObject();
		p.addProperty("cnt", ms.size());
		p.addProperty("xLabel", x);
		p.addProperty("xValue", Api.s(ms.get(0), "time"));
		p.addProperty("yLabel", value(type, avg) + Api.MEASURE_UNITS[type]);
		p.addProperty("yValue", chartValue(type, avg));
		return p;
	}

	private static LocalDate parse(String ymd) {
		String[] p = ymd.split("-");
		try {
			return LocalDate.of(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Rows of a patient's measurements by day: date → values by type. */
	static Map<LocalDate, String[]> byDay(Store store, String cid) {
		Map<LocalDate, String[]> days = new TreeMap<>((a, b) -> b.compareTo(a));
		for (JsonObject m : of(store, cid, -1)) {
			String[] row = days.computeIfAbsent(Api.day(Api.time(m, "time")), k -> new String[4]);
			int type = m.get("type").getAsInt();
			String v = value(type, m.get("value").getAsDouble());
			row[type] = row[type] == null ? v : row[type] + " / " + v;
		}
		return new LinkedHashMap<>(days);
	}
}
