/*
 * Calls ServerEventsHandler.onPlayerLeave at the start of onDisconnect on class_3222, before the
 * game's disconnect logic runs.
 */
package discord.viper.mixin;

import discord.viper.engine.ServerEventsHandler;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3222.class)
public class PlayerLeaveMixin {

    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void onPlayerLeave(CallbackInfo ci) {
        ServerEventsHandler.onPlayerLeave((class_3222) (Object) this);
    }
}
