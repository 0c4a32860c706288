/*
 * Holds one public mutable static boolean switch that starts as true.
 */
package pelvarix;

public final class FeatureFlags {
    public static boolean googlePlayServiceEnabled = true;
}
