package com.dorravio.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The host's reading of a package archive, such as an update's APK: Robolectric's PackageManager parses the archive's
 * manifest but can't check its signature (Android's verifier needs Android's own file and buffer classes), so this
 * checks its JAR signature with the JDK, as Android's JAR verifier does, and gives the archive those signers; an
 * unsigned or altered archive gets none. The installed app is signed too, as on a device (signApp); and a committed
 * install session asks the user to confirm, as Android does for an app that isn't the system's installer (Robolectric's
 * would answer at once, without a status).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ApkArchives extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info == null || (flags & (PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES)) == 0) return info;
        Set<Certificate> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // reading the entry checks it against its signed digest
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                if (entry.getCodeSigners() == null) return null;
                for (CodeSigner signer : entry.getCodeSigners()) signers.add(signer.getSignerCertPath().getCertificates().get(0));
            }
            sign(info, signers);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    static void sign(PackageInfo info, Set<Certificate> certificates) throws Exception {
        Signature[] signatures = new Signature[certificates.size()];
        int i = 0;
        for (Certificate certificate : certificates) signatures[i++] = new Signature(certificate.getEncoded());
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(signatures);
        info.signatures = signatures;
    }

    /** The installed app is signed with the certificate of this PKCS12 key store (password standin); null: unsigned. */
    public static void signApp(Application app, String keystore) throws Exception {
        if (keystore == null) return;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "standin".toCharArray());
        }
        sign(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()),
                Collections.singleton(store.getCertificate(store.aliases().nextElement())));
    }

    @Implements(value = PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
