/*
 * Runs a JDA bot that posts server events to Discord text channels and handles one Discord
 * command, the account link. start() must succeed before anything is sent: only then does the
 * volatile jda field hold a ready instance, and every other method reads that field once into a
 * local and does nothing while it is null, so calls before start, after stop or after a failed
 * login are silent no-ops. Channel posts all go through send, with channel IDs read from
 * ViperBridge.config on each call. Incoming messages reach onMessageReceived, which checks the
 * allow lists against the author's ID and guild roles before passing the code to the accounts
 * manager.
 */
package discord.viper.discord;

import discord.viper.ViperBridge;
import discord.viper.config.ViperBridgeConfig;
import discord.viper.engine.ServerEventsHandler;

import java.time.Duration;
import java.util.List;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

import net.minecraft.server.MinecraftServer;

public class DiscordBotManager extends ListenerAdapter {
    /**
     * Assigned only after awaitReady returns and cleared first thing in stop; volatile so threads
     * calling the senders see the change without locking.
     */
    private volatile JDA jda;

    /** Logs the bot in and waits until it is ready; on any failure the bot stays off. */
    public void start() {
        ViperBridgeConfig config = ViperBridge.config;
        // A new config file holds the placeholder YOUR_BOT_TOKEN, so the placeholder is treated
        // the same as a missing token.
        if (config.discordBotToken == null || config.discordBotToken.isBlank() || config.discordBotToken.equals("YOUR_BOT_TOKEN")) {
            ViperBridge.LOGGER.warn("No Discord bot token set in viperbridge.json, the Discord bot stays off");
            return;
        }
        JDA built = null;
        try {
            // MESSAGE_CONTENT is needed for getContentRaw to carry the text of ordinary messages,
            // which the link command parses.
            built = JDABuilder.createLight(config.discordBotToken,
                            GatewayIntent.GUILD_MESSAGES, GatewayIntent.DIRECT_MESSAGES, GatewayIntent.MESSAGE_CONTENT)
                    .setRestConfig(new RestConfig().setBaseUrl(config.discordApiUrl))
                    .setSessionController(new ConcurrentSessionController() {
                        @Override
                        public String getGateway() {
                            // Replaces the gateway lookup, so the WebSocket connects to the
                            // configured URL, just as the REST base URL above comes from config.
                            return config.discordGatewayUrl;
                        }
                    })
                    .addEventListeners(this)
                    .build();
            // Blocks until the connection is ready; jda is assigned only after this, so the
            // senders stay no-ops during login.
            jda = built.awaitReady();
            ViperBridge.LOGGER.info("Discord bot logged in as {}", jda.getSelfUser().getName());
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Discord bot could not log in, it stays off: {}", e.toString());
            // built is non-null only when build() returned and awaitReady then threw, so the
            // half-started connection is dropped at once.
            if (built != null) built.shutdownNow();
        }
    }

