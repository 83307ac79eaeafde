// Stand-in for Minecraft's RegistryKey: each key is its own instance.
package net.minecraft;

/**
 * Holds no registry or id, unlike Minecraft's RegistryKey.
 */
public class class_5321<T> {}
