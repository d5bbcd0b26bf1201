/*
 * Stand-in for the Amazon Chime SDK's analytics types (not served by a registry): only the members
 * the app uses.
 */
package com.amazonaws.services.chime.sdk.meetings.analytics;

import java.util.Map;

/** Receives the meeting session's analytics events. */
public interface EventAnalyticsObserver {
    void onEventReceived(EventName name, Map<EventAttributeName, Object> attributes);
}
