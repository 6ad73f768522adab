// Stands in for Forge for Minecraft 1.7's cpw.mods.fml.common.Mod: the annotation on a mod's entry
// class, with the elements Fenvevo's entry point sets.
package cpw.mods.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String modid();

    /** Take the mod's name, version and description from mcmod.info. */
    boolean useMetadata() default false;

    /** The client versions this server accepts; "*" for any. */
    String acceptableRemoteVersions() default "";
}
