// Stand-in for net.minecraftforge.fml.common.Mod, written from the mod's calls.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Marks a mod's main class; the loader builds one instance with the mod's loading context set. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /** A class whose static @SubscribeEvent methods the loader registers on the chosen bus. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        /** The sides the class is registered on. */
        Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

        String modid() default "";

        Bus bus() default Bus.FORGE;

        enum Bus {
            /** MinecraftForge.EVENT_BUS. */
            FORGE(() -> MinecraftForge.EVENT_BUS),
            /** The mod event bus of the mod being loaded. */
            MOD(() -> FMLJavaModLoadingContext.get().getModEventBus());

            private final Supplier<IEventBus> bus;

            Bus(Supplier<IEventBus> bus) {
                this.bus = bus;
            }

            public Supplier<IEventBus> bus() {
                return bus;
            }
        }
    }
}
