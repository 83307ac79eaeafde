/*
 * Calls ServerEventsHandler.onPlayerJoin at the end of onPlayerConnect on class_3324, after the
 * game's own connect logic has run.
 */
package discord.viper.mixin;

import discord.viper.engine.ServerEventsHandler;

import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3324.class)
public class PlayerJoinMixin {
    
    @Inject(method = "onPlayerConnect", at = @At("TAIL"))
    private void onPlayerConnect(class_2535 connection, class_3222 player, CallbackInfo ci) {
        ServerEventsHandler.onPlayerJoin(player);
    }
}
