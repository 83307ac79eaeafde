// Stand-in for Minecraft's ServerPlayNetworkHandler: a player's connection on the server.
package net.minecraft;

import java.net.SocketAddress;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    public class_3222 field_14140;
    private final class_2535 connection;

    public class_3244(class_2535 connection, class_3222 player) {
        this.connection = connection;
        this.field_14140 = player;
    }

    public int method_52405() {
        return connection.latency;
    }

    public SocketAddress method_48107() {
        return connection.address;
    }

    /**
     * Only logs the line here; Minecraft validates the message and broadcasts it to the players.
     */
    public void onChatMessage(class_2797 packet) {
        MinecraftServer.LOGGER.info("<{}> {}", field_14140.method_5820(), packet.comp_945());
    }
}
