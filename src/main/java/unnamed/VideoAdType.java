/*
 * Enumerates the four video ad variants: plain, async, rewarded and rewarded async.
 */
package unnamed;

public enum VideoAdType {
    VIDEO_AD,
    VIDEO_AD_ASYNC,
    VIDEO_REWARDED_AD,
    VIDEO_REWARDED_AD_ASYNC
}
