package cz.dorvezo.softphone.util;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.internal.ServiceManager;

/**
 * The app service for playing call recordings, registered at start. No screen plays one yet.
 */
public class RecordingPlayer extends ServiceManager.RuntimeService<Application.Service> implements Application.Service {

	/**
	 * No state to set up; the service only needs to be registered.
	 */
	@Override
	public void onServiceCreated() {
	}
}
