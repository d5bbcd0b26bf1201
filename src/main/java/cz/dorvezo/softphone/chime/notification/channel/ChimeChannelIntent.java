/*
 * The single channel intent of meeting chat: Message.
 */
package cz.dorvezo.softphone.chime.notification.channel;

import cz.dorvezo.softphone.notification.channel.ChannelIntent;

public enum ChimeChannelIntent implements ChannelIntent {
	Message
}
