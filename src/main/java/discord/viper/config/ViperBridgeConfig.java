/*
 * Holds the mod's settings as public fields that Gson maps to and from a JSON file under the game
 * directory. load parses the file into a separate instance and copies its fields, swapping
 * explicit nulls in nested objects, lists and most strings for defaults; when no file exists it
 * writes one. save writes the current values back, creating folders first. Gson builds parsed
 * instances through the no-argument constructor, so the field initializers also fill keys missing
 * from the file.
 */
package discord.viper.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import discord.viper.ViperBridge;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class ViperBridgeConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String discordBotToken = "YOUR_BOT_TOKEN";
    public long discordGuildId = 0;
    public String discordInviteLink = "https://discord.gg/example";
    public String discordApiUrl = "https://discord.com/api/v10/";
    public String discordGatewayUrl = "wss://gateway.discord.gg/";

    public Channels channels = new Channels();

    public WebApiConfig webApi = new WebApiConfig();

    public RoleSyncConfig directRoleSync = new RoleSyncConfig();

    public String commandPrefix = "!";
    public boolean enableDiscordCommands = true;
    public List<String> allowedRoles = new ArrayList<>();
    public List<String> allowedUsers = new ArrayList<>();

    public String botActivityText = "online players";

    public static class Channels {
        public long chatRelayChannelId = 0;
        public long consoleForwardChannelId = 0;
        public long liveStatusChannelId = 0;
    }

    public static class WebApiConfig {
        public boolean enabled = false;
        public int port = 8080;
        /**
         * Each new WebApiConfig gets a fresh random token: 32 random bytes encoded as URL-safe
         * Base64 without padding give 43 characters. Once saved, load restores the stored value
         * instead.
         */
        public String apiSecretToken = generateToken();

        private static String generateToken() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
    }

    public static class RoleSyncConfig {
        public boolean syncEnabled = false;
        public Map<String, String> mappings = new LinkedHashMap<>();
    }

    private Path getConfigPath() {
        // The path is relative to the game directory, as in
        // <game>/world/viperbridge/viperbridge.json.
        return FabricLoader.getInstance().getGameDir().resolve("world/viperbridge/viperbridge.json");
    }

    public void load() {
        Path path = getConfigPath();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // Copying fields from a separate instance keeps this object valid for everyone
                // already holding a reference to it.
                ViperBridgeConfig loaded = GSON.fromJson(reader, ViperBridgeConfig.class);
                if (loaded != null) {
                    // Token, guild ID and invite link are copied with no fallback, so an explicit
                    // JSON null leaves the token or link null.
                    this.discordBotToken = loaded.discordBotToken;
                    this.discordGuildId = loaded.discordGuildId;
                    this.discordInviteLink = loaded.discordInviteLink;
                    this.discordApiUrl = loaded.discordApiUrl != null ? loaded.discordApiUrl : "https://discord.com/api/v10/";
                    this.discordGatewayUrl = loaded.discordGatewayUrl != null ? loaded.discordGatewayUrl : "wss://gateway.discord.gg/";
                    // A null nested section is replaced by a fresh default; for webApi that also
                    // means a newly generated token.
                    this.channels = loaded.channels != null ? loaded.channels : new Channels();
                    this.webApi = loaded.webApi != null ? loaded.webApi : new WebApiConfig();
                    this.directRoleSync = loaded.directRoleSync != null ? loaded.directRoleSync : new RoleSyncConfig();
                    this.commandPrefix = loaded.commandPrefix != null ? loaded.commandPrefix : "!";
                    // The field is a primitive, so a missing key keeps the constructor default of
                    // true.
                    this.enableDiscordCommands = loaded.enableDiscordCommands;
                    this.allowedRoles = loaded.allowedRoles != null ? loaded.allowedRoles : new ArrayList<>();
                    this.allowedUsers = loaded.allowedUsers != null ? loaded.allowedUsers : new ArrayList<>();
                    this.botActivityText = loaded.botActivityText != null ? loaded.botActivityText : "online players";
                }
            } catch (IOException | JsonParseException e) {
                ViperBridge.LOGGER.error("Failed to load config", e);
            }
        } else {
            // A first run writes the defaults, including the generated token, so a file exists to
            // edit.
            save();
        }
    }

    public void save() {
        Path path = getConfigPath();
        try {
            // Creates the viperbridge folder and any missing parents; the writer then truncates an
            // existing file before writing.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                // Gson skips static fields, so only the instance settings are written.
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            ViperBridge.LOGGER.error("Failed to save config", e);
        }
    }
}
