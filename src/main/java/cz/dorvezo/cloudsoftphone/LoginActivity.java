/*
 * Entry screen of the app. When the app is already provisioned it hands over to the main UI and
 * closes; otherwise it shows a sign-in form, prefilled from a cloud account in the intent when one
 * is given. Signing in downloads the provisioning on a background thread, then saves its raw bytes
 * to the provisioning file. Back on the UI thread it either shows an error or applies the
 * provisioning and starts the main UI. The inherited downloading flag stays set for as long as a
 * request is in flight.
 */
package cz.dorvezo.cloudsoftphone;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.deeplink.entity.CloudAccount;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** The app's entry (launcher alias): starts the app when provisioned, else the cloud sign-in form. */
public class LoginActivity extends LoginActivityBase {
    private static final Log LOG = new Log(LoginActivity.class);
    private static final String EXTRA_CLOUD_ACCOUNT = "cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT";

    private EditText mCloudId;
    private EditText mUsername;
    private EditText mPassword;
    private Button mSignIn;
    private TextView mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies a pending reset first and lets the initial screen be read.
        Application.loadLibrary();
        // A provisioned app skips the form entirely, and the early return avoids looking up views
        // that were never inflated.
        if (CloudphoneApplication.instance().isProvisioned()) {
            Application.startBaseUI(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        mCloudId = findViewById(R.id.login_cloud_id);
        mUsername = findViewById(R.id.login_username);
        mPassword = findViewById(R.id.login_password);
        mSignIn = findViewById(R.id.login_sign_in);
        mError = findViewById(R.id.login_error);
        CloudAccount account = getIntent().getParcelableExtra(EXTRA_CLOUD_ACCOUNT);
        if (account != null) {
            mCloudId.setText(account.getFullCloudId());
            mUsername.setText(account.getUsername());
            mPassword.setText(account.getPassword());
        }
        mSignIn.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        String cloudId = mCloudId.getText().toString().trim();
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString();
        // The flag is set before the thread starts and is cleared only in onDownloaded, so it
        // covers the whole request; the disabled button keeps a second request from starting
        // meanwhile.
        mDownloadingProvisioning = true;
        mSignIn.setEnabled(false);
        mError.setVisibility(View.GONE);
        new Thread(() -> {
            try {
                Xml provisioning = download(cloudId, username, password);
                // A null result means the server refused the credentials, so it is paired with the
                // login_failed text, while network and server errors show login_error instead.
                runOnUiThread(() -> onDownloaded(provisioning, R.string.login_failed));
            } catch (IOException e) {
                LOG.warning("Downloading the provisioning failed: %s", e);
                runOnUiThread(() -> onDownloaded(null, R.string.login_error));
            }
        }).start();
    }

    /** Downloads the cloud account's provisioning and saves it to the provisioning file; null when the server refused the credentials. */
    public static Xml download(String cloudId, String username, String password) throws IOException {
        // Each query value is percent-encoded; e.g. a cloud id "a b" is sent as cloudId=a%20b.
        String url = CloudphoneApplication.instance().getInitialScreen().provisioningUrl
                + "?cloudId=" + Uri.encode(cloudId) + "&username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // A 401 response is an expected outcome and is reported as null rather than as an
            // exception.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            }
            // The body is read fully first so the same bytes can be both parsed and saved, and
            // nothing is written when parsing fails.
            Xml xml = Xml.parse(new ByteArrayInputStream(body));
            if (xml == null) {
                throw new IOException("Invalid provisioning");
            }
            Files.write(CloudphoneApplication.instance().getProvisioningFile().toPath(), body);
            return xml;
        } finally {
            // The connection is disconnected on every outcome, including the early null return and
            // thrown errors.
            connection.disconnect();
        }
    }

    private void onDownloaded(Xml provisioning, int error) {
        mDownloadingProvisioning = false;
        if (provisioning == null) {
            // The button is enabled again only on failure, so the user can retry.
            mError.setText(error);
            mError.setVisibility(View.VISIBLE);
            mSignIn.setEnabled(true);
            return;
        }
        // The server sends one document: no global (default) provisioning under it.
        CloudphoneApplication.instance().onProvisioned(provisioning, null);
        Application.startBaseUI(this);
        finish();
    }
}
