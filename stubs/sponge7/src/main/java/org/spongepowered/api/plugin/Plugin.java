// Stands in for Sponge 7's @Plugin: marks a plug-in's main class, found by scanning the jar's
// classes, with its id and the metadata shown for it; the loader constructs it.
package org.spongepowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    String id();

    String name() default "";

    String description() default "";

    String url() default "";

    String[] authors() default {};
}
