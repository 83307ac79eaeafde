// Stand-in for Minecraft's DamageSource: its type and the words of its death message.
package net.minecraft;

public class class_1282 {
    private final class_6880<class_8110> type;
    private final String cause;

    public class_1282(class_6880<class_8110> type, String cause) {
        this.type = type;
        this.cause = cause;
    }

    public class_6880<class_8110> method_48793() {
        return type;
    }

    /** The death message: the victim's name followed by the cause. */
    public class_2561 method_5506(class_3222 victim) {
        return class_2561.method_43470(victim.method_5820() + " " + cause);
    }
}
