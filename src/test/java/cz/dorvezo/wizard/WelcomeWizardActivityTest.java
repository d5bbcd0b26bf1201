/*
 * Screen test of the welcome wizard's device type step. Under large-screen qualifiers the
 * provisioned app opens the wizard, whose Next button stays disabled until a device type is
 * picked. Picking phone and pressing Next marks the wizard done, finishes it, starts HomeActivity
 * and makes the device type resolve to Phone.
 */
package cz.dorvezo.wizard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsService;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.ScreenTest;
import cz.dorvezo.testing.TestApp;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The device type page in the welcome wizard. */
public class WelcomeWizardActivityTest extends ScreenTest {

    /** A large screen leaves the device type uncertain, so the wizard asks. */
    @Test
    @Config(qualifiers = "large")
    public void deviceTypePage() {
        TestApp.start();
        WelcomeWizardActivity wizard = launch(WelcomeWizardActivity.class, started(WelcomeWizardActivity.class)).get();
        // The fragment tagged device_type proves the device type page is the one on screen.
        assertNotNull(wizard.getSupportFragmentManager().findFragmentByTag("device_type"));
        Button next = wizard.findViewById(R.id.wizard_next);
        assertFalse(next.isEnabled());

        // Choosing a device type is what enables Next.
        wizard.findViewById(R.id.radio_phone).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(WelcomeWizardActivity.isWizardDone());
        assertTrue(wizard.isFinishing());
        assertNotNull(started(HomeActivity.class));
        // The choice made on the page becomes the resolved device type the SDK service reports.
        assertSame(DeviceCharacteristicsService.ResolvedDeviceType.Phone,
                SDKServices.get(DeviceCharacteristicsService.class).resolveDeviceType().get());
    }
}
