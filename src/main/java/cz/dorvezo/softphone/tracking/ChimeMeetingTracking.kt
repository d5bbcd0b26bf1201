/*
 * Forwards Chime meeting analytics events to tracking. Only the meeting-started and meeting-failed
 * events are submitted, and every other event name is dropped.
 */
package cz.dorvezo.softphone.tracking

import com.amazonaws.services.chime.sdk.meetings.analytics.EventAnalyticsObserver
import com.amazonaws.services.chime.sdk.meetings.analytics.EventAttributeName
import com.amazonaws.services.chime.sdk.meetings.analytics.EventName

class ChimeMeetingTracking(trackingNative: TrackingNative) : Tracking by trackingNative,
    EventAnalyticsObserver {

    override fun onEventReceived(name: EventName, attributes: Map<EventAttributeName, Any>) {
        when (name) {
            EventName.meetingStartSucceeded,
            EventName.meetingFailed -> {
                // This builds an Event whose "event" entry is "chimeMeetingEvent", plus a
                // "chimeMeetingEvent" entry that holds the SDK event name as text.
                submitData(
                    Tracking.Data(TrackingType.Event, Tracking.Contract.CHIME_MEETING_EVENT)
                        .addDetail(Tracking.Contract.CHIME_MEETING_EVENT, name.toString()),
                )
            }

            else -> {}
        }
    }
}
