// Stand-in for Minecraft's ChatMessageC2SPacket: the chat line a player sends.
package net.minecraft;

public record class_2797(String comp_945) {}
