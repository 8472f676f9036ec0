/*
 * Static wrappers for three platform calls: building an audio focus request for transient focus
 * that lets other audio duck, registering a broadcast receiver, and abandoning a focus request.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class AudioFocusCompat {
    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        // AudioFocusRequest needs API 26 or later.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static void noop() {
    }

    public static void registerNotExportedReceiver(Activity activity, UsbPermissionReceiver usbPermissionReceiver, IntentFilter intentFilter) {
        // RECEIVER_NOT_EXPORTED stops other apps from sending broadcasts to this receiver.
        activity.registerReceiver(usbPermissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void abandonFocusRequest(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }
}
