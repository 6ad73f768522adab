// Stands in for the older Forge's @Mod (before mods.toml): marks a mod's main class by its modid;
// with useMetadata its name and version come from the mcmod.info entry of that modid, and
// acceptableRemoteVersions says which versions a client may join with. The newer form's value is
// here too, only so that one class carrying both forms compiles against it; the older loader reads
// modid.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String modid();

    boolean useMetadata() default false;

    String acceptableRemoteVersions() default "";

    String value() default "";
}
