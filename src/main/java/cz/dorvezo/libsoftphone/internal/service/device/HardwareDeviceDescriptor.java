/*
 * Identifies a device by five android.os.Build strings and matches partial descriptors against a
 * full one. A field left null acts as a wildcard: isSupersetOf ignores it, and
 * getNumberOfMatchingFields does not count it. A caller first filters candidate descriptors with
 * isSupersetOf, then ranks the remaining ones by their match count. The Builder's build returns an
 * anonymous descriptor that reads the builder's own fields.
 */
package cz.dorvezo.libsoftphone.internal.service.device;

import android.os.Build;
import android.os.Bundle;

/**
 * Represents a device by some of its hardware characteristics
 */
public interface HardwareDeviceDescriptor {
    String getManufacturer();
    String getModel();
    String getBrand();
    String getDevice();
    String getProduct();

    /**
     * Returns whether this descriptor is a superset of the other descriptor
     * @param other the other descriptor
     * @return whether this descriptor is a superset of the other descriptor
     */
    boolean isSupersetOf(HardwareDeviceDescriptor other);

    /**
     * Returns the number of matching fields between this descriptor and the other descriptor
     * @param other the other descriptor
     * @return the number of matching fields between this descriptor and the other descriptor
     */
    int getNumberOfMatchingFields(HardwareDeviceDescriptor other);

    /**
     * Puts the five fields under the keys manufacturer, model, brand, device and product, null
     * values included.
     */
    Bundle toBundle();

    /**
     * Fills every field from Build, so the result has no wildcards unless Build itself returns
     * null.
     */
    static HardwareDeviceDescriptor forThisDevice() {
        return new HardwareDeviceDescriptor.Builder()
                .setManufacturer(Build.MANUFACTURER)
                .setModel(Build.MODEL)
                .setBrand(Build.BRAND)
                .setDevice(Build.DEVICE)
                .setProduct(Build.PRODUCT)
                .build();
    }

    /**
     * The setters return the builder so the calls can be chained, and any field that is never set
     * stays null.
     */
    class Builder {
        private String mManufacturer;
        private String mModel;
        private String mBrand;
        private String mDevice;
        private String mProduct;

        public Builder setManufacturer(String manufacturer) {
            mManufacturer = manufacturer;
            return this;
        }

        public Builder setModel(String model) {
            mModel = model;
            return this;
        }

        public Builder setBrand(String brand) {
            mBrand = brand;
            return this;
        }

        public Builder setDevice(String device) {
            mDevice = device;
            return this;
        }

        public Builder setProduct(String product) {
            mProduct = product;
            return this;
        }

        /**
         * The returned descriptor keeps a reference to this builder and reads its fields live, so
         * calling a setter on the same builder after build changes descriptors that were already
         * built.
         */
        public HardwareDeviceDescriptor build() {
            return new HardwareDeviceDescriptor() {
                @Override
                public String getManufacturer() {
                    return mManufacturer;
                }

                @Override
                public String getModel() {
                    return mModel;
                }

                @Override
                public String getBrand() {
                    return mBrand;
                }

                @Override
                public String getDevice() {
                    return mDevice;
                }

                @Override
                public String getProduct() {
                    return mProduct;
                }

                @Override
                public boolean isSupersetOf(HardwareDeviceDescriptor other) {
                    if(mManufacturer != null && !mManufacturer.equalsIgnoreCase(other.getManufacturer())) {
                        return false;
                    }

                    if(mModel != null && !mModel.equalsIgnoreCase(other.getModel())) {
                        return false;
                    }

                    if(mBrand != null && !mBrand.equalsIgnoreCase(other.getBrand())) {
                        return false;
                    }

                    if(mDevice != null && !mDevice.equalsIgnoreCase(other.getDevice())) {
                        return false;
                    }

                    //noinspection RedundantIfStatement
                    if(mProduct != null && !mProduct.equalsIgnoreCase(other.getProduct())) {
                        return false;
                    }

                    return true;
                }

                @Override
                public int getNumberOfMatchingFields(HardwareDeviceDescriptor other) {
                    var count = 0;
                    if(mManufacturer != null && mManufacturer.equalsIgnoreCase(other.getManufacturer())) {
                        count++;
                    }
                    if(mModel != null && mModel.equalsIgnoreCase(other.getModel())) {
                        count++;
                    }
                    if(mBrand != null && mBrand.equalsIgnoreCase(other.getBrand())) {
                        count++;
                    }
                    if(mDevice != null && mDevice.equalsIgnoreCase(other.getDevice())) {
                        count++;
                    }
                    if(mProduct != null && mProduct.equalsIgnoreCase(other.getProduct())) {
                        count++;
                    }

                    return count;
                }

                @Override
                public Bundle toBundle() {
                    var bundle = new Bundle();
                    bundle.putString("manufacturer", getManufacturer());
                    bundle.putString("model", getModel());
                    bundle.putString("brand", getBrand());
                    bundle.putString("device", getDevice());
                    bundle.putString("product", getProduct());
                    return bundle;
                }
            };
        }
    }
}
