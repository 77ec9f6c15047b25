// A small stand-in for the media library's DRM configuration (DrmSettings), which is not served here.
package media;

import android.net.Uri;

import java.util.UUID;

public final class DrmSettings {
    public final UUID schemeUuid;
    public final Uri licenseUri;

    public DrmSettings(DrmBuilder builder) {
        this.schemeUuid = builder.schemeUuid;
        this.licenseUri = builder.licenseUri;
    }
}
