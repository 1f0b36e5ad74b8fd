/*
 * Fixes the build variant in code; this build is FREE.
 */
package com.prisalor.myroom;

public class BuildFlavor {
    public static enum BuildFlavorTypes {FREE, PREMIUM, FREE_DEBUG, PREMIUM_DEBUG}
    public static final BuildFlavorTypes BUILD_FLAVOR = BuildFlavorTypes.FREE;
}
