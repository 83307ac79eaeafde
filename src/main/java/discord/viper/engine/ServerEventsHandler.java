/*
 * Turns player events from the mixins into Discord bot calls, each doing nothing when
 * ViperBridge.discordBot is null or the player's name cannot be read. It holds the running server
 * in a static field. It also records join times per player UUID so that a leave message can report
 * play time. playerName tries three accessors in turn and is also used by the mixins to skip
 * nameless players.
 */
package discord.viper.engine;

import discord.viper.ViperBridge;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_161;
import net.minecraft.class_185;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_8110;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

public class ServerEventsHandler {
    /**
     * Set by ServerLifecycleMixin after loadWorld; null before then.
     */
    private static MinecraftServer server;
    /**
     * An entry lives from a player's join to their leave.
     */
    private static final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();

    public static void setServer(MinecraftServer srv) {
        server = srv;
    }

    public static MinecraftServer getServer() {
        return server;
    }

    /**
     * Only logs; events arrive through direct calls from the mixins.
     */
    public static void register() {
        ViperBridge.LOGGER.info("Server events handler registered");
    }

    public static String playerName(class_3222 player) {
        if (player == null) return null;
        // Each accessor has its own try, so an exception or an empty name falls through to the
        // next; null comes back only if all three fail.
        try {
            String n = player.method_5820();
            if (n != null && !n.isEmpty()) return n;
        } catch (Exception e) {}
        try {
            String n = player.method_5477().getString();
            if (n != null && !n.isEmpty()) return n;
        } catch (Exception e) {}
        try {
            String n = player.method_5476().getString();
            if (n != null && !n.isEmpty()) return n;
        } catch (Exception e) {}
        return null;
    }

    public static void onPlayerChat(class_3222 player, String message) {
        if (ViperBridge.discordBot != null) {
            String name = playerName(player);
            if (name == null) return;
            ViperBridge.discordBot.sendChatMessage(name, player.method_5845(), message);
        }
    }

    public static void onPlayerJoin(class_3222 player) {
        // Recorded before the bot check, so play time is tracked even when no bot exists at join.
        joinTimes.put(player.method_5667(), System.currentTimeMillis());
        if (ViperBridge.discordBot != null) {
            String name = playerName(player);
            if (name == null) return;
            // Ping is reported as 0 when field_13987 is null.
            int ping = player.field_13987 != null ? player.field_13987.method_52405() : 0;
            ViperBridge.discordBot.sendJoinMessage(name, ping);
        }
    }

    public static void onPlayerLeave(class_3222 player) {
        // Removed before the bot check, so the map drops leavers either way; a missing entry gives
        // a play time of 0.
        Long joined = joinTimes.remove(player.method_5667());
        if (ViperBridge.discordBot != null) {
            String name = playerName(player);
            if (name == null) return;
            // Example: joined at 1,000,000 ms and leaving at 4,600,000 ms gives 3,600,000 ms.
            long playTime = joined != null ? System.currentTimeMillis() - joined : 0L;
            ViperBridge.discordBot.sendLeaveMessage(name, playTime);
        }
    }

    public static void onPlayerDeath(class_3222 player, class_1282 source) {
        if (ViperBridge.discordBot != null) {
            String name = playerName(player);
            if (name == null) return;
            // Falls back to the name plus " died" when no text is available.
            String deathText = player.method_6066().method_5548() != null ? player.method_6066().method_5548().getString() : name + " died";
            ViperBridge.discordBot.sendDeathMessage(deathText);
        }
    }

    public static void onAdvancement(class_3222 player, class_161 advancement) {
        if (ViperBridge.discordBot != null) {
            try {
                String name = playerName(player);
                if (name == null) return;

                // Only advancements with a display whose method_808 returns true are announced;
                // any exception while reading them is swallowed below.
                if (advancement.comp_1913() != null) {
                    class_185 display = advancement.comp_1913().orElse(null);
                    if (display == null || !display.method_808()) return;
                    String title = display.method_811().getString();
                    String description = display.method_817().getString();
                    ViperBridge.discordBot.sendAdvancementMessage(name, title, description);
                }
            } catch (Exception e) {
                // Advancements that fail to read are not announced
            }
        }
    }

    /**
     * Compares the death type key by identity against fixed groups; an absent or unlisted key
     * gives the skull.
     */
    private static String getDeathEmoji(class_1282 source) {
        class_5321<class_8110> type = source.method_48793().method_40230().orElse(null);
        if (type == null) return "💀";
        
        if (type == class_8111.field_42338 || type == class_8111.field_42335 || type == class_8111.field_42337 || type == class_8111.field_42325 || type == class_8111.field_42324 || type == class_8111.field_51566) return "🔥";
        if (type == class_8111.field_42345 || type == class_8111.field_42357 || type == class_8111.field_42356) return "🪂";
        if (type == class_8111.field_42320 || type == class_8111.field_42360 || type == class_8111.field_42319 || type == class_8111.field_42359 || type == class_8111.field_42321 || type == class_8111.field_42322 || type == class_8111.field_42331 || type == class_8111.field_42332) return "⚔️";
        return "💀";
    }
}
