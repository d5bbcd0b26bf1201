package cz.dorvezo.ali;

/** Base of objects that stand for a native-side object. */
public class Pointer {

    /**
     * Protected, so only subclasses and this package can create instances.
     */
    protected Pointer() {
    }
}
