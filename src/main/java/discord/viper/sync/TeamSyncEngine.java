/*
 * Every 60 seconds, maps each linked account's Discord roles to a scoreboard team name taken from
 * the config and puts the matching online player in that team. Roles are fetched on the sync
 * thread, while scoreboard work is passed to server.execute. start must run first to store the
 * server; until then each tick returns early. Errors are logged and the schedule keeps running.
 */
package discord.viper.sync;

import discord.viper.ViperBridge;
import discord.viper.discord.LinkedAccountsManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.entities.Role;

import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class TeamSyncEngine {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ViperBridge-TeamSync");
        t.setDaemon(true);
        return t;
    });
    
    private MinecraftServer server;

    public void start(MinecraftServer srv) {
        this.server = srv;
        // The first sync runs 10 seconds after start, then every 60 seconds.
        executor.scheduleAtFixedRate(this::sync, 10, 60, TimeUnit.SECONDS);
        ViperBridge.LOGGER.info("Team sync engine started");
    }

    public void stop() {
        executor.shutdown();
    }

    private void sync() {
        try {
            // Config is read on every tick, so turning syncEnabled on or off takes effect at the
            // next run.
            if (server == null || ViperBridge.discordBot == null || !ViperBridge.config.directRoleSync.syncEnabled) return;
            
            class_2995 scoreboard = server.method_3845();
            Map<String, String> mappings = ViperBridge.config.directRoleSync.mappings;

            // Iterate all linked accounts
            for (Map.Entry<String, LinkedAccountsManager.LinkedAccount> entry : ViperBridge.accountsManager.getAllAccounts().entrySet()) {
                LinkedAccountsManager.LinkedAccount account = entry.getValue();
                // Accounts without a Discord user id are skipped.
                if (account.discordUserId == null || account.discordUserId.isEmpty()) continue;

                // Get roles
                List<Role> roles = ViperBridge.discordBot.getMemberRoles(account.discordUserId);
                // When this stays null because no role is mapped, the player is left in whatever
                // team they are in.
                String targetTeam = null;

                // Priority: First match wins
                for (Role role : roles) {
                    // Mappings are keyed by role id, and the role list order decides the result:
                    // if roles [A, B] are both mapped, A's team is used.
                    String mappedTeam = mappings.get(role.getId());
                    if (mappedTeam != null) {
                        targetTeam = mappedTeam;
                        break; // Take the first mapped team found
                    }
                }

                if (targetTeam != null) {
                    String teamName = targetTeam;
                    // This runs later, off this thread, using the captured account, scoreboard and
                    // team name.
                    server.execute(() -> {
                        // Get or create team
                        class_268 team = scoreboard.method_1153(teamName);
                        if (team == null) {
                            team = scoreboard.method_1171(teamName);
                            team.method_1137(class_2561.method_43470(teamName));
                        }

                        // Add player
                        // We need the MC username.
                        class_3222 player = server.method_3760().method_14566(account.minecraftUsername);
                        // Offline players are skipped here and picked up on a later tick.
                        if (player != null) {
                            String playerName = player.method_5820();
                            // Check if already in team
                            class_268 currentTeam = scoreboard.method_1164(playerName);
                            // A player in a different team is first taken out with method_1157 and
                            // then added below.
                            if (currentTeam != null && !currentTeam.method_1197().equals(teamName)) {
                                scoreboard.method_1157(playerName, currentTeam);
                            }
                        
                            // Add to new team if not already there
                            if (currentTeam == null || !currentTeam.method_1197().equals(teamName)) {
                                scoreboard.method_1172(playerName, team);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Error during team sync", e);
        }
    }
}
