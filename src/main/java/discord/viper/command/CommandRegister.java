/*
 * Registers two Brigadier commands. /link asks the linked-accounts manager for a code tied to the
 * caller's name and shows it. /discord prints the configured invite link and has a help subcommand
 * that lists both. Handlers return 1 when they reply normally and 0 when they reject the source.
 */
package discord.viper.command;

import com.mojang.brigadier.CommandDispatcher;

import discord.viper.ViperBridge;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class CommandRegister {

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // /link command - generate a link code
        dispatcher.register(class_2170.method_9247("link")
            .executes(ctx -> {
                class_2168 src = ctx.getSource();
                class_3222 player = src.method_44023();

                // A null here means the source is not a player, so the command reports an error
                // and returns 0.
                if (player == null) {
                    src.method_9213(class_2561.method_43470("Player only command"));
                    return 0;
                }

                // The code is tied to the player's current name string, not to a UUID.
                String code = ViperBridge.accountsManager.generateLinkCode(player.method_5477().getString());
                // The § prefixes are Minecraft text formatting codes inside the message.
                src.method_9226(() -> class_2561.method_43470("§aYour link code: §e" + code), false);
                src.method_9226(() -> class_2561.method_43470("§7Send this to Discord to link your account."), false);
                return 1;
            })
        );

        // /discord command
        dispatcher.register(class_2170.method_9247("discord")
            .executes(ctx -> {
                class_2168 src = ctx.getSource();
                src.method_9226(() -> class_2561.method_43470("§bViperBridge Discord Integration"), false);
                // The invite link is shown as configured, so the placeholder default appears until
                // it is changed.
                src.method_9226(() -> class_2561.method_43470("§7" + ViperBridge.config.discordInviteLink), false);
                return 1;
            })
            .then(class_2170.method_9247("help")
                .executes(ctx -> {
                    class_2168 src = ctx.getSource();
                    src.method_9226(() -> class_2561.method_43470("§6--- Discord Commands ---"), false);
                    src.method_9226(() -> class_2561.method_43470("§e/link §7- Generate link code"), false);
                    src.method_9226(() -> class_2561.method_43470("§e/discord §7- Show info"), false);
                    return 1;
                })
            )
        );
    }
}
