/*
 * Stand-in of the site's indisplay/v1 REST API (the plug-in of the site's CMS), served over HTTPS
 * on this machine with a certificate it makes itself (keytool). Settings: site.port (8443),
 * site.accounts (stubs/accounts.properties), site.keystore (target/stub-site.p12, password
 * "changeit"; the same file is the trust store of the app's run and tests; its certificate is also
 * written beside it as .pem for curl). Commands for a person, as GET or POST on /stub/...:
 * videos?login=&folder=  redirect?login=&file=[&to=http]  refresh?login=&key=  revoke?token=|login=
 * discovery?redirect=www|loop|none  approve?code=&login=  displays (also pending pairing codes)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteStub {
    static final class Account {
        String password;
        int revision = 1;
        String refreshKey = "";
        List<File> videos = new ArrayList<>();
        Map<String, String> redirects = new HashMap<>();
    }

    static final class Display {
        String login;
        String status = "";
        String appVersion = "";
    }

    public static final class Pairing {
        String secret;
        public String code;
        String login;
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Display> displays = new HashMap<>();
    public final Map<String, Pairing> pairings = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    String discovery = "none";
    HttpsServer server;

    public static void main(String[] args) throws Exception {
        SiteStub site = start();
        System.out.println("Stand-in site on https://display.test:" + site.port() + " (accounts: "
                + String.join(", ", site.accounts.keySet()) + ")");
    }

    public static SiteStub start() throws Exception {
        SiteStub site = new SiteStub();
        Properties list = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("site.accounts", "stubs/accounts.properties"))) {
            list.load(in);
        }
        for (String login : list.stringPropertyNames()) {
            site.accounts.put(login, new Account());
            site.accounts.get(login).password = list.getProperty(login);
        }
        File store = new File(System.getProperty("site.keystore", "target/stub-site.p12"));
        if (!store.isFile()) {
            store.getParentFile().mkdirs();
            keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=display.test", "-ext",
                    "SAN=dns:display.test,dns:www.display.test,dns:www.tela.test,dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit");
            keytool("-exportcert", "-rfc", "-alias", "site", "-keystore", store.getPath(), "-storepass", "changeit",
                    "-file", store.getPath().replaceFirst("\\.p12$", "") + ".pem");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        site.server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                Integer.getInteger("site.port", 8443)), 0);
        site.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        site.server.createContext("/", site::handle);
        site.server.start();
        return site;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(Arrays.asList(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized void handle(HttpExchange exchange) {
        try (exchange) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/stub/")) {
                send(exchange, 200, command(path.substring(6), query, host));
            } else if (path.startsWith("/videos/") || path.startsWith("/go/")) {
                video(exchange, path, host);
            } else if ("/".equals(query.get("rest_route"))) {
                discover(exchange, host, query);
            } else if (query.getOrDefault("rest_route", "").startsWith("/indisplay/v1/")
                    && "POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                api(exchange, query.get("rest_route").substring(14), new JSONObject(body.isEmpty() ? "{}" : body), host);
            } else {
                send(exchange, 404, new JSONObject().put("message", "Rota não encontrada."));
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, new JSONObject().put("message", "Erro interno: " + e.getMessage()));
            } catch (Exception ignored) {
                // The answer could not be written; the connection closes.
            }
        }
    }

    void discover(HttpExchange exchange, String host, Map<String, String> query) throws Exception {
        if ("www".equals(discovery) && !host.startsWith("www.")) {
            redirect(exchange, "https://www." + host + "/?rest_route=/");
        } else if ("loop".equals(discovery)) {
            int hop = Integer.parseInt(query.getOrDefault("hop", "0")) + 1;
            redirect(exchange, "/?rest_route=/&hop=" + hop);
        } else {
            send(exchange, 200, new JSONObject().put("name", "Site").put("namespaces", new JSONArray().put("indisplay/v1")));
        }
    }

    void api(HttpExchange exchange, String action, JSONObject body, String host) throws Exception {
        switch (action) {
            case "login": {
                Account account = accounts.get(body.optString("login"));
                if (account == null || !account.password.equals(body.optString("password"))) {
                    send(exchange, 401, new JSONObject().put("message", "Usuário ou senha inválidos."));
                    return;
                }
                send(exchange, 200, new JSONObject().put("token", issue(body.getString("login"))));
                return;
            }
            case "playlist": {
                String token = exchange.getRequestHeaders().getFirst("X-Indisplay-Token");
                Display display = token == null ? null : displays.get(token);
                if (display == null) {
                    send(exchange, 401, new JSONObject().put("message", "Token inválido ou revogado."));
                    return;
                }
                display.status = body.optString("status");
                display.appVersion = body.optString("app_version");
                Account account = accounts.get(display.login);
                JSONArray videos = new JSONArray();
                for (File file : account.videos) {
                    String prefix = account.redirects.containsKey(file.getName()) ? "/go/" : "/videos/";
                    videos.put(new JSONObject().put("title", file.getName())
                            .put("url", "https://" + host + prefix + display.login + "/" + file.getName()));
                }
                JSONObject answer = new JSONObject().put("revision", String.valueOf(account.revision)).put("videos", videos);
                if (!account.refreshKey.isEmpty()) answer.put("refresh_key", account.refreshKey);
                send(exchange, 200, answer);
                return;
            }
            case "pair/start": {
                Pairing pairing = new Pairing();
                String id = hex(8);
                pairing.secret = hex(16);
                pairing.code = String.format("%06d", random.nextInt(1_000_000));
                pairings.put(id, pairing);
                send(exchange, 200, new JSONObject().put("id", id).put("secret", pairing.secret)
                        .put("code", pairing.code).put("site", "https://" + host));
                return;
            }
            case "pair/poll":
            case "pair/cancel": {
                Pairing pairing = pairings.get(body.optString("id"));
                if (pairing == null || !pairing.secret.equals(body.optString("secret"))) {
                    send(exchange, 404, new JSONObject().put("message", "Pareamento não encontrado ou expirado."));
                } else if (action.equals("pair/cancel")) {
                    pairings.remove(body.optString("id"));
                    send(exchange, 200, new JSONObject().put("state", "cancelled"));
                } else if (pairing.login == null) {
                    send(exchange, 200, new JSONObject().put("state", "pending"));
                } else {
                    pairings.remove(body.optString("id"));
                    send(exchange, 200, new JSONObject().put("state", "ready")
                            .put("token", issue(pairing.login)).put("login", pairing.login));
                }
                return;
            }
            default:
                send(exchange, 404, new JSONObject().put("message", "Ação desconhecida."));
        }
    }

    void video(HttpExchange exchange, String path, String host) throws Exception {
        String[] parts = path.split("/");
        Account account = parts.length == 4 ? accounts.get(parts[2]) : null;
        File file = null;
        for (File candidate : account == null ? List.<File>of() : account.videos) {
            if (candidate.getName().equals(parts[3])) file = candidate;
        }
        if (file == null) {
            send(exchange, 404, new JSONObject().put("message", "Vídeo não encontrado."));
        } else if (path.startsWith("/go/")) {
            String scheme = account.redirects.get(file.getName());
            String query = exchange.getRequestURI().getRawQuery();
            redirect(exchange, scheme + "://" + host + "/videos/" + parts[2] + "/" + parts[3]
                    + (query == null ? "" : "?" + query));
        } else {
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    public JSONObject command(String name, Map<String, String> query, String host) throws Exception {
        Account account = accounts.get(query.getOrDefault("login", ""));
        switch (name) {
            case "videos": {
                File[] files = new File(query.get("folder")).listFiles(File::isFile);
                if (account == null || files == null) return new JSONObject().put("error", "login ou pasta inválidos");
                Arrays.sort(files);
                account.videos = new ArrayList<>(Arrays.asList(files));
                account.revision++;
                return new JSONObject().put("revision", account.revision).put("videos", files.length);
            }
            case "redirect":
                account.redirects.put(query.get("file"), query.getOrDefault("to", "https"));
                account.revision++;
                return new JSONObject().put("revision", account.revision);
            case "refresh":
                account.refreshKey = query.getOrDefault("key", "");
                account.revision++;
                return new JSONObject().put("revision", account.revision);
            case "revoke": {
                Set<String> revoked = new HashSet<>();
                displays.forEach((token, display) -> {
                    if (token.equals(query.get("token")) || display.login.equals(query.get("login"))) revoked.add(token);
                });
                displays.keySet().removeAll(revoked);
                return new JSONObject().put("revoked", revoked.size());
            }
            case "discovery":
                discovery = query.getOrDefault("redirect", "none");
                return new JSONObject().put("discovery", discovery);
            case "approve":
                for (Pairing pairing : pairings.values()) {
                    if (pairing.code.equals(query.get("code")) && account != null) {
                        pairing.login = query.get("login");
                        return new JSONObject().put("approved", true);
                    }
                }
                return new JSONObject().put("approved", false);
            case "displays": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Display> entry : displays.entrySet()) {
                    list.put(new JSONObject().put("token", entry.getKey()).put("login", entry.getValue().login)
                            .put("status", entry.getValue().status).put("app_version", entry.getValue().appVersion));
                }
                JSONArray codes = new JSONArray();
                for (Pairing pairing : pairings.values()) {
                    if (pairing.login == null) codes.put(pairing.code);
                }
                return new JSONObject().put("displays", list).put("pending_codes", codes);
            }
            default:
                return new JSONObject().put("error", "comando desconhecido");
        }
    }

    String issue(String login) {
        String token = hex(32);
        Display display = new Display();
        display.login = login;
        displays.put(token, display);
        return token;
    }

    String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    public static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static void redirect(HttpExchange exchange, String location) throws Exception {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    static void send(HttpExchange exchange, int code, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
