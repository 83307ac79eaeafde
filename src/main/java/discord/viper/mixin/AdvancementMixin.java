/*
 * Hooks the end of grantCriterion on class_2985 and forwards an advancement to
 * ServerEventsHandler.onAdvancement only when the grant succeeded, the progress reports method_740
 * as true, and the advancement has a display with method_808 true. It logs the advancement id
 * before forwarding.
 */
package discord.viper.mixin;

import discord.viper.ViperBridge;
import discord.viper.engine.ServerEventsHandler;

import java.util.Optional;

import net.minecraft.class_167;
import net.minecraft.class_185;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_8779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2985.class)
public class AdvancementMixin {
    @Shadow private class_3222 field_13391;

    @Inject(method = "grantCriterion", at = @At("TAIL"))
    private void onAdvancement(class_8779 entry, String criterionName, CallbackInfoReturnable<Boolean> cir) {
        // Stops when the criterion was not newly granted, whether the return is false or null.
        if (cir.getReturnValue() == null || !cir.getReturnValue()) return;
        
        // Read after the grant, so the progress already includes this criterion.
        class_167 progress = method_12882(entry);
        if (!progress.method_740()) return;
        
        Optional<class_185> display = entry.comp_1920().comp_1913();
        if (display.isEmpty()) return;
        
        if (display.get().method_808()) {
            String name = ServerEventsHandler.playerName(field_13391);
            if (name == null || name.isEmpty()) return;
            ViperBridge.LOGGER.info("Advancement made by {}: {}", name, entry.comp_1919());
            ServerEventsHandler.onAdvancement(field_13391, entry.comp_1920());
        }
    }

    /**
     * Shadow stub; Mixin binds calls to the target's own method, so this body is never run once
     * applied.
     */
    @Shadow public class_167 method_12882(class_8779 entry) { throw new AssertionError(); }
}
