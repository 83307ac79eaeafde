// Stand-in for Discord: a small Discord API (REST and gateway on one loopback port) for the real JDA.
// It prints what the bot does with System.out, never through Log4j, so the console forwarder does not see it.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class DiscordStandIn extends Dispatcher {
    private static final String BOT_ID = "1";
    private static final Gson GSON = new Gson();
    private static final Pattern MESSAGES = Pattern.compile("/channels/(\\d+)/messages$");
    private static final Pattern MEMBER = Pattern.compile("/guilds/(\\d+)/members/(\\d+)$");

    private final String guildId;
    private final Map<String, String> channels = new LinkedHashMap<>();
    private final Map<String, String> roles = new LinkedHashMap<>();
    private final Map<String, List<String>> memberRoles = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private WebSocket gateway;
    private int sequence;

    public DiscordStandIn(int port, String guildId, String channels, String roles) throws IOException {
        this.guildId = guildId;
        parse(channels, this.channels);
        parse(roles, this.roles);
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    private static void parse(String list, Map<String, String> into) {
        for (String pair : list.split(",")) {
            String[] idName = pair.split("=", 2);
            if (idName.length == 2) into.put(idName[0], idName[1]);
        }
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static Map<String, Object> user(String id) {
        return object("id", id, "username", id.equals(BOT_ID) ? "ViperBridge" : "user" + id, "bot", id.equals(BOT_ID));
    }

    private Map<String, Object> member(String userId) {
        return object("user", user(userId), "roles", memberRoles.get(userId));
    }

    /**
     * Typed lines: "post USER_ID CHANNEL_ID|dm TEXT" (a user writes in a channel or a DM),
     * "roles USER_ID [ROLE_ID,...]" (sets a member's roles). Returns false for any other line.
     */
    public boolean handle(String line) {
        String[] words = line.split(" ", 4);
        if (words[0].equals("roles") && words.length >= 2) {
            // Changing roles sends no GUILD_MEMBER_UPDATE event in this stub, unlike Discord,
            // which sends one to bots that have the guild members intent. The bot sees the new
            // roles only when it fetches the member.
            memberRoles.put(words[1], words.length > 2 && !words[2].isBlank() ? List.of(words[2].split(",")) : List.of());
            System.out.println("roles of " + words[1] + ": " + memberRoles.get(words[1]));
        } else if (words[0].equals("post") && words.length == 4) {
            memberRoles.putIfAbsent(words[1], List.of());
            Map<String, Object> message = object("id", String.valueOf(ids.incrementAndGet()), "type", 0,
                    "author", user(words[1]), "content", words[3], "mentions", List.of(), "mention_roles", List.of());
            if (words[2].equals("dm")) {
                // In this stub a DM's channel id is 9 followed by the user id. Discord gives each
                // DM channel its own id.
                message.put("channel_id", "9" + words[1]);
            } else {
                message.putAll(object("channel_id", words[2], "guild_id", guildId, "member", member(words[1])));
            }
            dispatch("MESSAGE_CREATE", message);
        } else {
            return false;
        }
        return true;
    }

    private synchronized void dispatch(String type, Object data) {
        if (gateway == null) {
            System.out.println("no bot is connected");
            return;
        }
        gateway.send(GSON.toJson(object("op", 0, "t", type, "s", ++sequence, "d", data)));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().replaceAll("\\?.*", "");
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new Gateway());
        }
        if (path.endsWith("/users/@me")) {
            return json(user(BOT_ID));
        }
        Matcher messages = MESSAGES.matcher(path);
        // Any channel id is accepted and echoed here, even one that is not in the guild. Discord
        // rejects unknown channels and posts the bot has no permission for.
        if (request.getMethod().equals("POST") && messages.find()) {
            String channel = messages.group(1);
            String content = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject().get("content").getAsString();
            System.out.println("#" + channels.getOrDefault(channel, channel) + ": " + content);
            return json(object("id", String.valueOf(ids.incrementAndGet()), "type", 0, "channel_id", channel,
                    "author", user(BOT_ID), "content", content, "mentions", List.of(), "mention_roles", List.of()));
        }
        Matcher member = MEMBER.matcher(path);
        if (member.find() && member.group(1).equals(guildId) && memberRoles.containsKey(member.group(2))) {
            return json(member(member.group(2)));
        }
        return new MockResponse().setResponseCode(404).setBody("{\"message\":\"Unknown\",\"code\":10000}");
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }

    private Map<String, Object> guild() {
        List<Object> roleList = new ArrayList<>(List.of(object("id", guildId, "name", "@everyone", "color", 0, "position", 0, "permissions", "0")));
        roles.forEach((id, name) -> roleList.add(object("id", id, "name", name, "color", 0, "position", roleList.size(), "permissions", "0")));
        List<Object> channelList = new ArrayList<>();
        channels.forEach((id, name) -> channelList.add(object("id", id, "type", 0, "name", name, "position", channelList.size(), "permission_overwrites", List.of())));
        return object("id", guildId, "name", "Stand-in guild", "afk_timeout", 300, "member_count", memberRoles.size() + 1, "owner_id", BOT_ID,
                "roles", roleList, "channels", channelList, "members", List.of(object("user", user(BOT_ID), "roles", List.of())),
                "threads", List.of(), "guild_scheduled_events", List.of(), "emojis", List.of(), "voice_states", List.of());
    }

    private class Gateway extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            webSocket.send(GSON.toJson(object("op", 10, "d", object("heartbeat_interval", 41250))));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
            switch (payload.get("op").getAsInt()) {
                case 1 -> webSocket.send("{\"op\":11}");
                // In this stub, Identify is answered with READY and GUILD_CREATE without checking
                // the token. Discord closes the connection when the token is invalid.
                case 2 -> {
                    synchronized (DiscordStandIn.this) {
                        gateway = webSocket;
                    }
                    dispatch("READY", object("v", 10, "session_id", "stand-in", "user", user(BOT_ID),
                            "guilds", List.of(object("id", guildId, "unavailable", true)), "private_channels", List.of()));
                    dispatch("GUILD_CREATE", guild());
                }
                case 3 -> System.out.println("presence: " + payload.get("d"));
                // Other opcodes, resume among them, are ignored here, and missed heartbeats never
                // close the connection, unlike Discord.
                default -> { }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    }
}
