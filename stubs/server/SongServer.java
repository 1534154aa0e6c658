// Stand-in for the song server, which can't be had here. Run from the project's root:
//   java stubs/server/SongServer.java [port]   (8080 by default; on 127.0.0.1)
// The app's URL stays as written: point the app's JVM at this with http.proxyHost/http.proxyPort.
// It answers the POST form page=N&s_value=yyyyMM with that month's songs from songs.tsv, 10 a page.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SongServer
{
	static final int PAGE_SIZE = 10;

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// songs.tsv: month (yyyyMM), then the five fields of a row, tab-separated.
		List<String[]> songs = Files.readAllLines(Path.of("stubs/server/songs.tsv")).stream()
			.filter(line -> !line.isBlank()).map(line -> line.split("\t")).collect(Collectors.toList());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/song/2015-09-21/ky/get_newsongs.php", exchange ->
		{
			Map<String, String> form = new HashMap<>();
			for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim().split("&"))
			{
				String[] keyValue = pair.split("=", 2);
				form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
			int page = Integer.parseInt(form.getOrDefault("page", "1"));
			String rows = songs.stream().filter(song -> song[0].equals(form.get("s_value")))
				.skip((long)(page - 1) * PAGE_SIZE).limit(PAGE_SIZE)
				.map(song -> List.of(song).subList(1, song.length).stream().map(SongServer::quote).collect(Collectors.joining(",", "[", "]")))
				.collect(Collectors.joining(","));
			byte[] body = ("{\"status\":\"success\",\"data\":[" + rows + "]}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		System.out.println("Song server on 127.0.0.1:" + port);
	}

	static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
