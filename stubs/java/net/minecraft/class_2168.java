// Stand-in for Minecraft's ServerCommandSource: the console (no player) or a player.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final class_3222 player;

    public class_2168(class_3222 player) {
        this.player = player;
    }

    public class_3222 method_44023() {
        return player;
    }

    public void method_9213(class_2561 message) {
        send(message);
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        send(feedback.get());
    }

    /** The console's output is the server log; a player's is the player's chat. */
    private void send(class_2561 message) {
        if (player == null) {
            MinecraftServer.LOGGER.info(message.getString());
        } else {
            System.out.println("[to " + player.method_5820() + "] " + message.getString());
        }
    }
}
