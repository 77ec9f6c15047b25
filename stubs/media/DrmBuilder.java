// A small stand-in for the media library's DRM configuration builder (DrmBuilder), which is not served here.
package media;

import android.net.Uri;

import java.util.UUID;

public final class DrmBuilder {
    public UUID schemeUuid;
    public Uri licenseUri;
}
