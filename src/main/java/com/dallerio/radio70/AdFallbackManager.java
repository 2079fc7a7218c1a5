/*
 * Keeps one static slot per ad provider kind, forwards activity onCreate, onPause and onResume to
 * every slot that is filled, and answers fallback requests from providers. Because every slot and
 * the cycle index are static, all instances share them, so a reset through any instance restarts
 * the cycle for all of them. On each fallback request the shared index moves forward and indices
 * up to maxFallbackIndex are walked looking for a provider. A chosen provider is marked enabled,
 * given this manager as its listener, and asked to show in a view that ViewFinder finds inside the
 * container.
 */
package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;

/**
 * Manages fallback ad networks when primary networks fail.
 * Handles iteration through available networks and lifecycle dispatch.
 */
public final class AdFallbackManager implements FallbackListener {

    // --- Feature Gates ---
    /** When disabled, no fallback network is chosen. */
    private static final boolean fallbackEnabled = false;

    /** Highest index tried when looking for a fallback network. */
    private static final int maxFallbackIndex = Math.max(fallbackEnabled ? 1 : 0, 9);

    // --- Provider Registry ---
    private static BannerAdProvider bannerProvider;
    /**
     * Each provider slot stays null until something assigns it, and the dispatch methods skip null
     * slots, so an unassigned provider simply gets no lifecycle calls.
     */
    private static InterstitialAdProvider interstitialProvider;
    private static NativeAdProvider nativeProvider;
    private static VideoAdProvider videoProvider;
    private static NoneAdNetwork noneProvider;
    private static OfferwallProvider offerwallProvider;
    private static LeadBoltProvider leadBoltProvider;
    private static AppWallProvider appWallProvider;
    private static InactiveAdNetwork inactiveProvider;
    private static RewardedAdProvider rewardedProvider;
    private static StubAdNetwork stubProvider;
    private static SplashAdProvider splashProvider;
    private static EmptyAdNetwork emptyProvider;
    private static DisabledAdNetwork disabledProvider;
    private static PopupAdProvider popupProvider;

    // --- State Tracking ---
    /** Current position in fallback cycle. */
    private static int currentFallbackIndex = 0;

    /**
     * Default constructor.
     */
    public AdFallbackManager() {
    }

    /**
     * Dispatches onCreate lifecycle to all registered providers.
     */
    static void dispatchCreate(final Activity activity) {
        // Lifecycle calls go out in a fixed order, banner first and popup last, and the activity
        // is passed through unchanged; dispatchPause and dispatchResume keep this same order.
        if (bannerProvider != null) {
            bannerProvider.onCreate(activity);
        }
        if (interstitialProvider != null) {
            interstitialProvider.onCreate(activity);
        }
        if (nativeProvider != null) {
            nativeProvider.onCreate(activity);
        }
        if (videoProvider != null) {
            videoProvider.onCreate(activity);
        }
        if (noneProvider != null) {
            noneProvider.onCreate(activity);
        }
        if (offerwallProvider != null) {
            offerwallProvider.onCreate(activity);
        }
        if (leadBoltProvider != null) {
            leadBoltProvider.onCreate(activity);
        }
        if (appWallProvider != null) {
            appWallProvider.onCreate(activity);
        }
        if (inactiveProvider != null) {
            inactiveProvider.onCreate(activity);
        }
        if (rewardedProvider != null) {
            rewardedProvider.onCreate(activity);
        }
        if (stubProvider != null) {
            stubProvider.onCreate(activity);
        }
        if (splashProvider != null) {
            splashProvider.onCreate(activity);
        }
        if (emptyProvider != null) {
            emptyProvider.onCreate(activity);
        }
        if (disabledProvider != null) {
            disabledProvider.onCreate(activity);
        }
        if (popupProvider != null) {
            popupProvider.onCreate(activity);
        }
    }

    /**
     * Dispatches onPause lifecycle to all registered providers.
     */
    static void dispatchPause(final Activity activity) {
        // This is the same null-skipping walk as dispatchCreate, forwarding onPause. A provider
        // whose slot is filled later, such as the LeadBolt one that showNextFallback builds
        // lazily, still gets this call once its slot is set.
        if (bannerProvider != null) {
            bannerProvider.onPause(activity);
        }
        if (interstitialProvider != null) {
            interstitialProvider.onPause(activity);
        }
        if (nativeProvider != null) {
            nativeProvider.onPause(activity);
        }
        if (videoProvider != null) {
            videoProvider.onPause(activity);
        }
        if (noneProvider != null) {
            noneProvider.onPause(activity);
        }
        if (offerwallProvider != null) {
            offerwallProvider.onPause(activity);
        }
        if (leadBoltProvider != null) {
            leadBoltProvider.onPause(activity);
        }
        if (appWallProvider != null) {
            appWallProvider.onPause(activity);
        }
        if (inactiveProvider != null) {
            inactiveProvider.onPause(activity);
        }
        if (rewardedProvider != null) {
            rewardedProvider.onPause(activity);
        }
        if (stubProvider != null) {
            stubProvider.onPause(activity);
        }
        if (splashProvider != null) {
            splashProvider.onPause(activity);
        }
        if (emptyProvider != null) {
            emptyProvider.onPause(activity);
        }
        if (disabledProvider != null) {
            disabledProvider.onPause(activity);
        }
        if (popupProvider != null) {
            popupProvider.onPause(activity);
        }
    }

