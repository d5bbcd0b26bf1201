package cz.dorvezo.softphone.notification.channel;

/**
 * What a notification channel is for; {@link ChannelManager} maps each to its Android channel.
 */
public interface ChannelIntent {
}
