package com.dallerio.radio70;

/**
 * Holder for the shared {@link NoArgToken} instance.
 */
final class NoArgTokenHolder {
    /**
     * Created once, when this holder class is first initialized.
     */
    public static final NoArgToken token = new NoArgToken();
}
