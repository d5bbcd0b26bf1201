package cz.dorvezo.softphone.quickdial;

import android.text.TextUtils;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.util.Types;

/**
 * Quick dial settings item.
 */
public class QuickDialItem extends MergeableXml {

	/**
	 * The native construct() fills this item from the given attributes, so it must run before any
	 * getter.
	 */
	public QuickDialItem(MergeableNodeAttributes attributes) {
		super();

		construct(attributes);
	}

	@Override
	@JNI
	public native QuickDialItem clone();

	/**
	 * No-argument constructor annotated for native use. Unlike the public constructor, it does not
	 * call construct().
	 */
	@JNI
	protected QuickDialItem() {

	}

	@JNI
	private native void construct(MergeableNodeAttributes attributes);

	/**
	 * @return busy lamp field account id as stored in the item, may be empty
	 */
	@JNI
	private native String getBusyLampFieldAccountNative();

	/**
	 * @return busy lamp field account id, or the default account id if none is set
	 */
	public String getBusyLampFieldAccount() {
		String result = getBusyLampFieldAccountNative();
		// Both null and empty stored values fall back to the default account, so callers never get
		// an empty account id here.
		return TextUtils.isEmpty(result) ? Instance.Registration.getDefaultAccountId() : result;
	}

	/**
	 * @return display name of the item
	 */
	@JNI
	public native String getDisplayName();

	/**
	 * @return @c true if the "imported" attribute is set to true, otherwise @c false
	 */
	public boolean isImported() {
		// toBool can yield null when the attribute is missing or not a boolean. That case is
		// treated as false rather than unboxed, which would throw.
		Boolean imported = Types.toBool(getString("imported"));
		return imported != null && imported;
	}

	/**
	 * @return label of the item
	 */
	@JNI
	public native String getLabel();

	/**
	 * @return cached portrait that was downloaded from contact provider
	 */
	@JNI
	public native String getDownloadedPortrait();

	/**
	 * @return file extension of the cached downloaded portrait
	 */
	@JNI
	public native String getDownloadedPortraitExt();

	/**
	 * @return file id of the cached portrait
	 */
	@JNI
	public native String getFileId();

	/**
	 * @return file extension of the cached portrait
	 */
	@JNI
	public native String getFileExt();

	/**
	 * @return priority of the item
	 */
	@JNI
	public native int getItemPriority();

	/**
	 * @return phone number, sip link, sip address, ...
	 */
	@JNI
	public native String getUri();
}
