// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime;

public final class License {

    private final LicenseStatus mLicenseStatus;

    License(LicenseStatus licenseStatus) {
        mLicenseStatus = licenseStatus;
    }

    public LicenseStatus getLicenseStatus() {
        return mLicenseStatus;
    }
}
