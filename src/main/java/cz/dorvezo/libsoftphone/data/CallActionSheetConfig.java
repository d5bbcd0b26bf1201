package cz.dorvezo.libsoftphone.data;

/** The call action sheet the current screen shows; the application keeps the current one. */
public class CallActionSheetConfig {
}
