/*
 * Keeps link records keyed by offline-mode player UUID and saves them as pretty-printed JSON under
 * the game directory's world/viperbridge folder. A player first gets an eight-character code from
 * generateLinkCode, which creates or updates the record and saves. verifyLink then matches that
 * code, stores the Discord user id, clears the code and saves again. Lookups go by UUID through
 * the map, or by Discord id through a linear scan. load replaces the whole in-memory map with the
 * file's contents, so it belongs before any codes are issued.
 */
package discord.viper.discord;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import discord.viper.ViperBridge;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

public class LinkedAccountsManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    
    /**
     * Keyed by the UUID string; records are mutable and changed in place, so each change reaches
     * disk only when save runs afterwards.
     */
    private final Map<String, LinkedAccount> accounts = new ConcurrentHashMap<>();

    /**
     * Public fields and a no-argument constructor let Gson read and write records directly.
     */
    public static class LinkedAccount {
        public String minecraftUuid;
        public String minecraftUsername;
        public String discordUserId;
        public String linkCode;
        public long linkedTimestamp;
        
        public LinkedAccount() {}
        
        /**
         * A new record starts unlinked, with an empty Discord id, an empty code and a timestamp of
         * zero.
         */
        public LinkedAccount(String minecraftUuid, String minecraftUsername) {
            this.minecraftUuid = minecraftUuid;
            this.minecraftUsername = minecraftUsername;
            this.discordUserId = "";
            this.linkCode = "";
            this.linkedTimestamp = 0;
        }
    }

    private Path getAccountsPath() {
        return FabricLoader.getInstance().getGameDir().resolve("world/viperbridge/linked_accounts.json");
    }

    public void load() {
        Path path = getAccountsPath();
        // A missing file is not an error; the map is left as it is.
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                Type type = new TypeToken<Map<String, LinkedAccount>>(){}.getType();
                Map<String, LinkedAccount> loaded = GSON.fromJson(reader, type);
                // Gson yields null for an empty file, and in that case the entries already in
                // memory are kept.
                if (loaded != null) {
                    accounts.clear();
                    accounts.putAll(loaded);
                }
            } catch (IOException e) {
                ViperBridge.LOGGER.error("Failed to load linked accounts", e);
            }
        }
    }

    public void save() {
        Path path = getAccountsPath();
        try {
            // Creates the viperbridge folder on first save; a failed write is only logged, so the
            // in-memory map can be ahead of the file.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(accounts, writer);
            }
        } catch (IOException e) {
            ViperBridge.LOGGER.error("Failed to save linked accounts", e);
        }
    }

    public String generateLinkCode(String username) {
        // Offline UUID generation matching Minecraft's behavior
        String offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();
        
        StringBuilder code = new StringBuilder(8);
        // Each of the eight characters is drawn independently from SecureRandom.
        for (int i = 0; i < 8; i++) {
            code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        }
        
        // An existing record for this UUID is reused, so a repeat request overwrites the old code
        // and keeps any Discord id already stored.
        LinkedAccount account = accounts.computeIfAbsent(offlineUuid, k -> new LinkedAccount(offlineUuid, username));
        account.minecraftUsername = username;
        account.linkCode = code.toString();
        save();
        return code.toString();
    }

    public boolean verifyLink(String code, String discordUserId) {
        for (Map.Entry<String, LinkedAccount> entry : accounts.entrySet()) {
            // The first record whose code matches wins; the isEmpty test keeps an empty code from
            // matching records whose code has been cleared.
            if (code.equals(entry.getValue().linkCode) && !code.isEmpty()) {
                LinkedAccount account = entry.getValue();
                account.discordUserId = discordUserId;
                account.linkCode = ""; // Clear code after use
                // Epoch milliseconds at the moment of verification.
                account.linkedTimestamp = System.currentTimeMillis();
                save();
                return true;
            }
        }
        return false;
    }

    public String getDiscordId(String minecraftUuid) {
        LinkedAccount account = accounts.get(minecraftUuid);
        // Gives an empty string for a known but unverified player, and null only for an unknown
        // UUID.
        return account != null ? account.discordUserId : null;
    }

    public String getMinecraftUuid(String discordUserId) {
        for (Map.Entry<String, LinkedAccount> entry : accounts.entrySet()) {
            // Unlinked records hold an empty id, so a non-empty Discord id matches only verified
            // records; the first match is returned.
            if (discordUserId.equals(entry.getValue().discordUserId)) {
                return entry.getValue().minecraftUuid;
            }
        }
        return null;
    }

    public boolean isLinked(String minecraftUuid) {
        LinkedAccount account = accounts.get(minecraftUuid);
        // Only a non-empty Discord id counts as linked; a pending code alone does not.
        return account != null && account.discordUserId != null && !account.discordUserId.isEmpty();
    }

    public LinkedAccount getAccount(String minecraftUuid) {
        return accounts.get(minecraftUuid);
    }

    public Map<String, LinkedAccount> getAllAccounts() {
        // Returns the live map, not a copy, so edits made through it change the stored accounts
        // and are written at the next save.
        return accounts;
    }
}
