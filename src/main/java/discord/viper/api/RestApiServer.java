/*
 * Serves a small JSON HTTP API on the JDK's built-in HttpServer, covering server health, the
 * online player list, one player's details and remote command execution. Each of the four routes
 * is wrapped in AuthHandler, which checks the Authorization header against the configured bearer
 * token before calling the endpoint. Requests run on a four-thread pool. Copying the player list
 * and running commands are handed to the Minecraft server as an executor and joined. The live
 * server comes from ServerEventsHandler and may be null, which each endpoint handles.
 */
package discord.viper.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import discord.viper.ViperBridge;
import discord.viper.engine.ServerEventsHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class RestApiServer {
    private HttpServer server;
    private ExecutorService executor;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public void start() {
        // When disabled, server stays null, so a later stop does nothing.
        if (!ViperBridge.config.webApi.enabled) {
            ViperBridge.LOGGER.info("REST API is disabled in config");
            return;
        }

        try {
            // The address has only a port, so it binds the wildcard address; backlog 0 means the
            // system default.
            server = HttpServer.create(new InetSocketAddress(ViperBridge.config.webApi.port), 0);
            // Four threads handle requests, so endpoints can run in parallel with each other.
            server.setExecutor(executor = Executors.newFixedThreadPool(4));

            server.createContext("/api/health", new AuthHandler(this::handleHealth));
            server.createContext("/api/players", new AuthHandler(this::handlePlayers));
            // Context matching is by prefix, so this handler receives any path that begins with
            // /api/player/ and treats the rest as the name.
            server.createContext("/api/player/", new AuthHandler(this::handlePlayerInfo));
            server.createContext("/api/command", new AuthHandler(this::handleCommand));

            server.start();
            ViperBridge.LOGGER.info("REST API server started on port {}", ViperBridge.config.webApi.port);
        } catch (IOException e) {
            ViperBridge.LOGGER.error("Failed to start REST API server", e);
        }
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 closes open exchanges at once instead of waiting for them to finish.
            server.stop(0);
            executor.shutdown();
            ViperBridge.LOGGER.info("REST API server stopped");
        }
    }

    // ── Auth middleware ───────────────────────────────────────────────────────

    private static class AuthHandler implements HttpHandler {
        private final HttpHandler next;

        AuthHandler(HttpHandler next) {
            this.next = next;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // The token is read from config on each request, so a new value assigned to the live
            // config applies without a restart.
            String expected = "Bearer " + ViperBridge.config.webApi.apiSecretToken;

            // The header must match exactly, including the "Bearer " prefix and its case, so
            // "bearer abc" is rejected. MessageDigest.isEqual does not stop at the first differing
            // byte, and a missing header also gets 401.
            if (auth == null || !MessageDigest.isEqual(
                    auth.getBytes(StandardCharsets.UTF_8),
                    expected.getBytes(StandardCharsets.UTF_8))) {
                sendJsonStatic(exchange, 401, "{\"error\":\"Unauthorized\"}");
                return;
            }
            next.handle(exchange);
        }
    }

    /**
     * The length passed to sendResponseHeaders is the UTF-8 byte count, not the character count,
     * so a body with non-ASCII text is sent whole. Closing the stream completes the exchange.
     */
    private static void sendJsonStatic(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Logs an IOException instead of throwing it, so a client that drops mid-response ends only
     * that request.
     */
    private void sendJson(HttpExchange exchange, int code, String json) {
        try {
            sendJsonStatic(exchange, code, json);
        } catch (IOException e) {
            ViperBridge.LOGGER.error("Failed to send response", e);
        }
    }

    // ── Helper: get live server or null ──────────────────────────────────────

    private MinecraftServer getServer() {
        return ServerEventsHandler.getServer();
    }

    /** The online players, copied on the server thread. */
    private List<class_3222> onlinePlayers(MinecraftServer srv) {
        // Using srv as the executor queues the copy on the server's task queue. join blocks this
        // HTTP thread until the copy has run, and List.copyOf gives a snapshot that later joins or
        // leaves cannot change during the loop.
        return CompletableFuture.supplyAsync(() -> List.copyOf(srv.method_3760().method_14571()), srv).join();
    }

    // ── Endpoints ─────────────────────────────────────────────────────────────

    private void handleHealth(HttpExchange exchange) {
        MinecraftServer srv = getServer();
        Map<String, Object> data = new HashMap<>();
        data.put("status", "ok");
        data.put("mod", ViperBridge.MOD_ID);
        // online reports only whether a server instance is known; players and maxPlayers are left
        // out when it is null.
        data.put("online", srv != null);
        if (srv != null) {
            data.put("players", srv.method_3788());
            data.put("maxPlayers", srv.method_3802());
        }
        sendJson(exchange, 200, GSON.toJson(data));
    }

    private void handlePlayers(HttpExchange exchange) {
        MinecraftServer srv = getServer();
        List<Map<String, Object>> players = new ArrayList<>();

        if (srv != null) {
            // With no server this answers count 0 and an empty array, unlike handlePlayerInfo,
            // which answers 503.
            for (class_3222 p : onlinePlayers(srv)) {
                Map<String, Object> pd = new HashMap<>();
                pd.put("name", p.method_5477().getString());
                pd.put("uuid", p.method_5667().toString());
                pd.put("health", p.method_6032());
                pd.put("maxHealth", p.method_6063());
                pd.put("hunger", p.method_7344().method_7586());
                pd.put("xpLevel", p.field_7520);
                pd.put("gamemode", p.field_13974.method_14257().method_8381());
                pd.put("ping", p.field_13987.method_52405());
                pd.put("ip", p.field_13987.method_48107().toString());
                players.add(pd);
            }
        }

        // count is taken from the built list, so it always equals the length of the players array.
        Map<String, Object> result = new HashMap<>();
        result.put("count", players.size());
        result.put("players", players);
        sendJson(exchange, 200, GSON.toJson(result));
    }


    private void handlePlayerInfo(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        // Everything after the prefix is taken, so /api/player/Steve gives "Steve" and
        // /api/player/a/b gives "a/b", which matches no player name.
        String playerName = path.substring("/api/player/".length());

        if (playerName.isEmpty()) {
            sendJson(exchange, 400, "{\"error\":\"Player name required\"}");
            return;
        }

        MinecraftServer srv = getServer();
        if (srv == null) {
            sendJson(exchange, 503, "{\"error\":\"Server not ready\"}");
            return;
        }

        // Search online players
        class_3222 target = null;
        for (class_3222 p : onlinePlayers(srv)) {
            // Case is ignored and the first match wins, so "steve" finds the player named Steve.
            if (p.method_5477().getString().equalsIgnoreCase(playerName)) {
                target = p;
                break;
            }
        }

        if (target == null) {
            sendJson(exchange, 404, "{\"error\":\"Player not found\"}");
            return;
        }

        // The keys match each entry of handlePlayers, so both endpoints return the same shape per
        // player.
        Map<String, Object> data = new HashMap<>();
        data.put("name", target.method_5477().getString());
        data.put("uuid", target.method_5667().toString());
        data.put("health", target.method_6032());
        data.put("maxHealth", target.method_6063());
        data.put("hunger", target.method_7344().method_7586());
        data.put("xpLevel", target.field_7520);
        data.put("gamemode", target.field_13974.method_14257().method_8381());
        data.put("ping", target.field_13987.method_52405());
        data.put("ip", target.field_13987.method_48107().toString());
        sendJson(exchange, 200, GSON.toJson(data));
    }

    private void handleCommand(HttpExchange exchange) {
        // The method is checked first, so a GET gets 405 even when the server is not ready.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, "{\"error\":\"Method not allowed\"}");
            return;
        }

        MinecraftServer srv = getServer();
        if (srv == null) {
            sendJson(exchange, 503, "{\"error\":\"Server not ready\"}");
            return;
        }

        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            @SuppressWarnings("unchecked")
            Map<String, Object> req = GSON.fromJson(body, Map.class);
            String command = req != null ? (String) req.get("command") : null;

            if (command == null || command.isEmpty()) {
                sendJson(exchange, 400, "{\"error\":\"command field required\"}");
                return;
            }

            // join waits until the task finishes on the server. An exception thrown there comes
            // back wrapped and is caught below, so a 200 means the call returned.
            CompletableFuture.runAsync(() -> srv.method_3734().method_44252(srv.method_3739(), command), srv).join();

            Map<String, Object> result = new HashMap<>();
            result.put("status", "executed");
            result.put("command", command);
            sendJson(exchange, 200, GSON.toJson(result));
        } catch (Exception e) {
            // Every failure in reading, parsing or running gives this same generic body.
            sendJson(exchange, 500, "{\"error\":\"Internal error\"}");
        }
    }
}
