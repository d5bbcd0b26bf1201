/*
 * Stand-in for the Amazon Chime SDK's analytics types (not served by a registry): only the members
 * the app uses.
 */
package com.amazonaws.services.chime.sdk.meetings.analytics;

/** Meeting session analytics events. */
public enum EventName {
    meetingStartSucceeded,
    meetingFailed,
    meetingEnded
}