    /**
     * Dispatches onResume lifecycle to all registered providers.
     */
    static void dispatchResume(final Activity activity) {
        // This forwards onResume in the same order and with the same null checks as the create and
        // pause dispatchers.
        if (bannerProvider != null) {
            bannerProvider.onResume(activity);
        }
        if (interstitialProvider != null) {
            interstitialProvider.onResume(activity);
        }
        if (nativeProvider != null) {
            nativeProvider.onResume(activity);
        }
        if (videoProvider != null) {
            videoProvider.onResume(activity);
        }
        if (noneProvider != null) {
            noneProvider.onResume(activity);
        }
        if (offerwallProvider != null) {
            offerwallProvider.onResume(activity);
        }
        if (leadBoltProvider != null) {
            leadBoltProvider.onResume(activity);
        }
        if (appWallProvider != null) {
            appWallProvider.onResume(activity);
        }
        if (inactiveProvider != null) {
            inactiveProvider.onResume(activity);
        }
        if (rewardedProvider != null) {
            rewardedProvider.onResume(activity);
        }
        if (stubProvider != null) {
            stubProvider.onResume(activity);
        }
        if (splashProvider != null) {
            splashProvider.onResume(activity);
        }
        if (emptyProvider != null) {
            emptyProvider.onResume(activity);
        }
        if (disabledProvider != null) {
            disabledProvider.onResume(activity);
        }
        if (popupProvider != null) {
            popupProvider.onResume(activity);
        }
    }

    /**
     * Touches each registered provider without calling into it.
     */
    static void inspectProviders() {
        if (bannerProvider != null) {
            BannerAdProvider provider = bannerProvider;
        }
        if (interstitialProvider != null) {
            InterstitialAdProvider provider = interstitialProvider;
        }
        if (nativeProvider != null) {
            NativeAdProvider provider = nativeProvider;
        }
        if (videoProvider != null) {
            VideoAdProvider provider = videoProvider;
        }
        if (noneProvider != null) {
            NoneAdNetwork provider = noneProvider;
        }
        if (offerwallProvider != null) {
            OfferwallProvider provider = offerwallProvider;
        }
        if (leadBoltProvider != null) {
            LeadBoltProvider provider = leadBoltProvider;
        }
        if (appWallProvider != null) {
            AppWallProvider provider = appWallProvider;
        }
        if (inactiveProvider != null) {
            InactiveAdNetwork provider = inactiveProvider;
        }
        if (rewardedProvider != null) {
            RewardedAdProvider provider = rewardedProvider;
        }
        if (stubProvider != null) {
            StubAdNetwork provider = stubProvider;
        }
        if (splashProvider != null) {
            SplashAdProvider provider = splashProvider;
        }
        if (emptyProvider != null) {
            EmptyAdNetwork provider = emptyProvider;
        }
        if (disabledProvider != null) {
            DisabledAdNetwork provider = disabledProvider;
        }
        if (popupProvider != null) {
            PopupAdProvider provider = popupProvider;
        }
    }

    /**
     * Empty lifecycle hook.
     */
    static void dispatchDestroy() {
    }

    // --- Fallback Operations ---

    /**
     * Resets the fallback network cycle to the beginning.
     */
    @Override
    public void resetFallbackIndex() {
        // The next showNextFallback increments the index before walking, so after this reset its
        // walk begins at index 1.
        currentFallbackIndex = 0;
    }

    /**
     * Attempts to show the next fallback ad network.
     * Walks the fallback indices until a network is chosen.
     *
     * @param activity Current activity context
     * @param adContainer Container view for the ad view
     */
    @Override
    public void showNextFallback(final Activity activity, final View adContainer) {
        // With a null container the call ends before the index is advanced, so the cycle position
        // stays where it was.
        if (adContainer != null) {
            AdNetwork selectedProvider = null;

            // The shared index moves forward before the walk, so successive calls start one step
            // further along. After a reset the starting points are 1, 2, 3 and so on, and once the
            // index passes maxFallbackIndex the loop body no longer runs at all.
            currentFallbackIndex++;
            int index = currentFallbackIndex;

            // maxFallbackIndex works out to 9 whether fallbackEnabled is true, since max(1, 9) is
            // 9, or false, since max(0, 9) is 9. The walk includes that bound and stops early only
            // when a provider is chosen. If none is chosen, selectedProvider stays null and both
            // blocks below are skipped.
            while (index <= maxFallbackIndex) {
                // LeadBolt is the only fallback network wired here
                if (fallbackEnabled && index == -1) {
                    // The LeadBolt provider is built on its first selection and the same instance
                    // is reused afterwards. Building it also fills the slot that the lifecycle
                    // dispatchers walk.
                    if (leadBoltProvider == null) {
                        leadBoltProvider = new LeadBoltProvider();
                    }
                    selectedProvider = leadBoltProvider;
                    break;
                }
                index++;
            }

            if (selectedProvider != null) {
                // Before showing, the chosen provider is handed this manager as its listener and
                // marked enabled, so its fallback callbacks come back to this FallbackListener.
                selectedProvider.listener = this;
                selectedProvider.enabled = true;
            }

            if (selectedProvider != null) {
                // ViewFinder uses the provider's priority as the key for finding a view inside the
                // container. If no view is found, the provider is not asked to show, and the
                // boolean that canShowIn returns is not used here.
                View targetView = ViewFinder.findView(adContainer, selectedProvider.getPriority());
                if (targetView != null) {
                    selectedProvider.canShowIn(activity, targetView);
                }
            }
        }
    }

}
