/*
 * Binds the tablet device-type wizard layout. inflate() inflates it, attaches it to the parent
 * when asked, and wraps the root in a binding. The constructor looks up the radio group and its
 * phone and tablet buttons once. Callers use the public fields and getRoot().
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.R;

/**
 * View binding for {@code layout/wizard_device_type_tablet_fragment.xml}, as the Android plugin's view binder would
 * generate it.
 */
public final class WizardDeviceTypeTabletFragmentBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final RadioGroup deviceTypeRadio;
    @NonNull public final RadioButton radioPhone;
    @NonNull public final RadioButton radioTablet;

    private WizardDeviceTypeTabletFragmentBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.deviceTypeRadio = rootView.findViewById(R.id.device_type_radio);
        this.radioPhone = rootView.findViewById(R.id.radio_phone);
        this.radioTablet = rootView.findViewById(R.id.radio_tablet);
    }

    @NonNull
    public static WizardDeviceTypeTabletFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach set to false returns the layout's own root rather than the parent,
        // which the LinearLayout cast needs; attaching is then done by hand, and needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.wizard_device_type_tablet_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new WizardDeviceTypeTabletFragmentBinding((LinearLayout) root);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
