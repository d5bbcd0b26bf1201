package cz.dorvezo.softphone.telecom;

/**
 * The app's Telecom connection service, the one its phone account names (see
 * {@link PhoneAccountServiceImpl}). Being the SDK's ConnectionService, its running instance is the
 * one the audio managers ask for.
 */
public class ConnectionService extends cz.dorvezo.libsoftphone.telecom.ConnectionService {
}
