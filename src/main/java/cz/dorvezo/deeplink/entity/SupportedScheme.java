package cz.dorvezo.deeplink.entity;

/** The URI schemes the app declares in its manifest (activity-aliases of the deep-link activity). */
public enum SupportedScheme {
    TEL("tel", Type.Phone),
    SIP("sip", Type.Phone),
    COMMAND("dorvezo", Type.Command),
    CLOUD_ACCOUNT("dorvezo-cloud", Type.CloudAccount);

    public enum Type {
        Phone, Command, CloudAccount
    }

    private final String mValue;
    private final Type mType;

    SupportedScheme(String value, Type type) {
        mValue = value;
        mType = type;
    }

    public String getValue() {
        return mValue;
    }

    public Type getType() {
        return mType;
    }

    /** @return the declared scheme named {@code scheme} (any case), or null */
    public static SupportedScheme from(String scheme) {
        // equalsIgnoreCase(null) is false, so a null scheme gives null.
        for (SupportedScheme supported : values()) {
            if (supported.mValue.equalsIgnoreCase(scheme)) {
                return supported;
            }
        }
        return null;
    }
}