    /** Shuts the bot down; messages already queued still go out. */
    public void stop() {
        JDA current = jda;
        // Clearing the field before shutting down makes concurrent senders skip right away and
        // makes a second stop call return early.
        jda = null;
        if (current == null) return;
        // shutdown, unlike the shutdownNow used on a failed login, lets already queued requests
        // finish.
        current.shutdown();
        try {
            // The boolean result is ignored, so after 10 s stop returns even if JDA is still
            // closing.
            current.awaitShutdown(Duration.ofSeconds(10));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void send(long channelId, String text) {
        JDA current = jda;
        // A zero channel ID is skipped, as is an ID missing from the bot's cache, so unset
        // channels drop the message without an error.
        if (current == null || channelId == 0) return;
        TextChannel channel = current.getTextChannelById(channelId);
        if (channel == null) return;
        try {
            // queue() sends asynchronously; the catch covers only what sendMessage throws up
            // front, such as text over Discord's length limit or a missing permission.
            channel.sendMessage(text).queue();
        } catch (RuntimeException e) {
            ViperBridge.LOGGER.warn("Could not send a Discord message: {}", e.getMessage());
        }
    }

    public void sendServerStartedMessage() {
        send(ViperBridge.config.channels.liveStatusChannelId, "Server started");
    }

    public void sendServerStoppedMessage() {
        send(ViperBridge.config.channels.liveStatusChannelId, "Server stopped");
    }

    public void sendChatMessage(String name, String uuid, String message) {
        send(ViperBridge.config.channels.chatRelayChannelId, name + ": " + message);
    }

    public void sendJoinMessage(String name, int ping) {
        send(ViperBridge.config.channels.chatRelayChannelId, name + " joined the server (ping " + ping + " ms)");
    }

    public void sendLeaveMessage(String name, long playTime) {
        // playTime is in milliseconds; toHours gives the total hours and the other two give the
        // remainder, e.g. 3 725 000 ms prints 1h 2m 5s.
        Duration time = Duration.ofMillis(playTime);
        send(ViperBridge.config.channels.chatRelayChannelId,
                name + " left the server (played " + time.toHours() + "h " + time.toMinutesPart() + "m " + time.toSecondsPart() + "s)");
    }

    public void sendDeathMessage(String text) {
        send(ViperBridge.config.channels.chatRelayChannelId, text);
    }

    public void sendAdvancementMessage(String name, String title, String description) {
        send(ViperBridge.config.channels.chatRelayChannelId, name + " has made the advancement " + title + ": " + description);
    }

    public void sendConsoleMessage(String text) {
        send(ViperBridge.config.channels.consoleForwardChannelId, text);
    }

    public void updatePresenceWithPlayerCount() {
        JDA current = jda;
        if (current == null) return;
        MinecraftServer server = ServerEventsHandler.getServer();
        // Shows 0 while no server is available.
        int players = server != null ? server.method_3788() : 0;
        // With one player and activity text "online players" this shows "1 online players".
        current.getPresence().setActivity(Activity.watching(players + " " + ViperBridge.config.botActivityText));
    }

    /** The member's current roles in the configured guild; empty when the guild or member is unknown. */
    public List<Role> getMemberRoles(String discordUserId) {
        JDA current = jda;
        Guild guild = current != null ? current.getGuildById(ViperBridge.config.discordGuildId) : null;
        if (guild == null) return List.of();
        try {
            // complete() blocks the calling thread on a REST request; any RuntimeException, such
            // as an unknown member or an ID that is not a number, gives an empty list.
            return guild.retrieveMemberById(discordUserId).complete().getRoles();
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /** Discord commands, in guild channels and DMs: {@code <prefix>link <code>}. */
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        ViperBridgeConfig config = ViperBridge.config;
        String content = event.getMessage().getContentRaw();
        // Bot authors, this bot's own replies included, are ignored, so replies never trigger
        // commands.
        if (!config.enableDiscordCommands || event.getAuthor().isBot() || !content.startsWith(config.commandPrefix)) return;
        // With prefix "!", "!link  AB12CD34 " gives [link, AB12CD34]; a bare "!" gives [""], which
        // fails the link check below.
        String[] args = content.substring(config.commandPrefix.length()).trim().split("\\s+");
        if (!args[0].equalsIgnoreCase("link")) return;

        String userId = event.getAuthor().getId();
        // Open to everyone when both lists are empty; otherwise the author passes by ID or by
        // holding any allowed role in the configured guild, and the blocking role lookup runs only
        // when the ID check fails.
        if ((!config.allowedUsers.isEmpty() || !config.allowedRoles.isEmpty()) && !config.allowedUsers.contains(userId)
                && getMemberRoles(userId).stream().noneMatch(role -> config.allowedRoles.contains(role.getId()))) {
            event.getChannel().sendMessage("You are not allowed to use ViperBridge commands.").queue();
            return;
        }
        // A missing code is passed as an empty string instead of causing an index error;
        // verifyLink decides whether it is valid.
        boolean linked = ViperBridge.accountsManager.verifyLink(args.length > 1 ? args[1] : "", userId);
        event.getChannel().sendMessage(linked ? "Your Discord account is now linked." : "That link code is not valid.").queue();
    }
}
