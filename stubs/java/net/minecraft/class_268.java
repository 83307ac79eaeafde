// Stand-in for Minecraft's Team: a name, a display name and its players.
package net.minecraft;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class class_268 {
    private final String name;
    private class_2561 displayName;
    private final Collection<String> players = ConcurrentHashMap.newKeySet();

    public class_268(String name) {
        this.name = name;
        this.displayName = class_2561.method_43470(name);
    }

    public String method_1197() {
        return name;
    }

    /**
     * Only stores the name here; Minecraft's Team also notifies its scoreboard of the change.
     */
    public void method_1137(class_2561 displayName) {
        this.displayName = displayName;
    }

    public Collection<String> method_1204() {
        return players;
    }

    @Override
    public String toString() {
        return name + " (" + displayName.getString() + "): " + players;
    }
}
