package cz.dorvezo.softphone.tracking

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners

class ScreenViewTracking(trackingNative: TrackingNative) :
    FragmentManager.FragmentLifecycleCallbacks(),
    Tracking by trackingNative,
    LifecycleListeners.OnActivityCreated {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        (activity as? FragmentActivity)?.let {
            // Registered recursively so nested child fragments also report screen views.
            it.supportFragmentManager?.registerFragmentLifecycleCallbacks(this, true)
        }
        // Registration still happens on recreation, since the new activity has a new fragment
        // manager, but the view itself is not counted again after rotation: the recreated
        // activity comes with its saved state.
        if (savedInstanceState != null) return
        val screenName = activity.localClassName
        onScreenView(screenName)
    }

    override fun onFragmentViewCreated(
        fm: FragmentManager,
        f: Fragment,
        v: View,
        savedInstanceState: Bundle?,
    ) {
        // Fragment views rebuilt from saved state after a configuration change are skipped for the
        // same reason.
        if (savedInstanceState != null) return
        // The simple class name is used, so two fragments with the same name in different packages
        // report identically.
        val screenName = f::class.java.simpleName
        onScreenView(screenName)
    }

    private fun onScreenView(screenName: String) {
        submitData(Tracking.Data(TrackingType.ScreenView, screenName))
        LOG.debug("screen view : $screenName")
    }

    companion object {
        private val LOG = Log(ScreenViewTracking::class.java)
    }
}
