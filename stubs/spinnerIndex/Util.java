// A small stand-in for the media library's util class (spinnerIndex.Util), which is not served here.
package spinnerIndex;

import android.os.Build;

public final class Util {
    public static final int sdkInt = Build.VERSION.SDK_INT;
}
