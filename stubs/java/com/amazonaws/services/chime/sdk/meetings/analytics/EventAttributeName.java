/*
 * Stand-in for the Amazon Chime SDK's analytics types (not served by a registry): only the members
 * the app uses.
 */
package com.amazonaws.services.chime.sdk.meetings.analytics;

/** Keys of an analytics event's attributes. */
public enum EventAttributeName {
    meetingErrorMessage
}
