// Stand-in for Minecraft's GameMode.
package net.minecraft;

public enum class_1934 {
    SURVIVAL;

    public String method_8381() {
        return name().toLowerCase();
    }
}
