// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime;

/**
 * Keeps the licence key the app sets. No key is ever checked, so the licence status stays INVALID.
 */
public final class ArcGISRuntimeEnvironment {

    private static String sLicenseKey;

    private ArcGISRuntimeEnvironment() {
    }

    /**
     * The SDK returns a LicenseResult from this call; here it returns nothing.
     */
    public static void setLicense(String licenseKey) {
        sLicenseKey = licenseKey;
    }

    public static License getLicense() {
        return new License(LicenseStatus.INVALID);
    }
}
