/*
 * Mirrors server log messages to Discord. start attaches an appender to the root logger that
 * queues each non-empty formatted message. A daemon thread drains the queue every three seconds,
 * after a two-second delay, joining lines into chunks under 1000 characters for
 * sendConsoleMessage. stop disables queueing, sends what is left, then detaches the appender and
 * shuts the scheduler down.
 */
package discord.viper.engine;

import discord.viper.ViperBridge;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class ConsoleForwarder {
    /**
     * Filled by logging threads and drained by the scheduler thread; offerFirst puts an overflow
     * line back at the front so order is kept.
     */
    private final ConcurrentLinkedDeque<String> batch = new ConcurrentLinkedDeque<>();
    private ScheduledExecutorService scheduler;
    private Appender appender;
    private volatile boolean running = false;

    public void start() {
        running = true;
        appender = new AbstractAppender("ViperBridge-Console", null, 
                PatternLayout.newBuilder().withPattern("%d{HH:mm:ss} [%t/%level] %msg%n").build(), false, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                // Needed because the appender stays attached for a moment after stop clears
                // running.
                if (!running) return;
                
                String msg = event.getMessage().getFormattedMessage();
                if (msg != null && !msg.isEmpty()) {
                    batch.offer(msg);
                }
            }
        };
        
        appender.start();
        ((Logger) LogManager.getRootLogger()).addAppender(appender);
        
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ViperBridge-Console");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleAtFixedRate(this::flushBatch, 2, 3, TimeUnit.SECONDS);
        
        ViperBridge.LOGGER.info("Console forwarder started");
    }

    public void stop() {
        running = false;
        flushBatch();
        
        if (appender != null) {
            ((Logger) LogManager.getRootLogger()).removeAppender(appender);
            appender.stop();
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    private void flushBatch() {
        if (batch.isEmpty()) return;
        
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = batch.poll()) != null) {
            // A line joins the chunk only if chunk plus line plus newline stays below 1000; with
            // 990 characters already held, a 9-character line (total 1000) goes back for the next
            // chunk.
            if (sb.length() + line.length() + 1 < 1000) {
                sb.append(line).append("\n");
            } else {
                // A single line of 999 or more characters can never fit, so it is sent alone, over
                // the limit, instead of stalling the queue.
                if (sb.length() == 0) {
                    sb.append(line).append("\n");
                } else {
                    batch.offerFirst(line);
                }
                break;
            }
        }
        
        // When no bot exists, the lines polled in this pass are dropped.
        if (sb.length() > 0 && ViperBridge.discordBot != null) {
            ViperBridge.discordBot.sendConsoleMessage(sb.toString().trim());
        }
        // Recurses with one Discord message per chunk until the queue is empty, including lines
        // logged during the flush.
        if (!batch.isEmpty()) flushBatch();
    }
}
