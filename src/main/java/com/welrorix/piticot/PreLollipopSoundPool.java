/*
 * Builds a single-stream music SoundPool through the deprecated constructor, with the deprecation
 * warning suppressed.
 */
package com.welrorix.piticot;

import android.media.AudioManager;
import android.media.SoundPool;

final class PreLollipopSoundPool {
    @SuppressWarnings("deprecation")
    public static SoundPool NewSoundPool() {
        return new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }
}
