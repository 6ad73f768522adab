// Stands in for Brigadier's com.mojang.brigadier.builder.LiteralArgumentBuilder: a node matched
// by one fixed word.
package com.mojang.brigadier.builder;

/**
 * Unlike Brigadier's, it has no build(); the builder is the node.
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    public String getLiteral() {
        return literal;
    }
}
