/*
 * Stand-in for the app's catalogue/account web API (protocol: stubs/API.md) and a file server for the
 * VAST documents and ad media under stubs/www. No part of the app: tests start it in-process, people
 * run main(). Series and seeded accounts come from stubs/data/catalogue.json; all other state is in
 * memory, per instance. Folder: system property stubs.dir (default "stubs", relative to the cwd).
 */
package com.elbenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request, whatever its path, goes to handle. POSTs are answered by api and call, and GETs
 * get a generated image, a file under www or an empty 204. The accessors below let a test read
 * back what requests recorded.
 */
public class StandInServer {
  /** An error answer: exception name and code as ErrorResult.ErrorType.getError reads them. */
  @SuppressWarnings("serial") static class ApiError extends Exception {
    /**
     * api copies these into the answer's "exception" and "code" keys and the message into
     * "message". Code 0 marks a missing parameter or an unknown method, and code 1 marks a bad
     * value or a missing login.
     */
    final String exception; final int code;
    ApiError(String exception, int code, String message) { super(message); this.exception = exception; this.code = code; }
  }

  private final Path www;
  private final HttpServer http;
  /**
   * signup appends to accounts, so a new account's id depends on how many accounts exist.
   */
  private final JSONArray series, accounts;
  /**
   * Built once in the constructor. If the same media id appears twice, the last one read wins. The
   * series is kept beside each media so acl can read its media_type.
   */
  private final Map<Long, JSONObject[]> medias = new HashMap<>(); // media id -> {media, its series}
  /**
   * Maps a session id to the very account object held in accounts, not a copy.
   */
  private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
  /**
   * seekPoints is keyed by "viewer|media id". callCounts is raised before the method runs, so
   * unknown and failing methods are counted too.
   */
  private final Map<String, Integer> seekPoints = new ConcurrentHashMap<>(), callCounts = new ConcurrentHashMap<>();
  /**
   * Each entry is the whole decoded form of one request. Copy-on-write lists can be copied by the
   * accessors while handler threads add entries, without a ConcurrentModificationException.
   */
  private final List<Map<String, String>> firstLaunches = new CopyOnWriteArrayList<>(), pings = new CopyOnWriteArrayList<>();
  /**
   * Holds the path and raw query of every GET that matched neither an image nor a file.
   */
  private final List<String> hits = new CopyOnWriteArrayList<>();
  private final SecureRandom random = new SecureRandom();

  /**
   * The catalogue is read and indexed before the port is bound, so a bad catalogue fails without
   * leaving a server running.
   */
  private StandInServer(int port) throws IOException {
    Path dir = Paths.get(System.getProperty("stubs.dir", "stubs")).toAbsolutePath().normalize();
    www = dir.resolve("www");
    try {
      JSONObject data = new JSONObject(new String(Files.readAllBytes(dir.resolve("data/catalogue.json")), StandardCharsets.UTF_8));
      series = data.getJSONArray("series");
      accounts = data.getJSONArray("accounts");
      for (int s = 0; s < series.length(); s++) {
        JSONArray cols = series.getJSONObject(s).getJSONArray("collections");
        for (int c = 0; c < cols.length(); c++) {
          JSONArray ms = cols.getJSONObject(c).getJSONArray("medias");
          for (int m = 0; m < ms.length(); m++)
            medias.put(ms.getJSONObject(m).getLong("id"), new JSONObject[] {ms.getJSONObject(m), series.getJSONObject(s)});
        }
      }
    } catch (JSONException e) {
      // JSON errors are wrapped so that start and main only have to declare IOException.
      throw new IOException("bad catalogue.json: " + e.getMessage(), e);
    }
    // Binds only to loopback. Port 0 takes a free port, which url() then reports. A backlog of 0
    // leaves the queue length to the system.
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public static StandInServer start(int port) throws IOException { return new StandInServer(port); }
  /**
   * Reads the port actually bound, so it stays correct when started on port 0.
   */
  public String url() { return "http://localhost:" + http.getAddress().getPort(); }
  /**
   * A delay of 0 stops at once, without waiting for exchanges in progress.
   */
  public void stop() { http.stop(0); }
  /**
   * This and the accessors below return copies, so later requests don't change what the caller
   * holds.
   */
  public List<Map<String, String>> firstLaunches() { return new ArrayList<>(firstLaunches); }
  public List<Map<String, String>> pings() { return new ArrayList<>(pings); }
  /**
   * A method that was never called gives 0.
   */
  public int calls(String method) { return callCounts.getOrDefault(method, 0); }
  public List<String> hits() { return new ArrayList<>(hits); }

  public static void main(String[] args) throws IOException {
    // Defaults to port 8089. An argument that isn't a number throws NumberFormatException.
    String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).url();
    System.out.println("Stand-in API and file server at " + url + " (app setting: -Dapi.url=" + url + ")");
  }

