/*
 * Two tracking kinds are passed across JNI, and each one chooses the title key of Data.
 */
package cz.dorvezo.softphone.tracking

import cz.dorvezo.ali.JNI

@JNI
enum class TrackingType {
    ScreenView,
    Event,
}
