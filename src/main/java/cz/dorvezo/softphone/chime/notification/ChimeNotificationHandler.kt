package cz.dorvezo.softphone.chime.notification

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.Application
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.notification.impl.NotificationEmitter

/**
 * Shows and cancels the notifications of meeting chat messages.
 */
interface ChimeNotificationHandler : Application.Service {

    /**
     * @param title shown when the messages come from several senders
     * @param type the type the summary is posted under
     */
    fun showChimeChatMessageNotification(chimeChatMessageList: List<ChimeChatMessage>, title: String, type: NotificationEmitter.Type)

    fun cancelAllChimeMessageNotifications()

    /**
     * Computed once, on first use of the companion object, and shared by every implementation.
     */
    companion object {
        /** Group of the meeting chat notifications, prefixed with the application id. */
        val CHIME_MESSAGE_GROUP_NAME: String = AndroidUtil.getApplicationId() + "_CHIME_MESSAGE_GROUP"
    }
}
