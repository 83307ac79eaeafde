// Stand-in for Minecraft's DamageTypes: the keys that ViperBridge compares against.
package net.minecraft;

public class class_8111 {
    /**
     * Each key here is a bare object with no registry or id, unlike Minecraft's keys.
     */
    public static final class_5321<class_8110> field_42338 = new class_5321<>(), field_42335 = new class_5321<>(),
            field_42337 = new class_5321<>(), field_42325 = new class_5321<>(), field_42324 = new class_5321<>(),
            field_51566 = new class_5321<>(), field_42345 = new class_5321<>(), field_42357 = new class_5321<>(),
            field_42356 = new class_5321<>(), field_42320 = new class_5321<>(), field_42360 = new class_5321<>(),
            field_42319 = new class_5321<>(), field_42359 = new class_5321<>(), field_42321 = new class_5321<>(),
            field_42322 = new class_5321<>(), field_42331 = new class_5321<>(), field_42332 = new class_5321<>();
}
