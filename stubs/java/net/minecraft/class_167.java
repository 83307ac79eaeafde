// Stand-in for Minecraft's AdvancementProgress. A stand-in advancement has one requirement,
// so it is done once a criterion is obtained.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_167 {
    private final Set<String> obtained = new HashSet<>();

    /** Obtains a criterion; false when it was obtained already. */
    public boolean obtain(String criterion) {
        return obtained.add(criterion);
    }

    public boolean method_740() {
        return !obtained.isEmpty();
    }
}
