package com.dallerio.radio70;

/**
 * Marker type whose single shared instance is held by {@link NoArgTokenHolder}.
 */
public final class NoArgToken {
    /**
     * Package-private, so instances can only be created from within this package.
     */
    NoArgToken() {}
}
