// Stand-in for Minecraft's Scoreboard: its teams by name, and the team of each player.
package net.minecraft;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_269 {
    private final Map<String, class_268> teams = new ConcurrentHashMap<>();
    private final Map<String, class_268> teamsByPlayer = new ConcurrentHashMap<>();

    public class_268 method_1153(String name) {
        return teams.get(name);
    }

    public class_268 method_1171(String name) {
        class_268 team = new class_268(name);
        teams.put(name, team);
        return team;
    }

    public class_268 method_1164(String playerName) {
        return teamsByPlayer.get(playerName);
    }

    /** Puts the player in the team, out of any team that they were in. */
    public boolean method_1172(String playerName, class_268 team) {
        class_268 current = method_1164(playerName);
        if (current != null) method_1157(playerName, current);
        teamsByPlayer.put(playerName, team);
        return team.method_1204().add(playerName);
    }

    public void method_1157(String playerName, class_268 team) {
        if (method_1164(playerName) != team) throw new IllegalStateException(playerName + " is not in team " + team.method_1197());
        teamsByPlayer.remove(playerName);
        team.method_1204().remove(playerName);
    }

    public Collection<class_268> getTeams() {
        return teams.values();
    }
}
