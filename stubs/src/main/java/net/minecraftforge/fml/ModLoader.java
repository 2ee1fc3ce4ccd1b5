// Stand-in for Forge's mod loading (FML), written from the mod's calls: finds, builds and sets up the mods.
package net.minecraftforge.fml;

import com.mojang.logging.LogUtils;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds the mods on the class path (each class-path root with a META-INF/mods.toml, and in it the
 * classes annotated @Mod with a mod id the toml declares), builds each with its own mod event bus,
 * registers its @Mod.EventBusSubscriber classes for this side, then fires the registry, capability
 * and (on a client) client-setup events. Runs once per JVM: the buses and registries are static.
 */
public final class ModLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final List<String> LOADED = new ArrayList<>();
    private static boolean done;

    private ModLoader() {}

    /** Loads the mods for this side; later calls return the ids loaded by the first. */
    public static synchronized List<String> loadMods(Dist dist) {
        if (done) {
            return LOADED;
        }
        done = true;
        FMLEnvironment.dist = dist;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                loadRoot(tomls.nextElement(), loader, dist);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read the mods on the class path", e);
        }
        return LOADED;
    }

    private static void loadRoot(URL toml, ClassLoader loader, Dist dist) throws IOException, URISyntaxException {
        List<String> modIds = new ArrayList<>();
        try (InputStream in = toml.openStream()) {
            Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                modIds.add(m.group(1));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : classNames(toml)) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.debug("Skipping class {}: {}", name, e.toString());
            }
        }
        for (Class<?> modClass : classes) {
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod != null && modIds.contains(mod.value())) {
                buildMod(mod.value(), modClass, classes, dist);
            }
        }
    }

    private static void buildMod(String modId, Class<?> modClass, List<Class<?>> classes, Dist dist) {
        IEventBus modBus = new EventBus();
        FMLJavaModLoadingContext.begin(modBus);
        try {
            modClass.getConstructor().newInstance();
            for (Class<?> subscriber : classes) {
                Mod.EventBusSubscriber sub = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub != null && sub.modid().equals(modId) && Arrays.asList(sub.value()).contains(dist)) {
                    sub.bus().bus().get().register(subscriber);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not build mod " + modId, e);
        } finally {
            FMLJavaModLoadingContext.end();
        }
        modBus.post(new RegisterEvent(ForgeRegistries.MENU_TYPES));
        modBus.post(new RegisterCapabilitiesEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
        }
        LOADED.add(modId);
        LOGGER.info("Loaded mod {} ({})", modId, modClass.getName());
    }

    /** The classes under the class-path root that holds this mods.toml (a folder or a jar). */
    private static List<String> classNames(URL toml) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            URL jarUrl = ((JarURLConnection) toml.openConnection()).getJarFileURL();
            try (JarFile jar = new JarFile(Path.of(jarUrl.toURI()).toFile())) {
                for (JarEntry entry : jar.stream().toList()) {
                    addClassName(names, entry.getName());
                }
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(p -> addClassName(names, root.relativize(p).toString().replace('\\', '/')));
            }
        }
        return names;
    }

    private static void addClassName(List<String> names, String path) {
        if (path.endsWith(".class") && !path.contains("module-info")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }
}
