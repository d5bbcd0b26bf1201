/*
 * The app's channel purposes, each keyed in ChannelManager as SoftphoneChannelIntent plus its
 * name.
 */
package cz.dorvezo.softphone.notification.channel.impl;

import cz.dorvezo.softphone.notification.channel.ChannelIntent;

public enum SoftphoneChannelIntent implements ChannelIntent {
	Message, CallInProgress, CallIncoming, CallMissed, CallPush, VoiceMail, Info
}
