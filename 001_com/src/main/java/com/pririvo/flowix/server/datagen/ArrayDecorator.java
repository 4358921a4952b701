/*
 * Wraps another generator and puts its token in braces, the array literal form. getTokenAsString
 * returns that same braced text, so a wrapped token of 42 becomes {42}.
 */
package com.pririvo.flowix.server.datagen;

/**
 * Array information decorator
 *
 */
public final class ArrayDecorator<T extends Comparable<T>> extends TokenGenDecorator<T> {

    /**
     * Constructor
     *
     * @param wrapped generator to wrap
     */
    public ArrayDecorator(TokenGenerator<T> wrapped) {
        super(wrapped);
    }

    @Override
    public String getToken() {
        return String.format("{%s}", wrapped.getToken());
    }

    @Override
    public String getTokenAsString() {
        return getToken();
    }
}
