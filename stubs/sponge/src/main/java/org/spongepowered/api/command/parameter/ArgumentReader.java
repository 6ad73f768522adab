// Stands in for Sponge 8's ArgumentReader: the arguments of a command line, as they are left to read.
package org.spongepowered.api.command.parameter;

public interface ArgumentReader {
    String remaining();
}
