// Stand-in for the Minecraft dedicated server: loads the world, then runs typed console lines and queued tasks
// on its own thread until "stop".
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import net.minecraft.class_1282;
import net.minecraft.class_161;
import net.minecraft.class_185;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2797;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_6880;
import net.minecraft.class_8779;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer implements Executor {
    public static final Logger LOGGER = LogManager.getLogger("Minecraft");

    private final class_2170 commandManager = new class_2170();
    private final class_3324 playerManager = new class_3324();
    private final class_2995 scoreboard = new class_2995();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Runnable stop = () -> {};
    private Thread serverThread;

    /**
     * Lines: join NAME [PING], chat NAME TEXT, cmd NAME COMMAND, die NAME CAUSE,
     * advance NAME ID announce|quiet TITLE|DESCRIPTION, leave NAME, teams, stop;
     * any other line is a console command. Lines that {@code others} takes are skipped.
     */
    public void run(BufferedReader in, Predicate<String> others) throws InterruptedException {
        serverThread = Thread.currentThread();
        loadWorld();
        LOGGER.info("Done! Type stop to stop the server");
        Thread console = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null && !line.equals("stop")) {
                    String typed = line;
                    if (!typed.isBlank()) execute(() -> {
                        if (!others.test(typed)) runLine(typed.split(" ", 3));
                    });
                }
            } catch (IOException e) {
                LOGGER.warn("Console input failed: {}", e.toString());
            }
            execute(stop);
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        for (Runnable task; (task = tasks.take()) != stop; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.warn("Could not run a task: {}", e.toString());
            }
        }
        shutdown();
    }

    /** Runs the task on the server thread: now if called there, else queued. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    private void runLine(String[] words) {
        switch (words[0]) {
            case "join" -> playerManager.onPlayerConnect(new class_2535(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                    words.length > 2 ? Integer.parseInt(words[2]) : 0), new class_3222(words[1]));
            case "chat" -> player(words[1]).field_13987.onChatMessage(new class_2797(words[2]));
            case "cmd" -> commandManager.method_44252(new class_2168(player(words[1])), words[2]);
            case "die" -> player(words[1]).onDeath(new class_1282(new class_6880<>(Optional.empty()), words[2]));
            case "advance" -> {
                String[] args = words[2].split(" ", 3);
                String[] text = args[2].split("\\|", 2);
                class_185 display = new class_185(class_2561.method_43470(text[0]), class_2561.method_43470(text[1]), args[1].equals("announce"));
                class_8779 entry = new class_8779(class_2960.method_60655("minecraft", args[0]), new class_161(Optional.of(display)));
                player(words[1]).getAdvancementTracker().grantCriterion(entry, "requirement");
            }
            case "leave" -> playerManager.remove(player(words[1]));
            case "teams" -> LOGGER.info("Teams: {}", scoreboard.getTeams());
            default -> commandManager.method_44252(method_3739(), String.join(" ", words));
        }
    }

    private class_3222 player(String name) {
        class_3222 player = playerManager.method_14566(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    protected void loadWorld() {
        // Only logs here; Minecraft creates its worlds and prepares the spawn area at this point.
        LOGGER.info("Preparing level \"world\"");
    }

    public void shutdown() {
        // Only logs here; Minecraft also saves players and worlds before closing them.
        LOGGER.info("Stopping server");
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public class_2168 method_3739() {
        // A source with no entity; Minecraft's console source also carries the world, a position,
        // the name Server and permission level 4.
        return new class_2168(null);
    }

    public int method_3788() {
        return playerManager.method_14571().size();
    }

    public int method_3802() {
        // Fixed at 20 here, while Minecraft takes the limit from its player manager.
        return 20;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_2995 method_3845() {
        return scoreboard;
    }
}
