// Stand-in for Minecraft's RegistryEntry: a value and its registry key, when it has one.
package net.minecraft;

import java.util.Optional;

/**
 * Holds no value, unlike Minecraft's RegistryEntry.
 */
public class class_6880<T> {
    private final Optional<class_5321<T>> key;

    public class_6880(Optional<class_5321<T>> key) {
        this.key = key;
    }

    public Optional<class_5321<T>> method_40230() {
        return key;
    }
}
