package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

/** Requests a reset and restarts the app (which resets on termination) into sign-in with the intent's extras. */
public class ResetActivity extends Activity {
    public static final String FORCE_RESET_APP_ACTION = "cz.dorvezo.forms.activity.FORCE_RESET_APP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested first, because the app resets on termination, which follows.
        CloudphoneApplication.instance().requestReset();
        // All of this intent's extras are handed on to the sign-in screen.
        Application.terminate(new Application.TerminationIntent.Restart(new Intent(this, LoginActivity.class).putExtras(getIntent())));
    }
}
