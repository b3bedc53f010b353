/*
 * STAND-IN for the ad service, which can't be had here. It is not the service: a small HTTP server
 * on 127.0.0.1 that keeps users (by app key and external id) with available, pending and spent
 * currency, answers every path the SDK calls from that state and from the request, serves a plain
 * offerwall page, a player page and VAST tags, and records every request for tests and the example.
 * Tests and the example start it in-process on a free port; `java stubs/adservice/AdServiceStub.java
 * PORT [APP_KEY...]` runs it alone.
 */
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServiceStub {

    /** One request as the stand-in received it. */
    public static class Request {
        public final String path;
        public final Map<String, List<String>> params;

        Request(String path, Map<String, List<String>> params) {
            this.path = path;
            this.params = params;
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }
    }

    private static class User {
        int available, pending, spent;
        final Set<String> credited = new HashSet<>();
    }

    private static class Offer {
        final String title, packageName;
        final int payout;

        Offer(String title, int payout, String packageName) {
            this.title = title;
            this.payout = payout;
            this.packageName = packageName;
        }
    }

    // Settings the stand-in is started with.
    public int payloadAl = 0, payloadCt = 1200, payloadPt = 15, payloadRt = 300, payloadVr = 1, payloadVt = 40;
    public int rewardedAmount = 10;
    public int startBalance = 0;
    public boolean checkRetention = false;
    /** Answer to a new video request: "fill", "nofill" or "backfill". */
    public String videoMode = "fill";
    public String preferredOrientation = null;
    /** Providers of a backfill: "full" answers a VAST document, "empty" an empty body, "slow" the document after three seconds. */
    public List<String> backfillProviders = Arrays.asList("full", "empty");

    public final List<Request> requests = new ArrayList<>();
    private final Set<String> appKeys = new HashSet<>();
    private final Map<String, User> users = new HashMap<>();
    private final List<Offer> offers = new ArrayList<>();
    private final Map<String, String[]> clicks = new HashMap<>();
    private int counter = 0;
    private HttpServer server;

    public AdServiceStub(String... appKeys) {
        this.appKeys.addAll(Arrays.asList(appKeys));
    }

    public void addOffer(String title, int payout, String packageName) {
        offers.add(new Offer(title, payout, packageName));
    }

    public AdServiceStub start() throws Exception {
        return start(0);
    }

    /** Starts on the given port; 0 takes a free one. */
    public AdServiceStub start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.createContext("/vast/slow", exchange -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            handle(exchange);
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The service changes a user's balance, as a completed offer elsewhere would. */
    public synchronized void credit(String appKey, String externalId, int amount) {
        user(appKey, externalId).available += amount;
    }

    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private User user(String appKey, String externalId) {
        String key = appKey + "|" + externalId;
        User user = users.get(key);
        if (user == null) {
            user = new User();
            user.available = startBalance;
            users.put(key, user);
        }
        return user;
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, List<String>> params = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parse(body.toString("UTF-8"), params);
            Request request = new Request(path, params);
            requests.add(request);
            String answer = answer(request);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static void parse(String form, Map<String, List<String>> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private String answer(Request request) {
        switch (request.path) {
            case "vast/full":
            case "vast/slow":
                return "<VAST version=\"3.0\"><Ad id=\"stand-in\"><InLine><AdTitle>Stand-in video</AdTitle></InLine></Ad></VAST>";
            case "vast/empty":
                return "";
            case "offerwall":
                return offerwallPage();
            case "Offers/video_player":
                return playerPage(request);
            case "Offers/video_reward":
                String[] click = clicks.remove(request.param("click_id"));
                if (click == null || !"true".equals(click[2])) {
                    return "{\"status\":\"failed\",\"message\":\"no rewarded video\"}";
                }
                user(click[0], click[1]).available += rewardedAmount;
                return "{\"status\":\"success\"}";
        }
        String appKey = request.param("app_key");
        if (!appKeys.contains(appKey)) {
            return "{\"status\":\"failed\",\"message\":\"unknown app key\"}";
        }
        String externalId = request.param("external_id");
        User user = user(appKey, externalId);
        switch (request.path) {
            case "Offers/sdk_init":
            case "Offers/sdk_neo_refresh":
                return userData("success", user);
            case "Offers/sdk_deduct_balance":
                int amount = Integer.parseInt(request.param("amount"));
                if (amount < 0 || amount > user.available) {
                    return "{\"status\":\"failed\",\"message\":\"balance too low\"}";
                }
                user.available -= amount;
                user.spent += amount;
                return userData("success", user);
            case "Offers/sdk_conversion":
                return conversion(request, user);
            case "Offers/sdk_offerwall":
                return "{\"status\":\"success\",\"offerwall_url\":\"" + url() + "offerwall?app_key=" + enc(appKey) + "&external_id=" + enc(externalId) + "\"}";
            case "Offers/get_video_ad":
                return video(request, appKey, externalId);
            case "Offers/sdk_send_al":
            case "S2s/sdk_neo/init":
            case "S2s/sdk_neo/event":
            case "S2s/sdk_neo/install":
            case "S2s/sdk_neo/retention":
                return "{\"status\":\"success\"}";
            default:
                return "{\"status\":\"failed\",\"message\":\"unknown path\"}";
        }
    }

    private String userData(String status, User user) {
        return "{\"status\":\"" + status + "\",\"available_currency\":" + user.available
                + ",\"pending_currency\":" + user.pending + ",\"spent_currency\":" + user.spent
                + ",\"rewarded_video_currency_amount\":" + rewardedAmount + ",\"checkRetention\":" + checkRetention
                + ",\"payload_al\":" + payloadAl + ",\"payload_ct\":" + payloadCt + ",\"payload_pt\":" + payloadPt
                + ",\"payload_rt\":" + payloadRt + ",\"payload_vr\":" + payloadVr + ",\"payload_vt\":" + payloadVt + "}";
    }

    private String conversion(Request request, User user) {
        String identifier = request.param("identifier");
        String packageName = "";
        try {
            packageName = new String(Base64.getUrlDecoder().decode(identifier.split("\\.")[0]), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "{\"status\":\"failed\",\"message\":\"unreadable identifier\"}";
        }
        for (Offer offer : offers) {
            if (offer.packageName.equals(packageName)) {
                if (!user.credited.add(packageName)) {
                    return "{\"status\":\"failed\",\"message\":\"" + offer.title + " was already credited\"}";
                }
                user.available += offer.payout;
                return "{\"status\":\"success\",\"message\":\"You earned " + offer.payout + " coins for " + offer.title + "\"}";
            }
        }
        return "{\"status\":\"failed\",\"message\":\"No offer for " + packageName + "\"}";
    }

    private String video(Request request, String appKey, String externalId) {
        String clickId = request.param("click_id");
        String vastContentArray = request.param("vast_content_array");
        if (vastContentArray != null) {
            // Gson writes each tag's fields in order: provider, vastTagUrl, done, success, content.
            Matcher filled = Pattern.compile("\\{\"provider\":\"([^\"]*)\"[^{}]*\"content\":\"[^\"]").matcher(vastContentArray);
            if (filled.find()) {
                return fill(clickId, "vast-" + (++counter), filled.group(1));
            }
            return "{\"status\":\"nofill\"}";
        }
        if (clickId != null) {
            return "{\"status\":\"nofill\"}";
        }
        if ("nofill".equals(videoMode)) {
            return "{\"status\":\"nofill\"}";
        }
        clickId = "click-" + (++counter);
        clicks.put(clickId, new String[]{appKey, externalId, request.param("rewarded")});
        if ("backfill".equals(videoMode)) {
            StringBuilder providers = new StringBuilder();
            for (String provider : backfillProviders) {
                providers.append(providers.length() == 0 ? "" : ",").append("\"").append(provider).append("\":\"").append(url()).append("vast/").append(provider).append("\"");
            }
            return "{\"status\":\"backfill\",\"click_id\":\"" + clickId + "\",\"providers\":{" + providers + "}}";
        }
        return fill(clickId, "video-" + counter, "stand-in");
    }

    private String fill(String clickId, String videoCacheId, String provider) {
        return "{\"status\":\"fill\",\"click_id\":\"" + clickId + "\",\"video_cache_id\":\"" + videoCacheId + "\",\"provider\":\"" + provider + "\""
                + (preferredOrientation != null ? ",\"preferred_orientation\":\"" + preferredOrientation + "\"" : "") + "}";
    }

    private String offerwallPage() {
        StringBuilder page = new StringBuilder("<html><body><h1>Offers</h1><ul>");
        for (Offer offer : offers) {
            page.append("<li><a href=\"market://details?id=").append(offer.packageName).append("\">").append(offer.title)
                    .append(" (").append(offer.payout).append(" coins)</a></li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    private String playerPage(Request request) {
        String clickId = request.param("click_id");
        String[] click = clicks.get(clickId);
        String reward = click != null && "true".equals(click[2]) ? "fetch('video_reward?click_id=" + enc(clickId) + "');" : "";
        return "<html><body style=\"background:#000;color:#fff\"><div id=\"video\">Video " + request.param("video_cache_id") + "</div>"
                + "<button onclick=\"SdkVideo.close()\">Close</button><script>"
                + "var playing = true; function pauseVideo() { playing = false; } function resumeVideo() { playing = true; }"
                + "setTimeout(function () { " + reward + " SdkVideo.completed(); }, 3000);"
                + "</script></body></html>";
    }

    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        AdServiceStub stub = new AdServiceStub(args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[]{"demo-key"});
        stub.start(Integer.parseInt(args[0]));
        System.out.println("Ad-service stand-in on " + stub.url());
    }
}
