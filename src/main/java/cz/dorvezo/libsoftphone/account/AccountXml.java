package cz.dorvezo.libsoftphone.account;

import cz.dorvezo.ali.Xml;

/** One provisioned account: its {@code <account>} element, whose children are its properties. */
public class AccountXml implements AutoCloseable {
    /**
     * Holds the element as given; changes made through getXml show in getString.
     */
    private final Xml mXml;

    public AccountXml(Xml xml) {
        mXml = xml;
    }

    /** @return the value of the property, null when the account does not set it */
    public String getString(String key) {
        // Returns the text of the child element named by the key.
        return mXml.getChildValue(key);
    }

    public Xml getXml() {
        return mXml;
    }

    /** Releases the view; the element itself stays with the engine. */
    @Override
    public void close() {
    }
}
