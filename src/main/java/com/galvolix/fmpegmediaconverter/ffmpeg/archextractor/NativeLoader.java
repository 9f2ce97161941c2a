/*
 * Reports the CPU ABI that the device lists first in Build.SUPPORTED_ABIS, which is its preferred
 * one.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg.archextractor;

import android.os.Build;

public final class NativeLoader {

    /**
     * The device's preferred ABI, e.g. "arm64-v8a".
     */
    public static String getCPUABI() {
        return Build.SUPPORTED_ABIS[0];
    }
}
