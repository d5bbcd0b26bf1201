package cz.dorvezo.softphone.tracking.firebase

import cz.dorvezo.ali.JNI

/**
 * Integration of Google Firebase for error tracking and reporting.
 * 
 * Accessed via JNI.
 */
class FirebaseTracking {

    /**
     * Reports the given exception to Firebase.
     *
     * @param throwable the exception to report
     */
    @JNI
    external fun recordException(throwable: Throwable)

    /**
     * Raises a testing event.
     */
    @JNI
    external fun raiseTestingEvent()


    /**
     * Checks if Firebase is enabled.
     */
    @JNI
    external fun isFirebaseEnabled(): Boolean
}
