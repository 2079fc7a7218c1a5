// Stand-in: AdFallbackManager's slot for a splash-screen ads service, whose SDK can't be had. It is a plain
// AdNetwork: it takes the lifecycle calls and shows nothing.
package com.dallerio.radio70;

public class SplashAdProvider extends AdNetwork {
}
