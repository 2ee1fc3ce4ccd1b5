// Stand-in for net.minecraftforge.api.distmarker.OnlyIn, written from the mod's calls.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks code meant for one side only; informational here. */
@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {
    Dist value();
}
