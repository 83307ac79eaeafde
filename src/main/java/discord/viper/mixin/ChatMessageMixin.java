/*
 * At the start of onChatMessage on class_3244, passes the packet's text and the handler's shadowed
 * player to ServerEventsHandler.onPlayerChat.
 */
package discord.viper.mixin;

import discord.viper.engine.ServerEventsHandler;

import net.minecraft.class_2797;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public class ChatMessageMixin {
    @Shadow public class_3222 field_14140;

    /**
     * HEAD runs before the game's own handling, so the message is forwarded whatever that handling
     * later decides.
     */
    @Inject(method = "onChatMessage", at = @At("HEAD"))
    private void onGameChat(class_2797 packet, CallbackInfo ci) {
        String message = packet.comp_945();
        ServerEventsHandler.onPlayerChat(field_14140, message);
    }
}
