/*
 * Builds two dialogs for the care screens: a five-minute guided timer for breathing or Kegel
 * exercise, and a player for generated ambient sound with a chosen time limit. show drives a
 * CountDownTimer whose ticks set both the phase text and the remaining time, and pause or resume
 * works by cancelling the timer and later starting a new one from the saved remaining time. sound
 * starts a Noise, which synthesises audio on its own thread. A main-looper Handler either stops it
 * after the chosen minutes or, when playback fails, stops it and shows a message. Dismissing
 * either dialog cancels its timer or stops its sound.
 */
package com.zalmetro.mycalendar;

import android.app.AlertDialog;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Random;

final class CareSession {
    static final String[] SOUNDS = {"Forest Rain", "Ocean Waves", "Peaceful Night", "Gentle Stream",
            "Cozy Fireplace", "Soft Breeze", "Pink Noise", "Brown Noise"};

    private CareSession() {}

    static void show(MainActivity activity, boolean kegel) {
        LinearLayout layout = Ui.column(activity);
        Ui.pad(layout, 24, 12, 24, 20);
        layout.addView(Ui.text(activity, kegel ? "Gently squeeze, then fully relax. Stop if uncomfortable." : "Breathe comfortably. Let your shoulders relax.", 16,
                Ui.MUTED));
        TextView phase = Ui.text(activity, "Ready", 28, Ui.PURPLE);
        phase.setGravity(Gravity.CENTER);
        Ui.pad(phase, 0, 28, 0, 28);
        layout.addView(phase);
        TextView remaining = Ui.text(activity, "5:00", 18, Ui.INK);
        remaining.setGravity(Gravity.CENTER);
        layout.addView(remaining);
        // Lambdas can only capture effectively final locals, so the timer, running flag and
        // remaining time live in one-element arrays that the callbacks can change.
        CountDownTimer[] timer = {null};
        TextView start = activity.button("Start", Ui.PINK, Color.WHITE, () -> {});
        layout.addView(start);
        boolean[] running = {false};
        // Remaining milliseconds, kept across pauses so that resume continues from here; onFinish
        // sets it back to the full five minutes.
        long[] left = {5 * 60 * 1000};
        Runnable startTimer = () -> {
            running[0] = true;
            start.setText("Pause");
            // A new timer is created on each start or resume because a cancelled CountDownTimer is
            // not restarted here, and its length is whatever time is left.
            timer[0] = new CountDownTimer(left[0], 1000) {
                public void onTick(long millis) {
                    left[0] = millis;
                    // Elapsed time counts from the fixed five-minute total, not from this timer's
                    // start, so the phase cycle continues unbroken after a resume; for example
                    // millis 297000 gives 3 s elapsed.
                    long elapsed = (5 * 60 * 1000 - millis) / 1000;
                    // Each phase cycle lasts 10 s: Kegel squeezes for 5 s and relaxes for 5 s, and
                    // breathing inhales for 4 s and exhales for 6 s, so 3 s elapsed shows "Gently
                    // squeeze" or "Breathe in".
                    phase.setText(kegel ? (elapsed % 10 < 5 ? "Gently squeeze" : "Fully relax")
                            : (elapsed % 10 < 4 ? "Breathe in" : "Breathe out"));
                    // For example millis 125400 shows "2:05"; Locale.US keeps the digits ASCII.
                    remaining.setText(String.format(Locale.US, "%d:%02d", millis / 60000, (millis / 1000) % 60));
                }
                public void onFinish() {
                    phase.setText("Session complete"); remaining.setText("0:00"); left[0] = 5 * 60 * 1000;
                    running[0] = false; start.setText("Start again");
                }
            }.start();
        };
        // The button toggles between states: while the timer runs it cancels and shows Resume, and
        // otherwise it starts a fresh timer from left[0].
        activity.click(start, () -> {
            if (running[0]) { timer[0].cancel(); running[0] = false; start.setText("Resume"); }
            else startTimer.run();
        });
        AlertDialog dialog = new CalendarDialog(activity).setTitle(kegel ? "Kegel exercises" : "Rest & breathe").setView(layout)
                .setPositiveButton("Done", null).create();
        // Cancelling on dismiss stops further ticks from writing into views of a dialog that is
        // closed.
        dialog.setOnDismissListener(d -> { if (timer[0] != null) timer[0].cancel(); });
        dialog.show();
    }

