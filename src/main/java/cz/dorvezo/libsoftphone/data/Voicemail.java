/*
 * Wraps the voicemail record type; the outer class cannot be instantiated.
 */
package cz.dorvezo.libsoftphone.data;

/** Voicemail box state of an account. */
public final class Voicemail {
    private Voicemail() {
    }

    /**
     * Counts of new and old messages, fixed at construction.
     */
    public static class Record {
        public final int newMessages;
        public final int oldMessages;

        public Record(int newMessages, int oldMessages) {
            this.newMessages = newMessages;
            this.oldMessages = oldMessages;
        }
    }
}
