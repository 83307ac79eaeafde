// Stand-in for Minecraft's AdvancementDisplay: title, description and whether it is announced in chat.
package net.minecraft;

public class class_185 {
    private final class_2561 title;
    private final class_2561 description;
    private final boolean announceToChat;

    public class_185(class_2561 title, class_2561 description, boolean announceToChat) {
        this.title = title;
        this.description = description;
        this.announceToChat = announceToChat;
    }

    public class_2561 method_811() {
        return title;
    }

    public class_2561 method_817() {
        return description;
    }

    public boolean method_808() {
        return announceToChat;
    }
}
