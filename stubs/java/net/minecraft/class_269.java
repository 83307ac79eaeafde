// Stand-in for Minecraft's Scoreboard: its teams by name.
package net.minecraft;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_269 {
    private final Map<String, class_268> teams = new ConcurrentHashMap<>();

    public class_268 method_1153(String name) {
        return teams.get(name);
    }

    public class_268 method_1171(String name) {
        class_268 team = new class_268(name);
        teams.put(name, team);
        return team;
    }

    public Collection<class_268> getTeams() {
        return teams.values();
    }
}
