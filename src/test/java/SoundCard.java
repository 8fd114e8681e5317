/*
 * Supplies Java Sound with a silent mixer: getMixer returns a dynamic proxy built by line, and
 * that mixer's getLine builds clip and source-line proxies the same way. Each proxy keeps its own
 * format, frame count, open and running flags and listener list in captured arrays, and answers
 * each call by method name. A clip learns its length when opened with an audio stream, then on
 * start sleeps that long on a new thread before sending STOP. A source line's write blocks for the
 * time its bytes would play.
 */
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's sound hardware in the tests (registered in META-INF/services): a mixer
 * whose clips and lines take any audio and play silence for as long as the sound lasts, so
 * MicroEmulator's MIDI and WAV players work on a machine without a sound device.
 */
public class SoundCard extends MixerProvider {
    /**
     * Mixer.Info's constructor is protected, so the empty anonymous subclass is what makes it
     * constructible here.
     */
    static final Mixer.Info INFO = new Mixer.Info("Test sound card", "tests", "silent", "1") { };
    /**
     * Default format of 44.1 kHz, 16-bit, stereo, signed, little-endian, giving 4-byte frames and
     * 176400 bytes per second.
     */
    static final AudioFormat CD = new AudioFormat(44100, 16, 2, true, false);
    /** Number of clips (sampled sounds: the game's effects) started so far. */
    static final java.util.concurrent.atomic.AtomicInteger clips = new java.util.concurrent.atomic.AtomicInteger();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The requested info is ignored, and each call builds a fresh mixer proxy with its own state.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) line(Mixer.class, CD);
    }

    static Object line(Class<?> type, AudioFormat format) {
        final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        final AudioFormat[] fmt = {format};
        final long[] frames = {0};
        // Index 0 means started (isRunning, isActive) and index 1 means open (isOpen); arrays let
        // the handler lambda change them.
        final boolean[] running = {false, false};
        return Proxy.newProxyInstance(SoundCard.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Line line = p instanceof Line ? (Line) p : null;
            switch (m.getName()) {
            case "getMixerInfo":
                return INFO;
            case "isLineSupported":
                return true;
            case "getSourceLineInfo":
                return new Line.Info[] {new DataLine.Info(SourceDataLine.class, CD), new DataLine.Info(Clip.class, CD)};
            case "getTargetLineInfo":
                return new Line.Info[0];
            case "getLine": {
                Line.Info li = (Line.Info) a[0];
                AudioFormat[] fs = li instanceof DataLine.Info ? ((DataLine.Info) li).getFormats() : null;
                // A requested format is kept only if it has a positive sample rate, so a format of
                // unspecified rate falls back to CD.
                return line(li.getLineClass(), fs != null && fs.length > 0 && fs[0].getSampleRate() > 0 ? fs[0] : CD);
            }
            case "getLineInfo":
                return new DataLine.Info(type, fmt[0]);
            case "open":
                if (a != null && a.length > 0 && a[0] instanceof AudioFormat) fmt[0] = (AudioFormat) a[0];
                // The stream is read to its end only to count bytes: 176400 bytes in CD format are
                // 44100 frames, later played as 1000 ms.
                if (a != null && a.length > 0 && a[0] instanceof AudioInputStream) {
                    AudioInputStream in = (AudioInputStream) a[0];
                    fmt[0] = in.getFormat();
                    long n = 0;
                    for (byte[] buf = new byte[4096]; ; ) {
                        int r = in.read(buf);
                        if (r < 0) break;
                        n += r;
                    }
                    frames[0] = n / Math.max(1, fmt[0].getFrameSize());
                }
                running[1] = true;
                return null;
            case "close":
                running[0] = running[1] = false;
                return null;
            case "start":
                running[0] = true;
                for (LineListener l : listeners) l.update(new LineEvent(line, LineEvent.Type.START, 0));
                if (p instanceof Clip) {
                    clips.incrementAndGet();
                    // Frames times 1000 over frame rate gives milliseconds, e.g. 22050 frames at
                    // 44100 Hz sleep 500 ms; a clip started before being opened with a stream has
                    // 0 frames and stops at once.
                    long ms = (long) (frames[0] * 1000 / fmt[0].getFrameRate());
                    new Thread(() -> {
                        try {
                            Thread.sleep(ms);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // STOP is sent only if stop or close has not already cleared the flag, so
                        // one start yields at most one STOP.
                        if (running[0]) {
                            running[0] = false;
                            for (LineListener l : listeners) l.update(new LineEvent(line, LineEvent.Type.STOP, frames[0]));
                        }
                    }).start();
                }
                return null;
            case "stop":
                if (running[0]) {
                    running[0] = false;
                    for (LineListener l : listeners) l.update(new LineEvent(line, LineEvent.Type.STOP, 0));
                }
                return null;
            case "write":
                // Blocks for the written length's play time in bytes per second, e.g. 4096 bytes
                // in CD format sleep 23 ms, then reports every byte as written.
                Thread.sleep((long) ((Integer) a[2] * 1000 / (fmt[0].getFrameRate() * fmt[0].getFrameSize())));
                return a[2];
            case "isOpen":
                return running[1];
            case "isRunning":
            case "isActive":
                return running[0];
            case "getFormat":
                return fmt[0];
            case "getMaxLines":
                // -1 is AudioSystem.NOT_SPECIFIED, meaning no limit on lines.
                return -1;
            case "getBufferSize":
            case "available":
                return 4096;
            case "getFrameLength":
                return (int) frames[0];
            case "addLineListener":
                listeners.add((LineListener) a[0]);
                return null;
            case "removeLineListener":
                listeners.remove(a[0]);
                return null;
            case "getControls":
                return new Control[0];
            case "getControl":
                throw new IllegalArgumentException("no controls");
            // Proxies route hashCode, equals and toString through the handler too, so identity
            // semantics are given here.
            case "hashCode":
                return System.identityHashCode(p);
            case "equals":
                return p == a[0];
            case "toString":
                return "SoundCard " + type.getSimpleName();
            default:
                // Primitive return types get zero or false, because a null returned for a
                // primitive would fail when the proxy unboxes it.
                Class<?> r = m.getReturnType();
                if (r == boolean.class) return false;
                if (r == int.class) return 0;
                if (r == long.class) return 0L;
                return r == float.class ? (Object) 0f : null;
            }
        });
    }
}
