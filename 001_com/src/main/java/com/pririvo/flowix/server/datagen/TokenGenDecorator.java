package com.pririvo.flowix.server.datagen;

import lombok.RequiredArgsConstructor;

/**
 * An abstract class to abstract base methods for different TokenGenDecorators
 *
 * @param <T> the type of token to be generated
 */
@RequiredArgsConstructor
public abstract class TokenGenDecorator<T extends Comparable<T>> implements TokenGenerator<String> {
    /**
     * The Comparable bound lets decorators order drawn values, as RangeDecorator does.
     */
    protected final TokenGenerator<T> wrapped;

    @Override
    public abstract String getToken();

}
