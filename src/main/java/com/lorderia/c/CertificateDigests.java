/*
 * Collects the SHA-256 digest of each signing certificate of an installed package, encoded as
 * Base64 strings in the order the package manager returns the signatures.
 */
package com.lorderia.c;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class CertificateDigests {
    public static List<String> getSignatureDigests(Context context, String packageName) {
        List<String> sigDigests = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package name yields an empty list instead of an exception.
            return sigDigests;
        }

        for (Signature signature : packageInfo.signatures) {
            MessageDigest md;
            try {
                // Failing to get SHA-256 skips only that signature, so the list can be shorter
                // than the signature count.
                md = MessageDigest.getInstance("SHA-256");
                md.update(signature.toByteArray());
                // NO_WRAP keeps each 32-byte digest as one 44-character string with no trailing
                // newline.
                final String digest = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                sigDigests.add(digest);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return sigDigests;
    }
}
