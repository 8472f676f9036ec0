package unnamed;

import android.app.Activity;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class AudioFocusCompat {
    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        // 3 is AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK. AudioFocusRequest needs API 26 or
        // later.
        return new AudioFocusRequest.Builder(3);
    }

    public static void noop() {
    }

    // Flag 4 is Context.RECEIVER_NOT_EXPORTED.
    public static void registerNotExportedReceiver(Activity activity, UsbPermissionReceiver usbPermissionReceiver, IntentFilter intentFilter) {
        activity.registerReceiver(usbPermissionReceiver, intentFilter, 4);
    }

    public static void abandonFocusRequest(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }
}
