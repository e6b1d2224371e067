// Stand-in for the app's server (part of stubs/server): its in-memory store, loaded from seed.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tables of JSON rows by name (doctors, patients, measures, products, devices, orders, articles …),
 * the issued tokens and SMS codes, and the uploaded files. A time written "@-2 08:30" in the seed
 * is two days before the start at 08:30, kept as epoch seconds.
 */
public class Store {
	private static final Pattern RELATIVE_TIME = Pattern.compile("@(-?\\d+) (\\d\\d):(\\d\\d)");

	public final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
	/** Token → doctor id. */
	public final Map<String, String> tokens = new LinkedHashMap<>();
	/** Phone → the last SMS code sent to it and not used yet. */
	public final Map<String, String> smsCodes = new LinkedHashMap<>();
	/** File name → content, served under /files/. */
	public final Map<String, byte[]> files = new LinkedHashMap<>();
	/** The app version offered by getVersion. */
	public JsonObject version = new JsonObject();
	final Random random = new Random();
	private final AtomicInteger lastId = new AtomicInteger(100000);

	static Store load(InputStream in) {
		Store store = new Store();
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		seed = store.times(seed).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			if (e.getKey().equals("version")) {
				store.version = e.getValue().getAsJsonObject();
			} else if (e.getKey().equals("files")) {
				for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet()) {
					store.files.put(f.getKey(), Pages.placeholder(f.getKey(), f.getValue().getAsString()));
				}
			} else if (e.getKey().equals("measures")) {
				store.measures(e.getValue().getAsJsonArray());
			} else {
				List<JsonObject> rows = store.table(e.getKey());
				for (JsonElement row : e.getValue().getAsJsonArray()) {
					rows.add(row.getAsJsonObject());
				}
			}
		}
		return store;
	}

	/** Replaces the relative times of the seed by epoch seconds. */
	private JsonElement times(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
				o.add(m.getKey(), times(m.getValue()));
			}
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement m : e.getAsJsonArray()) {
				a.add(times(m));
			}
			return a;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			Matcher m = RELATIVE_TIME.matcher(e.getAsString());
			if (m.matches()) {
				return new JsonPrimitive(String.valueOf(epoch(Integer.parseInt(m.group(1)),
						Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))));
			}
		}
		return e;
	}

	private static long epoch(int days, int hour, int minute) {
		return LocalDate.now().plusDays(days).atTime(LocalTime.of(hour, minute))
				.atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** Seed measures come as {cid, type, values: ["-2 08:30 6.1", …]}; the store keeps one row each. */
	private void measures(JsonArray groups) {
		List<JsonObject> rows = table("measures");
		for (JsonElement g : groups) {
			JsonObject group = g.getAsJsonObject();
			for (JsonElement v : group.getAsJsonArray("values")) {
				String[] parts = v.getAsString().split(" ");
				String[] time = parts[1].split(":");
				JsonObject row = new JsonObject();
				row.addProperty("cid", group.get("cid").getAsString());
				row.addProperty("type", group.get("type").getAsInt());
				row.addProperty("time", epoch(Integer.parseInt(parts[0]), Integer.parseInt(time[0]),
						Integer.parseInt(time[1])));
				row.addProperty("value", Double.parseDouble(parts[2]));
				rows.add(row);
			}
		}
	}

	public synchronized List<JsonObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	/** The first row of a table whose key has the value, or null. */
	public synchronized JsonObject find(String table, String key, String value) {
		for (JsonObject row : table(table)) {
			if (value != null && value.equals(Api.s(row, key))) {
				return row;
			}
		}
		return null;
	}

	/** The rows of a table whose key has the value. */
	public synchronized List<JsonObject> where(String table, String key, String value) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject row : table(table)) {
			if (value != null && value.equals(Api.s(row, key))) {
				rows.add(row);
			}
		}
		return rows;
	}

	public String newId() {
		return String.valueOf(lastId.incrementAndGet());
	}

	/** The SMS code last sent to a phone and not used yet, or null. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}
}
