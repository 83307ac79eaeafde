// Stand-in for Minecraft's ServerPlayerEntity (offline mode: the UUID comes from the name).
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    public int field_7520;
    public class_3225 field_13974 = new class_3225();
    public class_3244 field_13987;
    private final String name;
    private final UUID uuid;
    private final class_1702 hungerManager = new class_1702();
    private final class_1283 damageTracker = new class_1283();
    private final class_2985 advancementTracker = new class_2985(this);

    public class_3222(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String method_5820() {
        return name;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public class_2561 method_5476() {
        return method_5477();
    }

    public UUID method_5667() {
        return uuid;
    }

    public String method_5845() {
        return uuid.toString();
    }

    /**
     * Always 20 in this stub. Minecraft gives the player's current health here.
     */
    public float method_6032() {
        return 20;
    }

    public float method_6063() {
        return 20;
    }

    public class_1702 method_7344() {
        return hungerManager;
    }

    public class_1283 method_6066() {
        return damageTracker;
    }

    public class_2985 getAdvancementTracker() {
        return advancementTracker;
    }

    /**
     * Only records and logs the message in this stub. Minecraft also broadcasts it to players and
     * can drop the player's items.
     */
    public void onDeath(class_1282 source) {
        class_2561 message = source.method_5506(this);
        damageTracker.onDeath(message);
        MinecraftServer.LOGGER.info(message.getString());
    }

    public void onDisconnect() {
        MinecraftServer.LOGGER.info("{} left the game", name);
    }
}
