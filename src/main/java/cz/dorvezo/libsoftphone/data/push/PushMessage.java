package cz.dorvezo.libsoftphone.data.push;

/** A push message the engine decoded and hands to the application. */
public abstract class PushMessage {
}
