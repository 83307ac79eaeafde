/*
 * After onDeath on class_3222 finishes, builds the death text from the damage source and this
 * player, logs it, and sends it straight to the bot. Players whose name cannot be read are
 * skipped.
 */
package discord.viper.mixin;

import discord.viper.ViperBridge;
import discord.viper.engine.ServerEventsHandler;

import net.minecraft.class_1282;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3222.class)
public class DeathMixin {

    @Inject(method = "onDeath", at = @At("TAIL"))
    private void onPlayerDeath(class_1282 source, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as a
        // class_3222; at runtime this is the player.
        class_3222 player = (class_3222) (Object) this;
        String name = ServerEventsHandler.playerName(player);
        if (name == null) return;
        String deathMessage = source.method_5506(player).getString();
        
        ViperBridge.LOGGER.info("Player died: {} - {}", name, deathMessage);
        
        if (ViperBridge.discordBot != null) {
            ViperBridge.discordBot.sendDeathMessage(deathMessage);
        }
    }
}