    static void sound(MainActivity activity, String name) {
        LinearLayout layout = Ui.column(activity);
        Ui.pad(layout, 24, 16, 24, 20);
        layout.addView(Ui.text(activity, "Original ambient sound generated on your phone", 15, Ui.MUTED));
        Spinner duration = new Spinner(activity);
        ArrayAdapter<String> durations = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[] {"5 minutes", "15 minutes", "30 minutes"});
        duration.setAdapter(durations); layout.addView(duration);
        TextView play = activity.button("Play", Ui.PINK, Color.WHITE, () -> {});
        layout.addView(play);
        // The current Noise sits in a one-element array; null means nothing is playing, and the
        // Play button checks this to decide whether to start or stop.
        Noise[] noise = {null};
        Handler handler = new Handler(Looper.getMainLooper());
        // stop is a single Runnable instance so that the same object can be posted with a delay
        // and later removed with removeCallbacks.
        Runnable stop = () -> { if (noise[0] != null) { noise[0].stop(); noise[0] = null; } play.setText("Play"); };
        activity.click(play, () -> {
            // A pending automatic stop is removed before stopping by hand, so it cannot fire
            // during a later playback and cut that one short.
            if (noise[0] != null) { handler.removeCallbacks(stop); stop.run(); return; }
            // failed runs on the audio thread, so it posts to the main Handler before it touches
            // the button or shows a Toast.
            noise[0] = new Noise(name); noise[0].failed = () -> handler.post(() -> { handler.removeCallbacks(stop); stop.run(); Toast.makeText(activity, "Sound could not play. Try again.", Toast.LENGTH_LONG).show(); });
            noise[0].start(); play.setText("Pause");
            // The spinner position picks the limit: position 1 gives 15 * 60000 = 900000 ms before
            // stop runs.
            handler.postDelayed(stop, new int[] {5, 15, 30}[duration.getSelectedItemPosition()] * 60_000L);
        });
        AlertDialog dialog = new CalendarDialog(activity).setTitle(name).setView(layout).setPositiveButton("Done", null).create();
        dialog.setOnDismissListener(d -> { handler.removeCallbacks(stop); stop.run(); });
        dialog.show();
    }

    /**
     * Synthesises and streams mono 16-bit audio for one sound name until stop clears running or a
     * write fails. The fields marked volatile are written on the audio thread and read from other
     * threads.
     */
    static final class Noise {
        final String name; volatile boolean running = true; Thread thread;
        volatile long framesWritten; volatile String lastError; Runnable failed = () -> {};
        Noise(String name) { this.name = name; }
        void start() {
            thread = new Thread(() -> {
                AudioTrack track = null;
                try {
                // The buffer is the device minimum for 22050 Hz mono 16-bit audio, with a floor of
                // 4096 bytes.
                int rate = 22050, size = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 4096);
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                AudioFormat format = new AudioFormat.Builder().setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
                track = new AudioTrack(attributes, format, size, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                // An AudioTrack that fails to initialise is turned into an exception, so it takes
                // the same failure path as a write error.
                if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("Audio output unavailable");
                track.play();
                Random random = new Random();
                double smooth = 0, brown = 0, b0 = 0, b1 = 0, b2 = 0, fire = 0;
                // Each loop pass fills and writes 1024 samples, about 46 ms at 22050 Hz, so stop
                // takes effect within roughly one block plus the time the write blocks. tick is
                // never reset, so slow sine envelopes stay continuous across blocks.
                short[] pcm = new short[1024]; long tick = 0;
                while (running) {
                    // Shape white noise into smoothed, brown and pink layers, then mix them by sound name.
                    for (int i = 0; i < pcm.length; i++, tick++) {
                        double white = random.nextDouble() * 2 - 1;
                        double t = tick / (double) rate;
                        smooth = smooth * .97 + white * .03;
                        brown = (brown + white * .018) * .997;
                        b0 = b0 * 0.99765 + white * .099046; b1 = b1 * 0.963 + white * .2965164;
                        b2 = b2 * .57 + white * 1.0526913;
                        double pink = .08 * (b0 + b1 + b2 + white * .1848);
                        // Names are tested in this order and the first match decides the mix.
                        // "Pink Noise" matches "Pink", and any name matching none of the earlier
                        // tests, such as "Brown Noise", gets the brown layer. For Fireplace, fire
                        // is reassigned inside the expression: with probability 0.00018 per sample
                        // it jumps to 0.25, and otherwise it decays by 0.94.
                        double value = name.contains("Ocean") ? (.7 * pink + 1.2 * smooth) * (.45 + .4 * Math.sin(t * .55))
                                : name.contains("Rain") ? 0.12 * white + 0.5 * pink + 0.3 * smooth
                                : name.contains("Night") ? 0.35 * smooth + Math.sin(2 * t * Math.PI * 2100) * 0.018
                                * Math.pow(Math.max(0, Math.sin(t * 9)), 8)
                                : name.contains("Stream") ? .55 * pink + .045 * white + Math.sin(2 * t * Math.PI * 650) * .014 * (.5 + .5 * Math.sin(t * 2.5))
                                : name.contains("Fireplace") ? .65 * brown + white * (fire = random.nextDouble() < .00018 ? .25 : .94 * fire)
                                : name.contains("Breeze") ? pink * ((.5 + .5 * Math.sin(t * .23)) * .3 + .25) + .2 * smooth
                                : name.contains("Pink") ? .6 * pink : .8 * brown;
                        // Clamping to ±0.5 and then scaling by 16000 keeps samples within ±8000,
                        // well inside the short range, so the cast cannot wrap.
                        value = Math.max(-.5, Math.min(.5, value));
                        pcm[i] = (short) (value * 16000);
                    }
                    int written = track.write(pcm, 0, pcm.length);
                    // A negative result from write is an error code; throwing sends it to the
                    // catch below, which calls failed.
                    if (written < 0) throw new IllegalStateException("Audio output stopped");
                    framesWritten += written;
                }
                } catch (Exception e) {
                    // The catch records only the exception's class name, marks the noise not
                    // running, and calls failed.
                    lastError = e.getClass().getSimpleName(); running = false; failed.run();
                } finally {
                    // The finally block stops and releases the track on both normal exit and
                    // failure; stop may throw if the track never played, so that exception is
                    // ignored and release still runs.
                    if (track != null) {
                        try { track.stop(); } catch (Exception ignored) {}
                        track.release();
                    }
                }
            }, "calendar-sound");
            thread.start();
        }
        void stop() { running = false; }
    }
}
