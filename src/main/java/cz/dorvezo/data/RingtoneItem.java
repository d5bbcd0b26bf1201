package cz.dorvezo.data;

/**
 * A chosen tone: "default" (the system sound), "silent", or a sound URI.
 */
public class RingtoneItem {
	private final String mResource;

	public RingtoneItem(String resource) {
		mResource = resource;
	}

	/**
	 * @return "default", "silent" or the sound URI as a string
	 */
	public Object getResource() {
		// Declared as Object, but it always returns the constructor's string.
		return mResource;
	}
}
