/*
 * Stand-in for the game's REST servers (events leaderboard, ML data sync, tracking): a small HTTP
 * server on 127.0.0.1 speaking their protocol. A POST (any path) carries the form field "data" =
 * {"c":controller,"a":action,"d":{...}}; the answer is {"s":true|false,"c":..,"a":..,"d":{...}}.
 * events/refreshLeaderBoard upserts the posted entry (d.Member, d.Score) when given and answers
 * d.lb = the JSON text of [{"Member":..,"Score":..}] by score, highest first; mlData/save and
 * track/sync answer s:true; any other c/a answers s:false. Every posted d is kept (received).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	private final Map<String, Integer> leaderboard = new HashMap<String, Integer>();
	private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
	private HttpServer server;

	/** Binds 127.0.0.1 on a free port and returns the base URL "http://127.0.0.1:PORT". */
	public String start() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The d objects posted so far for controller c and action a, oldest first. */
	public synchronized List<JSONObject> received(String c, String a) {
		List<JSONObject> list = received.get(c + "/" + a);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String data = null;
			for (String field : body.split("&")) {
				int eq = field.indexOf('=');
				if (eq > 0 && URLDecoder.decode(field.substring(0, eq), "UTF-8").equals("data")) {
					data = URLDecoder.decode(field.substring(eq + 1), "UTF-8");
				}
			}
			if (!"POST".equals(ex.getRequestMethod()) || data == null) {
				send(ex, 400, "expected a POST with form field data");
				return;
			}
			send(ex, 200, answer(new JSONObject(data)).toString());
		} catch (JSONException | IllegalArgumentException e) {
			send(ex, 400, "bad request: " + e.getMessage());
		}
	}

	private synchronized JSONObject answer(JSONObject req) throws JSONException {
		String c = req.getString("c");
		String a = req.getString("a");
		JSONObject d = req.optJSONObject("d");
		if (d == null) {
			d = new JSONObject();
		}
		List<JSONObject> list = received.get(c + "/" + a);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			received.put(c + "/" + a, list);
		}
		list.add(d);

		boolean ok = true;
		JSONObject out = new JSONObject();
		if (c.equals("events") && a.equals("refreshLeaderBoard")) {
			if (d.has("Member") && d.has("Score")) {
				leaderboard.put(d.getString("Member"), d.getInt("Score"));
			}
			List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(leaderboard.entrySet());
			rows.sort((x, y) -> x.getValue().equals(y.getValue())
					? x.getKey().compareTo(y.getKey()) : Integer.compare(y.getValue(), x.getValue()));
			JSONArray lb = new JSONArray();
			for (Map.Entry<String, Integer> row : rows) {
				lb.put(new JSONObject().put("Member", row.getKey()).put("Score", row.getValue().intValue()));
			}
			out.put("lb", lb.toString());
		} else if (!(c.equals("mlData") && a.equals("save")) && !(c.equals("track") && a.equals("sync"))) {
			ok = false;
		}
		return new JSONObject().put("s", ok).put("c", c).put("a", a).put("d", out);
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
