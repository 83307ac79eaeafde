// Stand-in for Minecraft's PlayerAdvancementTracker: one player's progress on each advancement.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2985 {
    private class_3222 field_13391;
    private final Map<class_2960, class_167> progress = new HashMap<>();

    public class_2985(class_3222 owner) {
        this.field_13391 = owner;
    }

    public class_167 method_12882(class_8779 entry) {
        return progress.computeIfAbsent(entry.comp_1919(), id -> new class_167());
    }

    /** Grants a criterion; true when it was not granted before. */
    public boolean grantCriterion(class_8779 entry, String criterionName) {
        return method_12882(entry).obtain(criterionName);
    }
}
