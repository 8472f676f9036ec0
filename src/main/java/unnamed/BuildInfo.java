package unnamed;

import android.os.Build;

public final class BuildInfo {
    public static final int code = Build.VERSION.SDK_INT;
}
