package app.compat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

public abstract class PackageVersions {
    /** Tries to receive the version code of the given {@link PackageInfo} in a platform-compatible way. */
    @SuppressWarnings("deprecation") // Needed for older android versions
    public static long versionCodeOf(PackageInfo info) {
        // getLongVersionCode exists only from API 28, so older devices read the int field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return PackageApi28.getLongVersionCode(info);
        }
        // The int field widens to long, so both paths return the same type.
        return info.versionCode;
    }

    /**
     * Access to package version and signing APIs that need API level 28.
     */
    public abstract static class PackageApi28 {
        public static Signature[] getApkContentsSigners(SigningInfo info) {
            return info.getApkContentsSigners();
        }

        public static long getLongVersionCode(PackageInfo info) {
            return info.getLongVersionCode();
        }

        public static Signature[] getSigningCertificateHistory(SigningInfo info) {
            return info.getSigningCertificateHistory();
        }

        public static boolean hasMultipleSigners(SigningInfo info) {
            return info.hasMultipleSigners();
        }

        public static boolean hasSigningCertificate(PackageManager manager, String packageName, byte[] certificate, int type) {
            return manager.hasSigningCertificate(packageName, certificate, type);
        }
    }
}
