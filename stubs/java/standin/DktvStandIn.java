/*
 * STAND-IN for the dkTV server, which can't be had here. It serves, over HTTPS on 127.0.0.1:443,
 * the page host (tv.streaming.example) and the media/API origin (media.example) that the app
 * calls; the JVM settings in pom.xml (a hosts file and a trust store) point both names here.
 * Titles, episodes, channels and facts come from standin.json; sessions, streams, progress,
 * resume and source-reserve state are kept for real in memory. Sign-in is a plain stand-in: the
 * page's GET / hands out a session cookie.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DktvStandIn {
  private static final String COOKIE = "dktv_session";
  private static final int SEGMENT_SECONDS = 2;
  private static final char[] PASSWORD = "changeit".toCharArray();

  private final JSONObject data;
  private final byte[] vod;
  /** The HLS segments by path, read once. */
  private final Map<String, byte[]> hls = new HashMap<>();
  private final int segments;
  private final long startedAt = System.currentTimeMillis();
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final Map<String, Stream> streams = new ConcurrentHashMap<>();
  private final Map<String, double[]> progress = new ConcurrentHashMap<>();
  private final Map<String, Set<String>> seenFacts = new ConcurrentHashMap<>();
  private final AtomicInteger counter = new AtomicInteger();

  private static final class Stream {
    final String session;
    final JSONObject title;
    volatile boolean stopped;
    volatile long reserveSince;
    Stream(String session, JSONObject title) {
      this.session = session;
      this.title = title;
    }
  }

  /**
   * Starts the one server of this JVM, or does nothing when it runs already. The request log lives
   * in the system properties, so every class loader of the JVM sees the same one.
   */
  public static synchronized void ensureStarted() throws Exception {
    if (System.getProperties().get("standin.server") != null) return;
    DktvStandIn standIn = new DktvStandIn();
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("standin.keystore"))) { keys.load(input, PASSWORD); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    managers.init(keys, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(managers.getKeyManagers(), null, null);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", standIn::handle);
    server.setExecutor(Executors.newFixedThreadPool(8, task -> {
      Thread thread = new Thread(task, "dktv-stand-in");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
    System.getProperties().put("standin.server", server);
  }

  /** How many logged requests hold every one of the fragments. */
  public static long count(String... fragments) {
    synchronized (log()) {
      return log().stream().filter(line -> {
        for (String fragment : fragments) if (!line.contains(fragment)) return false;
        return true;
      }).count();
    }
  }

  /** One line a request: method, path and body. */
  @SuppressWarnings("unchecked")
  public static List<String> log() {
    return (List<String>) System.getProperties().computeIfAbsent("standin.log",
        key -> Collections.synchronizedList(new ArrayList<String>()));
  }

  private DktvStandIn() throws Exception {
    try (InputStream input = DktvStandIn.class.getResourceAsStream("/standin.json")) {
      data = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
    vod = resource("/media/vod.mp4");
    for (int index = 0; DktvStandIn.class.getResource(segmentName(index)) != null; index++) {
      hls.put(segmentName(index), resource(segmentName(index)));
    }
    segments = hls.size();
  }

  private static String segmentName(int index) { return String.format("/media/hls/seg%02d.ts", index); }

  private static byte[] resource(String name) throws IOException {
    try (InputStream input = DktvStandIn.class.getResourceAsStream(name)) {
      if (input == null) throw new IOException("missing " + name);
      return input.readAllBytes();
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      byte[] raw = exchange.getRequestBody().readAllBytes();
      String text = new String(raw, StandardCharsets.UTF_8);
      String line = method + " " + path + (text.isEmpty() ? "" : " " + text);
      log().add(line);
      if (Boolean.getBoolean("standin.print")) System.out.println("[stand-in] " + line);
      if (path.equals("/health") && "down".equals(System.getProperty("standin.health"))) { error(exchange, 503, "down"); return; }
      if (path.equals("/health")) { send(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8)); return; }
      if (path.equals("/")) { page(exchange); return; }
      String session = session(exchange.getRequestHeaders());
      if (session == null) { error(exchange, 401, "signed out"); return; }
      JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      if (path.startsWith("/media/")) { media(exchange, session, path); return; }
      JSONObject reply = api(session, path, body, query);
      if (reply == null) error(exchange, 404, "not found");
      else send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception failure) {
      error(exchange, 400, String.valueOf(failure.getMessage()));
    }
  }

  private void page(HttpExchange exchange) throws IOException {
    String session = UUID.randomUUID().toString();
    sessions.add(session);
    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; Secure");
    send(exchange, 200, "text/html; charset=utf-8",
        "<!doctype html><title>dkTV</title><h1>dkTV</h1>".getBytes(StandardCharsets.UTF_8));
  }

  private String session(Headers headers) {
    for (String header : headers.getOrDefault("Cookie", List.of())) {
      for (String part : header.split(";")) {
        String[] pair = part.trim().split("=", 2);
        if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.contains(pair[1])) return pair[1];
      }
    }
    return null;
  }

  private JSONObject api(String session, String path, JSONObject body, Map<String, String> query) throws Exception {
    switch (path) {
      case "/api/play/vod": return playVod(session, body);
      case "/api/play/live": return playLive(session, body);
      case "/api/progress": {
        Stream stream = live(session, body.optString("streamKey"));
        if (stream == null) return null;
        double position = body.optDouble("position", 0);
        if (body.optBoolean("ended") || position >= stream.title.optDouble("duration", Double.POSITIVE_INFINITY)) position = 0;
        progress.put(progressKey(session, body.optInt("type"), body.optInt("did"), body.optInt("episode")),
            new double[] { position, System.currentTimeMillis() / 1000 });
        return new JSONObject().put("ok", true);
      }
      case "/api/play/keepalive":
        return live(session, body.optString("streamKey")) == null ? null : new JSONObject().put("ok", true);
      case "/api/play/stop": {
        Stream stream = streams.get(body.optString("streamKey"));
        if (stream == null || !stream.session.equals(session)) return null;
        stream.stopped = true;
        return new JSONObject().put("ok", true);
      }
      case "/api/playback/reserve": return reserve(session, body);
      case "/api/playback/metrics": return new JSONObject().put("ok", true);
      case "/api/play/vod-compatible": return compatible(session, body);
      case "/api/facts/next": return nextFact(session, body);
      case "/api/detail": {
        JSONObject title = title(Integer.parseInt(query.getOrDefault("did", "0")));
        if (title == null) return null;
        JSONObject detail = new JSONObject().put("did", title.getInt("did")).put("title", title.getString("title"));
        for (String key : new String[] { "desc", "actors", "director", "rdate" }) detail.put(key, title.optString(key));
        return detail.put("episodes", title.optJSONArray("episodes") == null ? new JSONArray() : title.getJSONArray("episodes"));
      }
      case "/api/episode-names": {
        JSONObject title = title(Integer.parseInt(query.getOrDefault("did", "0")));
        if (title == null) return null;
        JSONObject details = new JSONObject();
        JSONArray episodes = title.optJSONArray("episodes");
        for (int index = 0; episodes != null && index < episodes.length(); index++) {
          JSONObject episode = episodes.getJSONObject(index);
          details.put(episode.getInt("season") + ":" + episode.getInt("episode"), new JSONObject()
              .put("name", episode.getString("name")).put("released", episode.optString("released"))
              .put("synopsis", episode.optString("synopsis")));
        }
        return new JSONObject().put("did", title.getInt("did")).put("details", details);
      }
      default: return null;
    }
  }

  private static String progressKey(String session, int type, int did, int episode) {
    return session + "|" + type + ":" + did + ":" + episode;
  }

  private JSONObject title(int did) throws Exception {
    JSONArray titles = data.getJSONArray("titles");
    for (int index = 0; index < titles.length(); index++) {
      if (titles.getJSONObject(index).getInt("did") == did) return titles.getJSONObject(index);
    }
    return null;
  }

  private Stream live(String session, String streamKey) {
    Stream stream = streams.get(streamKey);
    return stream == null || stream.stopped || !stream.session.equals(session) ? null : stream;
  }

  private String newStream(String session, JSONObject title, String prefix) {
    String key = prefix + "-" + counter.incrementAndGet();
    streams.put(key, new Stream(session, title));
    return key;
  }

  private JSONObject playVod(String session, JSONObject body) throws Exception {
    JSONObject title = title(body.optInt("did"));
    int episode = body.optInt("episode");
    JSONArray episodes = title == null ? null : title.optJSONArray("episodes");
    if (title == null || (body.has("type") && title.getInt("type") != body.optInt("type")) ||
        (episodes == null ? episode != 0 : episode < 0 || episode >= episodes.length())) return null;
    String token = "token-" + session.substring(0, 8);
    if (!body.optString("token").isEmpty() && !body.optString("token").equals(token)) return null;
    double[] saved = progress.getOrDefault(progressKey(session, title.getInt("type"), title.getInt("did"), episode),
        new double[] { 0, 0 });
    JSONObject payload = new JSONObject()
        .put("mode", "vod").put("stream", "/media/vod.mp4")
        .put("streamKey", newStream(session, title, "vod"))
        .put("type", title.getInt("type")).put("did", title.getInt("did")).put("episode", episode)
        .put("accessToken", token).put("title", title.getString("title"))
        .put("duration", title.getDouble("duration"))
        .put("resume", saved[0]).put("resumeUpdatedAt", (long) saved[1])
        .put("source", title.optString("source", "library"))
        .put("displayTheme", title.optString("displayTheme", "dark"))
        .put("doodooLoader", title.optBoolean("doodooLoader"));
    if (episodes != null) payload.put("episodeCount", episodes.length()).put("episodeInfo", episodes.getJSONObject(episode));
    return payload;
  }

  private JSONObject playLive(String session, JSONObject body) throws Exception {
    JSONArray channels = data.getJSONArray("channels");
    for (int index = 0; index < channels.length(); index++) {
      JSONObject channel = channels.getJSONObject(index);
      if (!channel.getString("id").equals(body.optString("id"))) continue;
      Stream previous = streams.get(body.optString("recoverStreamKey"));
      if (previous != null && previous.session.equals(session)) previous.stopped = true;
      return new JSONObject().put("mode", "live").put("stream", "/media/live.m3u8")
          .put("streamKey", newStream(session, channel, "live"))
          .put("title", channel.getString("title")).put("liveId", channel.getString("id"))
          .put("liveCategory", channel.getString("category"));
    }
    return null;
  }

  /**
   * A standalone title's source delivers sourceRate bytes a second against the bitrate that
   * playback needs. While the app waits, the source fills the deficit for the rest of the title;
   * the hold ends when it is filled.
   */
  private JSONObject reserve(String session, JSONObject body) throws Exception {
    String key = body.optString("streamKey");
    Stream stream = live(session, key);
    if (stream == null) return null;
    JSONObject title = stream.title;
    double duration = title.getDouble("duration");
    JSONObject reply = new JSONObject().put("streamKey", key).put("duration", duration);
    double rate = title.optDouble("sourceRate", 0);
    double bitrate = title.optDouble("bitrate", 0);
    if (!"standalone".equals(title.optString("source")) || rate <= 0 || rate >= bitrate) {
      return reply.put("supported", false).put("hold", false).put("ready", true).put("percent", 100);
    }
    long now = System.currentTimeMillis();
    if (body.optBoolean("waiting") && stream.reserveSince == 0) stream.reserveSince = now;
    double deficit = Math.max(0, duration - body.optDouble("position", 0)) * (bitrate - rate);
    double filled = stream.reserveSince == 0 ? 0 : rate * (now - stream.reserveSince) / 1000.0;
    boolean ready = filled >= deficit;
    return reply.put("supported", true).put("hold", !ready).put("ready", ready)
        .put("percent", deficit <= 0 ? 100 : (int) Math.min(100, filled * 100 / deficit))
        .put("sourceBytesPerSecond", rate)
        .put("waitSeconds", (long) Math.ceil(Math.max(0, deficit - filled) / rate));
  }

  private JSONObject compatible(String session, JSONObject body) throws Exception {
    String key = body.optString("streamKey");
    Stream stream = live(session, key);
    if (stream == null) return null;
    double duration = stream.title.getDouble("duration");
    double position = body.optDouble("position", 0);
    if (position >= duration) return new JSONObject().put("resumeUnavailable", true);
    int first = (int) Math.max(0, Math.floor(position / SEGMENT_SECONDS));
    return new JSONObject().put("stream", "/media/compatible/" + key + "/" + first)
        .put("offset", first * SEGMENT_SECONDS).put("duration", duration).put("timelineStartMs", 0);
  }

  private JSONObject nextFact(String session, JSONObject body) throws Exception {
    Set<String> seen = seenFacts.computeIfAbsent(session, key -> ConcurrentHashMap.newKeySet());
    JSONArray sent = body.optJSONArray("seenIds");
    for (int index = 0; sent != null && index < sent.length(); index++) seen.add(sent.getString(index));
    JSONArray facts = data.getJSONArray("facts");
    for (int round = 0; round < 2; round++) {
      for (int index = 0; index < facts.length(); index++) {
        JSONObject fact = facts.getJSONObject(index);
        if (seen.add(fact.getString("id"))) return new JSONObject().put("fact", fact);
      }
      seen.clear();
    }
    return null;
  }

  private void media(HttpExchange exchange, String session, String path) throws Exception {
    // Test settings that make the source slow ("standin.stall", ms before each answer) or failing
    // ("standin.fail", an HTTP status for every media request).
    Thread.sleep(Long.getLong("standin.stall", 0));
    if (Integer.getInteger("standin.fail", 0) > 0) { send(exchange, Integer.getInteger("standin.fail"), "text/plain", new byte[0]); return; }
    if (path.equals("/media/vod.mp4")) { ranged(exchange, vod, "video/mp4"); return; }
    if (path.equals("/media/update.apk")) {
      Path apk = Paths.get(System.getProperty("standin.apk", "target/torbox.ap_"));
      send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
      return;
    }
    if (hls.containsKey(path)) {
      send(exchange, 200, "video/mp2t", hls.get(path));
      return;
    }
    StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
    if (path.equals("/media/live.m3u8")) {
      // A five-segment window that moves on every two seconds, looping the segments.
      long sequence = (System.currentTimeMillis() - startedAt) / (SEGMENT_SECONDS * 1000L);
      playlist.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence)
          .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(sequence / segments).append('\n');
      for (long number = sequence; number < sequence + 5; number++) {
        if (number != sequence && number % segments == 0) playlist.append("#EXT-X-DISCONTINUITY\n");
        playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(segmentName((int) (number % segments))).append('\n');
      }
    } else if (path.startsWith("/media/compatible/")) {
      String[] parts = path.split("/");
      if (parts.length != 5 || live(session, parts[3]) == null) { send(exchange, 404, "text/plain", new byte[0]); return; }
      playlist.append("#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
      for (int index = Integer.parseInt(parts[4]); index < segments; index++) {
        playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(segmentName(index)).append('\n');
      }
      playlist.append("#EXT-X-ENDLIST\n");
    } else {
      send(exchange, 404, "text/plain", new byte[0]);
      return;
    }
    send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void ranged(HttpExchange exchange, byte[] content, String type) throws IOException {
    String range = exchange.getRequestHeaders().getFirst("Range");
    if (range == null || !range.startsWith("bytes=")) { send(exchange, 200, type, content); return; }
    String[] bounds = range.substring(6).split("-", 2);
    int start = bounds[0].isEmpty() ? 0 : Integer.parseInt(bounds[0]);
    int end = bounds.length < 2 || bounds[1].isEmpty() ? content.length - 1 : Math.min(content.length - 1, Integer.parseInt(bounds[1]));
    if (start >= content.length) {
      exchange.getResponseHeaders().add("Content-Range", "bytes */" + content.length);
      send(exchange, 416, type, new byte[0]);
      return;
    }
    exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
    byte[] part = new byte[end - start + 1];
    System.arraycopy(content, start, part, 0, part.length);
    send(exchange, 206, type, part);
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw == null) return values;
    for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
    }
    return values;
  }

  private static void error(HttpExchange exchange, int status, String message) throws IOException {
    send(exchange, status, "application/json", ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
    exchange.getResponseHeaders().add("Connection", "close");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }
}
