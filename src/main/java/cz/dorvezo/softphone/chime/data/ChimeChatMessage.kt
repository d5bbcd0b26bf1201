package cz.dorvezo.softphone.chime.data

/**
 * A chat message of a meeting.
 */
data class ChimeChatMessage(
    val senderAccountId: String,
    val displayName: String,
    val content: String,
)
