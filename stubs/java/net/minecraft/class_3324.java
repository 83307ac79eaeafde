// Stand-in for Minecraft's PlayerManager: the online players.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public void onPlayerConnect(class_2535 connection, class_3222 player) {
        player.field_13987 = new class_3244(connection, player);
        players.add(player);
        // Only logs the join here; Minecraft also sends the join message to every player.
        MinecraftServer.LOGGER.info("{} joined the game", player.method_5820());
    }

    public void remove(class_3222 player) {
        player.onDisconnect();
        players.remove(player);
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.method_5820().equalsIgnoreCase(name)) return player;
        }
        return null;
    }
}
