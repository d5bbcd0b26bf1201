/*
 * Kind of transfer in progress; attended transfer is its only value.
 */
package cz.dorvezo.libsoftphone.call;

public enum RedirectType {
    AttendedTransfer
}
