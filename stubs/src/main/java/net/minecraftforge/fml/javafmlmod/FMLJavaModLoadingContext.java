// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, written from the mod's calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

/** The loading context of the mod being built; the loader brackets construction with begin/end. */
public class FMLJavaModLoadingContext {
    private static volatile FMLJavaModLoadingContext current;

    private final IEventBus modEventBus;

    private FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    public static void begin(IEventBus modEventBus) {
        current = new FMLJavaModLoadingContext(modEventBus);
    }

    public static void end() {
        current = null;
    }

    public static FMLJavaModLoadingContext get() {
        FMLJavaModLoadingContext context = current;
        if (context == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return context;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
