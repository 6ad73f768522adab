// Stands in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: one state for
// every combination of a block's property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition {
    private final List<BlockState> states = new ArrayList<>();

    /**
     * Takes the light function and properties directly; Minecraft's is made by
     * StateDefinition.Builder, with a state factory.
     */
    public StateDefinition(ToIntFunction<BlockState> lightLevel, Property<?>... properties) {
        List<Map<Property<?>, Comparable<?>>> combinations = List.of(Map.of());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(combination);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> values : combinations) states.add(new BlockState(values, lightLevel));
    }

    public List<BlockState> getPossibleStates() {
        return states;
    }
}
