// Stand-in for Minecraft's ServerPlayerInteractionManager: the player's game mode.
package net.minecraft;

public class class_3225 {
    private class_1934 gameMode = class_1934.SURVIVAL;

    public class_1934 method_14257() {
        return gameMode;
    }
}
