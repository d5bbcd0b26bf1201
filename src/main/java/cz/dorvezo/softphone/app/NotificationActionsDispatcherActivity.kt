/*
 * Packs an ordered list of intents into one PendingIntent for a notification action and replays
 * them when it fires. createIntent stores the intents together with a parallel boolean array that
 * is true where an action is a broadcast. onCreate reads both back and walks them by index,
 * sending or starting each one, then finishes at once. The launch flags make the activity start as
 * a new task, keep no history and stay out of recents.
 */
package cz.dorvezo.softphone.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Runs a notification action's intents in order (broadcasts sent, activities started), then
 * finishes. An activity is needed because a broadcast receiver may not start activities.
 */
class NotificationActionsDispatcherActivity : Activity() {

    /**
     * The subclass only records how the wrapped intent is to be run; the intent itself is passed
     * on as given.
     */
    sealed class ActionIntent(val intent: Intent) {
        class BroadcastIntent(intent: Intent) : ActionIntent(intent)
        class ActivityIntent(intent: Intent) : ActionIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION") // the typed getter needs API 33
        val intents = intent.getParcelableArrayListExtra<Intent>(EXTRA_INTENTS).orEmpty()
        val broadcasts = intent.getBooleanArrayExtra(EXTRA_BROADCASTS) ?: BooleanArray(0)
        intents.forEachIndexed { i, action ->
            if (broadcasts[i]) sendBroadcast(action) else startActivity(action)
        }
        finish()
    }

    companion object {
        private const val EXTRA_INTENTS = "intents"
        private const val EXTRA_BROADCASTS = "broadcasts"

        fun createIntent(requestCode: Int, context: Context, actions: List<ActionIntent>): PendingIntent {
            val intent = Intent(context, NotificationActionsDispatcherActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .putParcelableArrayListExtra(EXTRA_INTENTS, ArrayList(actions.map { it.intent }))
                .putExtra(EXTRA_BROADCASTS, actions.map { it is ActionIntent.BroadcastIntent }.toBooleanArray())
            // With FLAG_UPDATE_CURRENT, a pending intent that has the same request code and a
            // matching intent gets its extras replaced, so different action lists need different
            // request codes.
            return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
