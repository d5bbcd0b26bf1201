/*
 * A wizard page that lets the user say whether the device is a phone or a tablet, shown only when
 * the device characteristics service cannot resolve the type with certainty. Checking a radio
 * button stores that choice as a user override in the service and enables the Next button.
 * onSelected and onDeselected save and restore the Next button state around this page. onAgree
 * reports the device type to Firebase and returns true.
 */
package cz.dorvezo.wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.R
import cz.dorvezo.gui.databinding.WizardDeviceTypeTabletFragmentBinding
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsService
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.wizard.fragment.WizardFragment

class DeviceTypeFragment : WizardFragment() {

    companion object {
        private val LOG = Log(DeviceTypeFragment::class.java)
    }

    /**
     * Defaults to false, so if onDeselected runs without an earlier onSelected, Next is left
     * disabled.
     */
    private var nextButtonPreviouslyEnabled = false

    /**
     * Fetched from SDKServices on first use, then reused by the radio listener, shouldBeShown and
     * onAgree.
     */
    private val deviceCharacteristicsService: DeviceCharacteristicsService by lazy {
        SDKServices.get(DeviceCharacteristicsService::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = WizardDeviceTypeTabletFragmentBinding.inflate(inflater, container, false)
        // Fires on every change of the checked button. An id that matches neither button, such as
        // View.NO_ID after the group is cleared, disables Next and sets no override.
        binding.deviceTypeRadio.setOnCheckedChangeListener { _, checkedRadioButtonId ->
            when {
                checkedRadioButtonId == binding.radioPhone.id -> {
                    deviceCharacteristicsService.setUserOverride(
                        DeviceCharacteristicsService.UserSetDeviceType.Phone
                    )
                    listener.setNextButtonEnabled(true)
                }
                checkedRadioButtonId == binding.radioTablet.id -> {
                    deviceCharacteristicsService.setUserOverride(
                        DeviceCharacteristicsService.UserSetDeviceType.Tablet
                    )
                    listener.setNextButtonEnabled(true)
                }
                else -> {
                    LOG.warning("Unknown radio button checked: $checkedRadioButtonId")
                    listener.setNextButtonEnabled(false)
                }
            }
        }
        return binding.root
    }

    /**
     * Skips the page only when a type is resolved and areWeCertain is true. An unresolved value or
     * an uncertain type both show the page so the user can pick.
     */
    override fun shouldBeShown(): Boolean {
        val resolvedTypeEventual = deviceCharacteristicsService.resolveDeviceType()
        if (resolvedTypeEventual.hasValue()) {
            val resolvedType = resolvedTypeEventual.get()
            return if (resolvedType.areWeCertain()) {
                LOG.info("Device type resolved to stable type $resolvedType, skipping")
                false
            } else {
                LOG.info("Device type resolved to non-deterministic type $resolvedType, showing")
                true
            }
        }
        LOG.warning("Device type not yet resolved, showing")
        return true
    }

    override fun onSelected() {
        super.onSelected()
        // Remembers the Next button state from before this page so onDeselected can restore it;
        // Next stays disabled until a radio choice is made, and is enabled when one is checked already.
        val checkedId = view?.findViewById<RadioGroup>(R.id.device_type_radio)?.checkedRadioButtonId ?: View.NO_ID
        nextButtonPreviouslyEnabled = listener.setNextButtonEnabled(checkedId != View.NO_ID)
    }

    override fun onDeselected() {
        super.onDeselected()
        listener.setNextButtonEnabled(nextButtonPreviouslyEnabled)

    }

    /**
     * Returns true in every case, without checking whether a radio choice was made.
     */
    override fun onAgree(): Boolean {
        deviceCharacteristicsService.reportDeviceTypeToFirebase()
        return true
    }

    /**
     * Fixed identifier for this page.
     */
    override fun getHiveID(): String {
        return "device_type"
    }
}
