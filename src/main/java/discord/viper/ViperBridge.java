/*
 * Acts as the mod's entry point and keeps each subsystem in a public static field so other classes
 * reach them through this class. onInitialize loads the config and linked accounts first, then
 * constructs the remaining subsystems and registers server event handling. shutdown stops the
 * subsystems and saves both stores, and a JVM shutdown hook calls it on exit.
 */
package discord.viper;

import discord.viper.api.RestApiServer;
import discord.viper.config.ViperBridgeConfig;
import discord.viper.discord.DiscordBotManager;
import discord.viper.discord.LinkedAccountsManager;
import discord.viper.engine.ConsoleForwarder;
import discord.viper.engine.ServerEventsHandler;
import discord.viper.sync.BotPresenceEngine;
import discord.viper.sync.TeamSyncEngine;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViperBridge implements ModInitializer {
    public static final String MOD_ID = "viperbridge";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Every static field stays null until onInitialize assigns it, which is why shutdown checks
     * each one before use.
     */
    public static ViperBridgeConfig config;
    public static DiscordBotManager discordBot;
    public static RestApiServer apiServer;
    public static TeamSyncEngine teamSync;
    public static BotPresenceEngine botPresence;
    public static LinkedAccountsManager accountsManager;
    public static ConsoleForwarder consoleForwarder;

    @Override
    public void onInitialize() {
        // The version shown in the log is a fixed literal, not read from mod metadata.
        LOGGER.info("Initializing ViperBridge v{}...", "2.0.0");

        // Config is loaded before anything else
        config = new ViperBridgeConfig();
        config.load();

        // Create core managers (no server needed yet)
        accountsManager = new LinkedAccountsManager();
        accountsManager.load();

        // Components are created here but started with the server
        discordBot      = new DiscordBotManager();
        apiServer       = new RestApiServer();
        teamSync        = new TeamSyncEngine();
        botPresence     = new BotPresenceEngine();
        consoleForwarder = new ConsoleForwarder();
        // This is registered only after every field above is assigned.
        ServerEventsHandler.register();

        // Register JVM shutdown hook so subsystems are stopped on exit
        Runtime.getRuntime().addShutdownHook(new Thread(ViperBridge::shutdown));

        LOGGER.info("ViperBridge core initialized (subsystems will start with server)");
    }

    /** Stops all subsystems and saves config and linked accounts. */
    public static void shutdown() {
        LOGGER.info("Shutting down ViperBridge subsystems...");
        // The Discord bot is stopped after the other subsystems, and config and accounts are saved
        // last so values changed at runtime are written.
        if (botPresence != null)     botPresence.stop();
        if (teamSync != null)        teamSync.stop();
        if (apiServer != null)       apiServer.stop();
        if (consoleForwarder != null) consoleForwarder.stop();
        if (discordBot != null)      discordBot.stop();
        if (config != null)          config.save();
        if (accountsManager != null) accountsManager.save();
        LOGGER.info("ViperBridge shutdown complete");
    }

    /**
     * Puts path under the MOD_ID namespace, so callers pass only the path part.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
