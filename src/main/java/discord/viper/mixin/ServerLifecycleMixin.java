/*
 * Ties ViperBridge's subsystems to the server lifecycle. After loadWorld it stores the server,
 * registers commands and starts each subsystem that is non-null, with the bot started before its
 * started message. At the head of shutdown it sends a stopped message, then calls
 * ViperBridge.shutdown.
 */
package discord.viper.mixin;

import discord.viper.ViperBridge;
import discord.viper.command.CommandRegister;
import discord.viper.engine.ServerEventsHandler;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class ServerLifecycleMixin {

    @Inject(at = @At("TAIL"), method = "loadWorld")
    private void onServerStarted(CallbackInfo ci) {
        MinecraftServer self = (MinecraftServer) (Object) this;
        ServerEventsHandler.setServer(self);
        // Command registration is skipped when method_3734 returns null.
        if (self.method_3734() != null) {
            CommandRegister.register(self.method_3734().method_9235());
        }
        if (ViperBridge.discordBot != null) {
            ViperBridge.discordBot.start();
            ViperBridge.discordBot.sendServerStartedMessage();
        }
        if (ViperBridge.apiServer != null) {
            ViperBridge.apiServer.start();
        }
        if (ViperBridge.teamSync != null) {
            ViperBridge.teamSync.start(self);
        }
        if (ViperBridge.botPresence != null) {
            ViperBridge.botPresence.start(self);
        }
        if (ViperBridge.consoleForwarder != null) {
            ViperBridge.consoleForwarder.start();
        }
        ViperBridge.LOGGER.info("ViperBridge subsystems started");
    }

    @Inject(at = @At("HEAD"), method = "shutdown")
    private void onStopServer(CallbackInfo ci) {
        if (ViperBridge.discordBot != null) {
            // Sent ahead of ViperBridge.shutdown, which runs whether or not a bot exists.
            ViperBridge.discordBot.sendServerStoppedMessage();
        }
        ViperBridge.shutdown();
    }
}
