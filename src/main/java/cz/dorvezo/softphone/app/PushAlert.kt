package cz.dorvezo.softphone.app

import com.google.firebase.messaging.RemoteMessage

/**
 * A push whose data has an `alert` entry, in the form `<TYPE>|<selector>|<message>`:
 * TYPE is a [Type] name, selector picks the account (empty for none), message is the text shown
 * (may contain `|`). Example: `CALL_ANSWERED_ELSEWHERE|acc-selector|Answered on your desk phone`.
 * The priority is the push's ([RemoteMessage.PRIORITY_HIGH] = 1), the data all its entries.
 */
class PushAlert(
    val type: Type,
    val selector: String?,
    val message: String,
    val priority: Int,
    val data: Map<String, String>,
) {
    enum class Type { CALL_ANSWERED_ELSEWHERE, CALL_MISSED, MESSAGE }

    companion object {
        /**
         * @throws IllegalArgumentException when the type is missing or unknown
         */
        fun parse(alert: String, message: RemoteMessage): PushAlert {
            // The limit of 3 keeps any further '|' inside the message. "CALL_MISSED" gives a null
            // selector and an empty message; "MESSAGE|a|x|y" gives message "x|y".
            val parts = alert.split('|', limit = 3)
            // Only the type is trimmed. An empty selector becomes null, and the message keeps its
            // spaces.
            return PushAlert(
                Type.valueOf(parts[0].trim()),
                parts.getOrNull(1)?.takeIf { it.isNotEmpty() },
                parts.getOrNull(2) ?: "",
                message.priority,
                message.data,
            )
        }
    }
}
