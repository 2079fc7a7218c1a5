package com.dallerio.radio70;

/**
 * Marker type whose single shared instance is held by {@link ExtraNoArgTokenHolder}.
 */
public final class ExtraNoArgToken {
    /**
     * Package-private, so instances can only be created from within this package.
     */
    ExtraNoArgToken() {}
}
