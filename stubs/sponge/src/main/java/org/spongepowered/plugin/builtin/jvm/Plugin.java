// Stands in for Sponge 8's @Plugin of JVM plug-ins: marks the entrypoint class a plug-in's
// META-INF/sponge_plugins.json names, by the same plug-in id; the loader constructs it.
package org.spongepowered.plugin.builtin.jvm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    String value();
}
