// Stand-in for Fabric Loader launching a Minecraft server: applies the mod's mixins with the real Mixin,
// calls its main entrypoint and runs the stand-in server, with the stand-in Discord beside it on one console.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public class Launch {

    /** Arguments, for the stand-in Discord: PORT GUILD_ID CHANNEL_ID=NAME,... ROLE_ID=NAME,... */
    public static void main(String[] args) throws Exception {
        Predicate<String> discord = args.length == 4 ? new DiscordStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3])::handle : line -> false;
        JsonObject mod;
        try (var in = Launch.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        MixinBootstrap.init();
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.SERVER);

        // Minecraft's classes and the mod's are defined here, through Mixin; all others come from the class path.
        ClassLoader loader = new ClassLoader(Launch.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("net.minecraft.") && !name.startsWith("discord.viper.")) return super.loadClass(name, resolve);
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] bytes = MixinService.transformer.transformClassBytes(name, name, MixinService.classBytes(name));
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                return loaded;
            }
        };
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) loader.loadClass(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        Object server = loader.loadClass("net.minecraft.server.MinecraftServer").getDeclaredConstructor().newInstance();
        server.getClass().getMethod("run", BufferedReader.class, Predicate.class)
                .invoke(server, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), discord);
        System.exit(0);
    }
}
