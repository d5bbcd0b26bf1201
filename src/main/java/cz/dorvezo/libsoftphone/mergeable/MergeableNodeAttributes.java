package cz.dorvezo.libsoftphone.mergeable;

import java.util.LinkedHashMap;
import java.util.Map;

/** Attributes of a provisioned node (e.g. a quick dial item): attribute name to value. */
public class MergeableNodeAttributes extends LinkedHashMap<String, String> {
    public MergeableNodeAttributes() {
    }

    /**
     * Copies the given entries and keeps their iteration order.
     */
    public MergeableNodeAttributes(Map<String, String> attributes) {
        super(attributes);
    }
}
