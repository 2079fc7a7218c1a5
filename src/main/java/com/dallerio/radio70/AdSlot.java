package com.dallerio.radio70;

/**
 * A place in a screen where an ad network may put its ad; the networks take it as a parameter.
 */
public final class AdSlot {
}
