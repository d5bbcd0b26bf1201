package cz.dorvezo.softphone.tracking

interface Tracking {

    fun submitData(data: Data)

    class Data(val type: TrackingType, title: String) {

        // Insertion order is kept, so the title key always comes first in the submitted map.
        private val data = LinkedHashMap<String, String>()

        init {
            // The title is stored under "screen" or "event" depending on type; adding a
            // TrackingType requires a branch here.
            val key = when (type) {
                TrackingType.ScreenView -> Contract.SCREEN_NAME
                TrackingType.Event -> Contract.EVENT_TYPE
            }
            addDetail(key, title)
        }

        fun addDetail(key: String, value: String): Data {
            // A repeated key overwrites the earlier value while keeping its original position.
            data.put(key, value)
            return this
        }

        fun toMap(): Map<String, String> {
            // Returns a copy so later addDetail calls do not change an already submitted map.
            return data.toMap()
        }
    }

    object Contract {

        /**
         * Holds screen name for screenview events
         */
        const val SCREEN_NAME = "screen"

        /**
         * Holds event type for Event events :)
         */
        const val EVENT_TYPE = "event"

        /**
         * Incoming call UI - full screen intent or notification
         */
        const val INCOMING_CALL_UI = "incomingCallUI"
        const val INCOMING_CALL_FULL_SCREEN = "fullScreen"
        const val INCOMING_CALL_FULLSCREEN_PERMISSION = "fullscreenPermission"
        const val INCOMING_CALL_NOTIFICATION = "notification"

        /**
         * List of permissions that are missing
         */
        const val MISSING_PERMISSION = "missingPermission"

        /**
         * Chime meeting lifecycle events
         */
        const val CHIME_MEETING_EVENT = "chimeMeetingEvent"

        const val SPECIAL_NUMBER = "specialNumber"
    }
}
