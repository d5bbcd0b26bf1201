package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.Set;

/**
 * Lists the audio routes a call could use now.
 */
@FunctionalInterface
public interface AudioRouteEnumerator {
    /**
     * A caller may add to the returned set, so the set must be mutable.
     */
    Set<AudioRoute> enumerate(AudioManager audioManager);
}
