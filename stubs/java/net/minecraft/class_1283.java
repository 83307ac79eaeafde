// Stand-in for Minecraft's DamageTracker: keeps the last death message.
package net.minecraft;

public class class_1283 {
    private class_2561 deathMessage;

    void onDeath(class_2561 message) {
        deathMessage = message;
    }

    public class_2561 method_5548() {
        return deathMessage;
    }
}