  /**
   * The order of checks matters: any POST is an API call whatever its path, and only then are
   * images, files and the fallback tried.
   */
  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      Path file = www.resolve(path.substring(1)).normalize();
      if ("POST".equals(ex.getRequestMethod())) {
        // Only the last path segment names the method, so "/a/b/list_series" calls list_series.
        api(ex, path.substring(path.lastIndexOf('/') + 1));
      } else if (path.startsWith("/images/") && path.endsWith(".png")) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB); // plain, colour from its name
        // The hue comes from the low 8 bits of the path's hash. The same path always gets the same
        // colour: a hash ending in 0x80 gives hue 128/255 ≈ 0.50.
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int i = 0; i < 32 * 32; i++) img.setRGB(i % 32, i / 32, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, "image/png", out.toByteArray());
      } else if (file.startsWith(www) && Files.isRegularFile(file)) {
        String n = file.toString();
        send(ex, n.endsWith(".xml") ? "text/xml" : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", Files.readAllBytes(file));
      } else {
        // The query is kept raw, not decoded, so tests see it exactly as the app sent it.
        String query = ex.getRequestURI().getRawQuery();
        hits.add(query == null ? path : path + "?" + query);
        // A length of -1 sends the 204 with no body.
        ex.sendResponseHeaders(204, -1);
      }
    } finally {
      // Closing in finally frees the exchange even when a handler throws.
      ex.close();
    }
  }

  private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    // The headers must be set before sendResponseHeaders, which also fixes the body length.
    ex.sendResponseHeaders(200, body.length);
    ex.getResponseBody().write(body);
  }

  private void api(HttpExchange ex, String method) throws IOException {
    callCounts.merge(method, 1, Integer::sum);
    Map<String, String> p = new LinkedHashMap<>();
    // The body is read as ISO-8859-1 and each part URL-decoded the same way, so percent-encoded
    // UTF-8 comes out one character per byte. A part without '=' gets an empty value, empty parts
    // are skipped, and a repeated name keeps its last value.
    for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
      int eq = pair.indexOf('=');
      if (!pair.isEmpty()) p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.ISO_8859_1),
          eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
    }
    String session = null;
    // If several cookies carry a session id, the last one wins. The 11 skipped characters are the
    // length of "session_id=".
    for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String c : header.split(";"))
        if (c.trim().startsWith("session_id=")) session = c.trim().substring(11);
    JSONObject answer = new JSONObject();
    try {
      try {
        // A session id that is unknown or logged out gives a null user, the same as sending no
        // cookie.
        answer.put("error", false).put("data", call(ex, method, p, session, session == null ? null : sessions.get(session)));
      } catch (ApiError e) {
        answer.put("error", true).put("exception", e.exception).put("code", e.code).put("message", e.getMessage());
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    send(ex, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject call(HttpExchange ex, String method, Map<String, String> p, String session, JSONObject user)
      throws ApiError, JSONException {
    // The time in epoch seconds is shared by the availability checks and both hashes.
    long now = Instant.now().getEpochSecond();
    JSONObject out = new JSONObject();
    switch (method) {
      case "signup": {
        String email = need(p, "email"), password = need(p, "password");
        // The email must contain '@' and must not match any existing account, whether by email
        // (ignoring case) or by user name.
        if (!email.contains("@") || find(email) != null) throw invalid("email");
        String name = email.substring(0, email.indexOf('@'));
        long id = 600 + accounts.length();
        JSONObject a = new JSONObject().put("id", id).put("email", email).put("password", password)
            .put("user_name", find(name) == null ? name : name + id).put("token", newToken()).put("premium", new JSONArray());
        accounts.put(a);
        return startSession(ex, a);
      }
      case "login": {
        // find accepts an email or a user name here.
        JSONObject a = find(need(p, "account"));
        if (a == null || !a.getString("password").equals(need(p, "password"))) throw invalid("account or password");
        return startSession(ex, a);
      }
      case "token_login": {
        JSONObject a = find(need(p, "user_name"));
        if (a == null || !a.getString("token").equals(need(p, "token"))) throw invalid("user_name or token");
        return startSession(ex, a);
      }
      case "logout":
        if (session != null) sessions.remove(session);
        // The cookie is cleared even when the request had no session.
        ex.getResponseHeaders().add("Set-Cookie", "session_id=deleted; Path=/; Max-Age=0");
        return out;
      case "auth_token":
        if (user == null) throw new ApiError("AuthorizationException", 1, "login required");
        // The token is the SHA-1 of "id|token|now" and is returned with now, so the receiver can
        // recompute it.
        return out.put("user_id", user.getString("id")).put("token", sha1(user.get("id") + "|" + user.get("token") + "|" + now))
            .put("token_time", String.valueOf(now));
      case "log_first_launch":
        firstLaunches.add(p);
        return out;
      case "log_video_view":
        pings.add(p);
        // Only a playhead of 1 to 9 digits is stored, so it always fits an int: "90" is kept,
        // while "-5" and "1.5" are ignored. Requests without a session all share the "" viewer.
        if (p.getOrDefault("playhead", "").matches("\\d{1,9}"))
          seekPoints.put(viewer(user) + "|" + p.get("media_id"), Integer.parseInt(p.get("playhead")));
        return out;
      case "list_series": {
        String type = need(p, "media_type"), tag = p.getOrDefault("filter", "");
        JSONArray list = new JSONArray();
        for (int i = 0; i < series.length(); i++) {
          JSONObject s = series.getJSONObject(i);
          // The quotes make the tag match only a whole array element: "action" does not match
          // ["action-comedy"].
          if (type.equals(s.getString("media_type")) && (tag.isEmpty() || s.getJSONArray("tags").toString().contains("\"" + tag + "\""))) {
            // These image URLs point back to this server, whose handle generates them.
            String art = url() + "/images/series-" + s.getLong("id");
            // This JSONObject constructor copies only the listed keys from the series.
            list.put(new JSONObject(s, new String[] {"id", "name", "media_type", "is_simulcast", "description"})
                .put("landscape_full", art + "-landscape.png").put("portrait_medium", art + "-portrait.png").put("banner", art + "-banner.png"));
          }
        }
        return out.put("series", list);
      }
      case "series_details": {
        JSONObject s = null;
        long id = number(p, "series_id");
        // A linear scan in which a duplicate series id resolves to the last match.
        for (int i = 0; i < series.length(); i++) if (series.getJSONObject(i).getLong("id") == id) s = series.getJSONObject(i);
        if (s == null) throw invalid("series_id");
        JSONArray cols = new JSONArray(), ms = new JSONArray(), src = s.getJSONArray("collections");
        for (int c = 0; c < src.length(); c++) {
          JSONObject col = src.getJSONObject(c);
          cols.put(new JSONObject().put("id", col.getLong("id")).put("series_id", id).put("ordering", col.getInt("ordering")));
          for (int m = 0; m < col.getJSONArray("medias").length(); m++) {
            JSONObject media = col.getJSONArray("medias").getJSONObject(m);
            ms.put(new JSONObject(media, new String[] {"id", "name", "ordering", "description", "premium_available_time", "generally_available_time"})
                .put("collection_id", col.getLong("id")).put("thumbnail", url() + "/images/media-" + media.getLong("id") + ".png")
                .put("has_video", media.optBoolean("has_video", true)).put("acl_check", acl(media, s, user, now))
                .put("type", s.getInt("media_type")).put("publisher", s.getString("publisher")));
          }
        }
        return out.put("availability_notes", s.getString("availability_notes")).put("collections", cols).put("medias", ms);
      }
      case "video_with_acl": {
        long id = number(p, "media_id");
        JSONObject[] media = medias.get(id);
        if (media == null) throw invalid("media_id");
        // put returns out, so getBoolean reads back the value just stored. Only an allowed media
        // gets the URL, hash and seek point.
        if (out.put("acl_check", acl(media[0], media[1], user, now)).getBoolean("acl_check")) {
          String ht = String.valueOf(now);
          // For example, media 42 gets encode id 5000042 and the URL /media/42.mp4, which is
          // served from www if that file exists and otherwise gets a 204 and a hit entry.
          out.put("video_encode_id", 5000000 + id).put("video_url", url() + "/media/" + id + ".mp4")
              .put("h", sha1(viewer(user) + "|" + id + "|" + ht)).put("ht", ht)
              .putOpt("seek_point", seekPoints.get(viewer(user) + "|" + id));
        }
        return out;
      }
      default:
        throw new ApiError("UnknownMethodException", 0, "no such method: " + method);
    }
  }

  /** Generally available now, or premium-available now for an account with premium for the series' media type. */
  private static boolean acl(JSONObject media, JSONObject series, JSONObject user, long now) throws JSONException {
    // For example, a media_type of 5 needs "drama" in the account's premium array, and any other
    // type needs "anime". The premium window never applies without a session.
    return media.getLong("generally_available_time") <= now || (media.getLong("premium_available_time") <= now
        && user != null && user.getJSONArray("premium").toString().contains(series.getInt("media_type") == 5 ? "\"drama\"" : "\"anime\""));
  }

  private JSONObject startSession(HttpExchange ex, JSONObject a) throws JSONException {
    // Each login makes a new random session, and earlier sessions of the same account stay valid.
    String id = newToken();
    sessions.put(id, a);
    ex.getResponseHeaders().add("Set-Cookie", "session_id=" + id + "; Path=/");
    // Only user_name, token and premium are returned, so the password and id stay out of the
    // answer.
    return new JSONObject(a, new String[] {"user_name", "token", "premium"});
  }

  private JSONObject find(String login) throws JSONException {
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject a = accounts.getJSONObject(i);
      // The first account matching either way is returned. The email comparison ignores case and
      // the user name comparison does not.
      if (a.getString("email").equalsIgnoreCase(login) || a.getString("user_name").equals(login)) return a;
    }
    return null;
  }

  /** Whose seek points and hashes: the account id, "" without a session. */
  private static String viewer(JSONObject user) { return user == null ? "" : user.optString("id"); }

  private static ApiError invalid(String what) { return new ApiError("BadParameterException", 1, what + " is invalid"); }

  private static String need(Map<String, String> p, String name) throws ApiError {
    String v = p.get(name);
    // A value that is only whitespace counts as missing.
    if (v == null || v.trim().isEmpty()) throw new ApiError("BadParameterException", 0, name + " is missing");
    return v;
  }

  private static long number(Map<String, String> p, String name) throws ApiError {
    // A missing value fails with code 0 and "is missing", while a non-numeric one fails with code
    // 1 and "is invalid".
    try { return Long.parseLong(need(p, name)); } catch (NumberFormatException e) { throw invalid(name); }
  }

  private String newToken() {
    // 12 random bytes give a 24-character hex token.
    byte[] b = new byte[12];
    random.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  private static String sha1(String s) {
    // Gives 40 hex characters. SHA-1 must be present on every Java platform, so the catch is not
    // expected to run.
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))); }
    catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }
}
