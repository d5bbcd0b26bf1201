package cz.dorvezo.libsoftphone.event;

/** A file attached to a message. */
public class EventAttachment {
    private final String mContentType;
    private final String mOriginalFilename;

    /**
     * Both values are stored as given. MediaType.fromMimeType maps a null content type to UNKNOWN.
     */
    public EventAttachment(String contentType, String originalFilename) {
        mContentType = contentType;
        mOriginalFilename = originalFilename;
    }

    /** @return the MIME type */
    public String getContentType() {
        return mContentType;
    }

    public String getOriginalFilename() {
        return mOriginalFilename;
    }
}
