/*
 * Runs the mod end to end: each Server starts standin.Launch in a child process with the compiled
 * classes, drives it by writing lines to its stdin and asserts on text appearing in its merged
 * output. startServers first runs a server on the default config to capture what it writes, then
 * edits that JSON to point at the local Discord endpoint on discordPort and enable the web API,
 * starts the shared server and links Steve. The ordered tests share that server, so later ones
 * depend on earlier events (Steve joined with ping 42, linked, holding role 100); test 20 stops it
 * and test 21 starts a third server on the edited config.
 */
package discord.viper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import discord.viper.api.RestApiServer;
import discord.viper.config.ViperBridgeConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs, run as the README runs them: the stand-in server with the mod and its mixins, and the stand-in Discord. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViperBridgeJobsTest {
    /**
     * Working directory of every server; their config and link files live under world/viperbridge
     * in it.
     */
    static Path dir;
    static int discordPort;
    /**
     * Reassigned in test 18, so call() targets that test's own API server from then on.
     */
    static int apiPort;
    static String firstOutput;
    static int firstExit;
    static JsonObject firstConfig;
    static Server server;
    /**
     * Steve's first link code, kept so test 13 can show that a used code is refused.
     */
    static String code;

    /** The stand-in server in a child process, fed typed lines; its whole output is kept. */
    static class Server {
        final Process process;
        /**
         * StringBuffer because the reader thread appends while test threads read.
         */
        final StringBuffer out = new StringBuffer();
        final PrintWriter in;

        Server() throws IOException {
            // Needs target/classpath.txt holding the dependency classpath; the project's compiled
            // classes come first.
            String classPath = Path.of("target/classes").toAbsolutePath() + File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim();
            // Uses the same java executable as the test JVM, falling back to "java"; the launcher
            // gets the Discord port plus fixed guild, channel and role arguments.
            process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", classPath, "standin.Launch",
                    String.valueOf(discordPort), "500", "10=chat,11=console,12=status", "100=Red,101=Blue")
                    .directory(dir.toFile()).redirectErrorStream(true).start();
            in = new PrintWriter(process.getOutputStream(), true);
            // Drains stdout continuously so the child never blocks on a full pipe; daemon so it
            // cannot keep the test JVM alive.
            Thread reader = new Thread(() -> process.inputReader().lines().forEach(line -> out.append(line).append('\n')));
            reader.setDaemon(true);
            reader.start();
            // The constructor returns only after the server logs Done!, so typed lines reach a
            // running server.
            await("Done!");
        }

        void type(String... lines) {
            // The writer auto-flushes, so each line reaches the child at once and lines are
            // handled in the order typed.
            for (String line : lines) in.println(line);
        }

        String await(String text) {
            return awaitCount(text, 1);
        }

        String awaitCount(String text, int times) {
            return awaitMatches(Pattern.quote(text), times);
        }

        /** Waits, 30 s at most, until the output matches the pattern as many times. */
        String awaitMatches(String regex, int times) {
            // Polls every 100 ms against the whole output so far, so text left by earlier steps
            // counts too; callers pick text unique to their step or raise times, as test 13 does
            // with 2.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
                String text = out.toString();
                if (Pattern.compile(regex).matcher(text).results().count() >= times) return text;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // fail always throws; the return only gives the method its String type.
            return fail("no " + times + " x '" + regex + "' in:\n" + out);
        }

        /** Steve runs /link; returns the code that he is shown. */
        String linkCode() {
            type("cmd Steve link");
            // Takes the first code in the output, so this works once per server; §e is the colour
            // code before the eight-character code.
            Matcher matcher = Pattern.compile("Your link code: §e(\\w{8})").matcher(await("Your link code"));
            assertTrue(matcher.find());
            return matcher.group(1);
        }

        int stop() throws InterruptedException {
            type("stop");
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the server did not exit:\n" + out);
            return process.exitValue();
        }
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS choose a free port; the socket is closed on return so a server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static JsonObject json(String file) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("world/viperbridge/" + file))).getAsJsonObject();
    }

    static void editConfig(java.util.function.Consumer<JsonObject> edit) throws IOException {
        JsonObject config = json("viperbridge.json");
        edit.accept(config);
        // Gson writes it back compact; edits are made only while no server runs, since a stopping
        // server writes this file itself, as test 20 checks.
        Files.writeString(dir.resolve("world/viperbridge/viperbridge.json"), new Gson().toJson(config));
    }

    @BeforeAll
    static void startServers() throws Exception {
        dir = Files.createTempDirectory("viperbridge");
        discordPort = freePort();
        apiPort = freePort();
        // The first run uses the written defaults, so the bot must stay off while chat still works
        // (checked in test 2).
        Server first = new Server();
        first.type("join Steve", "chat Steve hi");
        first.await("<Steve> hi");
        firstExit = first.stop();
        firstOutput = first.out.toString();
        firstConfig = json("viperbridge.json");

        editConfig(config -> {
            config.addProperty("discordBotToken", "test-token");
            // 500 matches the guild ID passed to the launcher.
            config.addProperty("discordGuildId", 500);
            config.addProperty("discordApiUrl", "http://localhost:" + discordPort + "/api/v10/");
            config.addProperty("discordGatewayUrl", "ws://localhost:" + discordPort + "/");
            // 10, 11 and 12 match the channel IDs given to the launcher, which show in the output
            // as #chat, #console and #status.
            config.add("channels", JsonParser.parseString("{\"chatRelayChannelId\":10,\"consoleForwardChannelId\":11,\"liveStatusChannelId\":12}"));
            config.getAsJsonObject("webApi").addProperty("enabled", true);
            config.getAsJsonObject("webApi").addProperty("port", apiPort);
            // Role 100 maps to team red and 101 to blue, used by the sync checked in test 15.
            config.add("directRoleSync", JsonParser.parseString("{\"syncEnabled\":true,\"mappings\":{\"100\":\"red\",\"101\":\"blue\"}}"));
            // Discord user 555 is allowed by ID and anyone holding role 101 by role; all others
            // are refused.
            config.add("allowedUsers", new Gson().toJsonTree(List.of("555")));
            config.add("allowedRoles", new Gson().toJsonTree(List.of("101")));
        });
        server = new Server();
        // Linked before the first team sync, 10 s after the start
        server.type("join Steve 42", "roles 555 100");
        code = server.linkCode();
        // Links by DM as user 555; the reply is checked in test 12.
        server.type("post 555 dm !link " + code);
    }

    static HttpResponse<String> call(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + apiPort + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A null token sends no Authorization header, used for the 401 case.
        if (token != null) request.header("Authorization", "Bearer " + token);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Types "teams" each second, 80 s at most, until a listing holds the text; returns that listing. */
    static String teamsWith(String text) throws InterruptedException {
        // 80 one-second tries cover the one-minute sync interval with some margin.
        for (int i = 0; i < 80; i++) {
            server.type("teams");
            Thread.sleep(1000);
            // find() returns the first listing in the whole output that holds the text; . stops at
            // newlines, so a match stays within one listing.
            Matcher teams = Pattern.compile("Teams: .*" + Pattern.quote(text) + ".*").matcher(server.out);
            if (teams.find()) return teams.group();
        }
        return fail("no teams with " + text + " in:\n" + server.out);
    }

    static String token() {
        // The secret generated on the first run; test 20 checks it survives the later saves.
        return firstConfig.getAsJsonObject("webApi").get("apiSecretToken").getAsString();
    }

    @Test
    @Order(1)
    void loadWritesDefaultsThenReadsEditedConfig() {
        assertEquals("YOUR_BOT_TOKEN", firstConfig.get("discordBotToken").getAsString());
        assertEquals(43, token().length());
        // Posts to Discord appear in the output as #channel: text.
        server.await("#status: Server started");
    }

    @Test
    @Order(2)
    void placeholderTokenLeavesServerRunningWithoutBot() {
        assertEquals(0, firstExit);
        assertTrue(firstOutput.contains("the Discord bot stays off"), firstOutput);
        assertTrue(firstOutput.contains("<Steve> hi"), firstOutput);
        // No # at all proves nothing was posted while the bot was off.
        assertFalse(firstOutput.contains("#"), firstOutput);
    }

    @Test
    @Order(3)
    void startRegistersCommandsAndStartsSubsystems() {
        String out = server.await("ViperBridge subsystems started");
        assertTrue(out.contains("Discord bot logged in") && out.contains("REST API server started on port " + apiPort)
                && out.contains("Console forwarder started"), out);
        server.type("discord help");
        server.await("§e/link §7- Generate link code");
    }

    @Test
    @Order(4)
    void chatRelay() {
        server.type("chat Steve hello there");
        server.await("#chat: Steve: hello there");
    }

    @Test
    @Order(5)
    void join() {
        server.await("#chat: Steve joined the server (ping 42 ms)");
    }

    @Test
    @Order(6)
    void death() {
        server.type("die Steve fell from a high place");
        // The death message is the player's name followed by the typed cause.
        server.await("#chat: Steve fell from a high place");
    }

    @Test
    @Order(7)
    void advancement() {
        server.type("advance Steve story/mine_stone announce Stone Age|Mine Stone with your new Pickaxe");
        server.await("#chat: Steve has made the advancement Stone Age: Mine Stone with your new Pickaxe");
    }

    @Test
    @Order(8)
    void advancementNotAnnouncedOrAlreadyGrantedPostsNothing() {
        // The quiet advancement is not announced and the repeated one was already granted; "after"
        // is typed last, so once it shows both earlier lines have been handled.
        server.type("advance Steve story/secret quiet Hidden|Not announced",
                "advance Steve story/mine_stone announce Stone Age|Mine Stone with your new Pickaxe", "chat Steve after");
        String out = server.await("#chat: Steve: after");
        assertFalse(out.contains("Hidden"), out);
        // Splitting on the phrase yields one more piece than its occurrences, so this asserts the
        // single post from test 7.
        assertEquals(1, out.split("advancement Stone Age").length - 1, out);
    }

    @Test
    @Order(9)
    void consoleForwarding() {
        server.type("chat Steve to the console");
        // a whole line, the first of a message or one after it
        server.awaitMatches("(?m)^(#console: )?<Steve> to the console$", 1);
    }

    @Test
    @Order(10)
    void consoleLineOverBatchLimitIsSentAloneAndForwardingGoesOn() {
        // 1100 characters is meant to exceed the console batch limit; the line is run as an
        // unknown command, and its echo must still be posted whole and followed by the next line.
        String longLine = "x".repeat(1100);
        server.type(longLine, "after-the-long-line");
        String out = server.await("#console: Unknown or incomplete command: after-the-long-line");
        assertTrue(out.contains("#console: Unknown or incomplete command: " + longLine + "\n"), out);
    }

    @Test
    @Order(11)
    void presenceShowsPlayerCount() {
        // The bot's presence shows one player with the activity text.
        server.await("\"name\":\"1 online players\"");
    }

    @Test
    @Order(12)
    void accountLinking() throws Exception {
        // The reply to the DM sent in startServers.
        server.await("#9555: Your Discord account is now linked.");
        JsonObject account = json("linked_accounts.json").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("555", account.get("discordUserId").getAsString());
        // The link code is cleared once used.
        assertEquals("", account.get("linkCode").getAsString());
    }

    @Test
    @Order(13)
    void linkRefusesWrongOrUsedCodesOutsidersAndTheConsole() {
        // In order: 555 reuses the spent code, 777 gets role 101 and tries a wrong code, 666 has
        // neither ID nor role, and the console runs link; two invalid-code replies and one refusal
        // in #chat are expected.
        server.type("post 555 10 !link " + code, "roles 777 101", "post 777 dm !link WRONG123", "post 666 10 !link " + code, "link");
        server.awaitCount("That link code is not valid.", 2);
        server.await("#chat: You are not allowed to use ViperBridge commands.");
        server.await("Player only command");
    }

    @Test
    @Order(14)
    void inGameInfo() {
        server.type("cmd Steve discord");
        server.await("[to Steve] §bViperBridge Discord Integration\n[to Steve] §7https://discord.gg/example");
    }

    @Test
    @Order(15)
    void roleToTeamSync() throws Exception {
        // Steve holds role 100 only, so red is the only team listed.
        assertEquals("Teams: [red (red): [Steve]]", teamsWith("red (red): [Steve]"));
        // At the next sync, a minute later, he leaves the team of his old role
        server.type("roles 555 101");
        String teams = teamsWith("blue (blue): [Steve]");
        // After the role change red still exists but is empty.
        assertTrue(teams.contains("red (red): []"), teams);
    }

    @Test
    @Order(16)
    void restApi() throws Exception {
        assertTrue(call("GET", "/api/health", token(), null).body().contains("\"players\": 1"));
        assertTrue(call("GET", "/api/players", token(), null).body().contains("\"name\": \"Steve\""));
        // The lookup of "steve" finds Steve, so names match regardless of case.
        assertTrue(call("GET", "/api/player/steve", token(), null).body().contains("\"ping\": 42"));
        assertEquals(200, call("POST", "/api/command", token(), "{\"command\":\"discord\"}").statusCode());
        // The posted command runs on the server and its output reaches the log.
        server.await("ViperBridge Discord Integration\n");
    }

    @Test
    @Order(17)
    void restApiRefusals() throws Exception {
        assertEquals(401, call("GET", "/api/health", null, null).statusCode());
        assertEquals(401, call("GET", "/api/players", "wrong", null).statusCode());
        // An empty name gives 400 while an unknown name gives 404.
        assertEquals(400, call("GET", "/api/player/", token(), null).statusCode());
        assertEquals(404, call("GET", "/api/player/Alex", token(), null).statusCode());
        assertEquals(405, call("GET", "/api/command", token(), null).statusCode());
        assertEquals(400, call("POST", "/api/command", token(), "{}").statusCode());
    }

    @Test
    @Order(18)
    void restApiAnswers503BeforeTheServerIsUp() throws Exception {
        // Runs in this JVM with a fresh config and no Minecraft server, so requests needing the
        // server get 503.
        ViperBridge.config = new ViperBridgeConfig();
        ViperBridge.config.webApi.enabled = true;
        ViperBridge.config.webApi.port = apiPort = freePort();
        ViperBridge.config.webApi.apiSecretToken = "t";
        RestApiServer api = new RestApiServer();
        api.start();
        try {
            assertEquals(503, call("GET", "/api/player/Steve", "t", null).statusCode());
            assertEquals(503, call("POST", "/api/command", "t", "{\"command\":\"discord\"}").statusCode());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            api.stop();
        }
    }

    @Test
    @Order(19)
    void leave() {
        server.type("join Alex", "leave Alex", "leave Steve");
        // Alex leaves at once; only hours and minutes of Steve's time are checked since the
        // seconds vary.
        server.await("#chat: Alex left the server (played 0h 0m 0s)");
        server.await("#chat: Steve left the server (played 0h 1m ");
    }

    @Test
    @Order(20)
    void stopPostsSavesAndExits() throws Exception {
        // Deleting the file means its reappearance with "555" proves the stop wrote the links from
        // memory.
        Files.delete(dir.resolve("world/viperbridge/linked_accounts.json"));
        // Twenty unknown commands of about 110 characters each fill several console messages just
        // before stop.
        for (int i = 10; i < 30; i++) server.type("burst-" + i + "-" + "y".repeat(100));
        assertEquals(0, server.stop());
        // what the console logged last, more than two messages long, is still sent
        server.awaitMatches("(?m)^(#console: )?Unknown or incomplete command: burst-29-y+$", 1);
        assertTrue(server.out.toString().contains("#status: Server stopped"), server.out.toString());
        server.awaitCount("ViperBridge shutdown complete", 2);
        // The saved config keeps the edited token and the first run's secret.
        assertEquals("test-token", json("viperbridge.json").get("discordBotToken").getAsString());
        assertEquals(token(), json("viperbridge.json").getAsJsonObject("webApi").get("apiSecretToken").getAsString());
        assertTrue(Files.readString(dir.resolve("world/viperbridge/linked_accounts.json")).contains("\"555\""));
    }

    @Test
    @Order(21)
    void discordCommandsDisabled() throws Exception {
        // Edited after the shared server stopped, so the third server reads it.
        editConfig(config -> config.addProperty("enableDiscordCommands", false));
        Server third = new Server();
        third.type("join Steve");
        String thirdCode = third.linkCode();
        third.type("post 555 dm !link " + thirdCode);
        assertEquals(0, third.stop());
        // No DM reply is posted, and the code is still stored because it was never used.
        assertFalse(third.out.toString().contains("#9555"), third.out.toString());
        assertTrue(Files.readString(dir.resolve("world/viperbridge/linked_accounts.json")).contains(thirdCode));
    }
}
