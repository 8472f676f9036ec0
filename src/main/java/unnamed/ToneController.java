/*
 * Answers the "tone" channel's play and stop calls on the calling thread and builds each tone's
 * samples on a single background thread. play first ends any current tone, then takes new audio
 * focus and submits playTone. playing and focusRequest hold the current tone's Future and focus
 * request between calls, and stop clears both. A tone ends when it has played for its duration or
 * when stop interrupts its sleep, and its track is released either way.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import ir.prisario.pakar.pakarcontroller.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Plays one tone at a time on its own executor while holding transient audio focus. A new tone,
 * stop and onPause end the current one and give the focus back.
 */
public final class ToneController implements MethodCallHandler {
    public final Activity context;
    public final AudioManager audioManager;
    public final MessageChannel methodChannel;
    public final ExecutorService executor;
    public boolean closed;
    public Future<?> playing;
    public AudioFocusRequest focusRequest;

    public ToneController(MainActivity context, BinaryMessenger messenger) {
        this.context = context;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.methodChannel = new MessageChannel(messenger, "ir.prisario.pakar/tone", 1);
        // One worker thread, so a tone still winding down after a cancel never overlaps the next
        // tone's playback setup.
        this.executor = Executors.newSingleThreadExecutor();
        this.methodChannel.setMethodCallHandler(this);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        if (this.closed) {
            result.error("closed", "Tone controller closed", null);
        } else if (call.method.equals("play")) {
            // A missing frequency or duration_ms throws here, before the current tone is stopped.
            final int frequency = ((Number)call.argument("frequency")).intValue();
            final int durationMs = ((Number)call.argument("duration_ms")).intValue();
            // Must come before the new request is stored; otherwise the old focus request would be
            // overwritten and never abandoned.
            this.stop();
            this.focusRequest = AudioFocusCompat.newFocusRequestBuilder().build();
            this.audioManager.requestAudioFocus(this.focusRequest);
            this.playing = this.executor.submit(() -> this.playTone(frequency, durationMs));
            result.success(null);
        } else if (call.method.equals("stop")) {
            this.stop();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /** Runs on the executor: a 16-bit mono sine at 44.1 kHz from a static track. */
    public final void playTone(int frequency, int durationMs) {
        // Sample count is 44100 per second scaled by the duration: 250 ms gives 11025 samples, and
        // so 22050 bytes.
        int samples = (int)(44100L * durationMs / 1000L);
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; ++i) {
            // Full-scale amplitude 32767 fits a signed 16-bit sample; the low byte is stored
            // first, which is the little-endian order PCM_16BIT expects.
            short sample = (short)(Math.sin(2.0 * Math.PI * frequency * i / 44100.0) * 32767.0);
            pcm[2 * i] = (byte)sample;
            pcm[2 * i + 1] = (byte)(sample >> 8);
        }
        AudioTrack track = new AudioTrack.Builder()
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.length)
                .build();
        try {
            // A static track must have its data written before play is called.
            track.write(pcm, 0, pcm.length);
            track.play();
            // The sleep keeps the track alive until the tone has played; releasing it earlier
            // would cut the tone short.
            Thread.sleep(durationMs);
        } catch (InterruptedException stopped) {
            // stop() cancelled the tone; the track is released below.
        } finally {
            track.release();
        }
    }

    /** Ends the current tone, if any, and gives the audio focus back. */
    public final void stop() {
        if (this.playing != null) {
            // cancel(true) interrupts the worker's sleep, so playTone falls into its catch and
            // releases the track at once.
            this.playing.cancel(true);
        }
        if (this.focusRequest != null) {
            AudioFocusCompat.abandonFocusRequest(this.audioManager, this.focusRequest);
        }
        // Cleared, so a second stop neither cancels nor abandons focus again.
        this.playing = null;
        this.focusRequest = null;
    }
}
