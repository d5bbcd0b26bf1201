/*
 * Registration progress states: none, registering, registered or error.
 */
package cz.dorvezo.libsoftphone.data;

public enum RegistrationState {
    None, Registering, Registered, Error
}
