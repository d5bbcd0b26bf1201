package cz.dorvezo.softphone.jitsi;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.internal.ServiceManager;

/**
 * The app service for the conferencing web view, registered at start. No code asks it for the view yet.
 */
public class ConferenceWebViewManager extends ServiceManager.RuntimeService<Application.Service> implements Application.Service {

	/**
	 * Nothing to set up when the service is created.
	 */
	@Override
	public void onServiceCreated() {
	}
}
