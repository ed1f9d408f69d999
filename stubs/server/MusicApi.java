/*
 * Stands in for the music search API that NetUtil.getMusic asks, and for the song files that its
 * results point at. `java stubs/server/MusicApi.java <port>` serves it on 127.0.0.1:<port>; the app
 * reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so each request comes in
 * proxy form and is answered by its path alone, whatever the host:
 *   GET /music/search/{type}/{page}?keyword=K  the songs of source {type} whose name or artist
 *       holds K, ignoring case, 10 a page, as a JSON array; an empty page or an unknown source
 *       answers an object with a ResponseStatus member.
 *   GET /file/{type}/{song}/{key}  the bytes of that song's file for that URL key.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MusicApi {
	/** Name, artist, length and the URL keys that the song has, under each source code of res array spingvalue. */
	static final Map<String, String[][]> CATALOG = Map.of(
		"wy", new String[][] {
			{"晴天", "周杰伦", "04:29", "Flac Sq Hq Lq Listen Pic Lrc"},
			{"七里香", "周杰伦", "04:59", "Hq Lq Listen"},
			{"稻香", "周杰伦", "03:43", "Aac Hq Listen Lrc"},
			{"夜曲", "周杰伦", "03:46", "Flac Listen"},
			{"青花瓷", "周杰伦", "03:59", "Sq Hq Lq Listen Copy"},
			{"简单爱", "周杰伦", "04:30", "Lq Listen"},
			{"告白气球", "周杰伦", "03:35", "Flac Aac Sq Hq Lq Listen Pic"},
			{"双截棍", "周杰伦", "03:21", "Hq Listen"},
			{"听妈妈的话", "周杰伦", "04:25", "Hq Lq Listen"},
			{"花海", "周杰伦", "04:24", "Sq Listen"},
			{"东风破", "周杰伦", "05:13", "Flac Hq Listen"},
			{"蒲公英的约定", "周杰伦", "04:07", "Lq Listen Lrc"},
			{"十年", "陈奕迅", "03:25", "Sq Hq Listen"},
			{"红豆", "王菲", "", "Hq Listen"}},
		"qq", new String[][] {
			{"晴天", "周杰伦", "04:30", "Hq Lq Listen"},
			{"江南", "林俊杰", "04:27", "Flac Aac Listen Pic"},
			{"Love Story", "Taylor Swift", "03:55", "Aac Lq Listen"}},
		"kg", new String[][] {{"浮夸", "陈奕迅", "04:46", "Sq Hq Listen"}},
		"kw", new String[][] {{"后来", "刘若英", "05:41", "Hq Lq Listen"}},
		"xm", new String[][] {{"平凡之路", "朴树", "05:01", "Flac Hq Listen"}},
		"bd", new String[][] {{"小幸运", "田馥甄", "04:25", "Lq Listen"}});
	static final String[] KEYS = {"Flac", "Aac", "Sq", "Hq", "Lq", "Listen", "Copy", "Lrc", "Pic"};

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/music/search/", MusicApi::search);
		server.createContext("/file/", MusicApi::file);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	static void search(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String type = path[3];
		int page = Integer.parseInt(path[4]);
		String keyword = "";
		for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
			if (pair.startsWith("keyword="))
				keyword = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8).toLowerCase();
		String[][] songs = CATALOG.getOrDefault(type, new String[0][]);
		StringBuilder json = new StringBuilder();
		int matches = 0;
		for (int i = 0; i < songs.length; i++) {
			if (!(songs[i][0] + "\n" + songs[i][1]).toLowerCase().contains(keyword) || ++matches <= (page - 1) * 10 || matches > page * 10)
				continue;
			List<String> has = Arrays.asList(songs[i][3].split(" "));
			json.append(json.length() == 0 ? "[" : ",").append("{\"SongName\":\"").append(songs[i][0])
				.append("\",\"Artist\":\"").append(songs[i][1]).append("\",\"Length\":\"").append(songs[i][2])
				.append("\",\"BitRate\":\"").append(has.contains("Flac") ? "999" : has.contains("Sq") ? "320" : "128")
				.append("\",\"KlokLrc\":\"\"");
			for (String key : KEYS)
				json.append(",\"").append(key).append("Url\":\"").append(has.contains(key)
					? "http://" + exchange.getRequestHeaders().getFirst("Host") + "/file/" + type + "/" + i + "/" + key : "").append("\"");
			json.append("}");
		}
		answer(exchange, 200, (json.length() == 0 ? "{\"ResponseStatus\":{\"Message\":\"no result\"}}" : json + "]").getBytes(StandardCharsets.UTF_8));
	}

	static void file(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String[][] songs = CATALOG.getOrDefault(path[2], new String[0][]);
		int song = Integer.parseInt(path[3]);
		if (song >= songs.length || !Arrays.asList(songs[song][3].split(" ")).contains(path[4])) {
			answer(exchange, 404, new byte[0]);
			return;
		}
		answer(exchange, 200, (songs[song][1] + "-" + songs[song][0] + " " + path[4] + "\n").repeat(2000).getBytes(StandardCharsets.UTF_8));
	}

	static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
