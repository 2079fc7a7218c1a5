package com.dallerio.radio70;

/**
 * Holder for the shared {@link ExtraNoArgToken} instance.
 */
final class ExtraNoArgTokenHolder {
    /**
     * Created once, when this holder class is first initialized.
     */
    public static final ExtraNoArgToken token = new ExtraNoArgToken();
}
