/*
 * Every 30 seconds, on its own daemon thread, asks the Discord bot to refresh its presence with
 * the player count. start schedules the loop and stop shuts the executor down.
 */
package discord.viper.sync;

import discord.viper.ViperBridge;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

public class BotPresenceEngine {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ViperBridge-Presence");
        t.setDaemon(true);
        return t;
    });

    public void start(MinecraftServer server) {
        // The first update runs 5 seconds after start, then every 30 seconds measured from each
        // scheduled start.
        executor.scheduleAtFixedRate(this::updatePresence, 5, 30, TimeUnit.SECONDS);
        ViperBridge.LOGGER.info("Bot presence engine started");
    }

    public void stop() {
        executor.shutdown();
    }

    private void updatePresence() {
        try {
            // When the bot is not yet set, this tick is skipped and the next one tries again.
            if (ViperBridge.discordBot != null) {
                ViperBridge.discordBot.updatePresenceWithPlayerCount();
            }
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Presence update error", e);
        }
    }
}
