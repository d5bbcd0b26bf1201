package cz.dorvezo.libsoftphone.mergeable;

/** A provisioned node whose attributes the engine merges from provisioning and user edits. */
public class MergeableXml {
    /**
     * Never null unless setAttributes is given null.
     */
    private MergeableNodeAttributes mAttributes = new MergeableNodeAttributes();

    public MergeableXml() {
    }

    /** @return the attribute's value, null when not set */
    public String getString(String attributeName) {
        return mAttributes.get(attributeName);
    }

    public MergeableNodeAttributes getAttributes() {
        return mAttributes;
    }

    public void setAttributes(MergeableNodeAttributes attributes) {
        // Keeps the given map itself, not a copy, so later changes to it show through getString.
        mAttributes = attributes;
    }
}
