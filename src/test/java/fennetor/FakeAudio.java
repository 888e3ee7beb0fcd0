/*
 * Supplies the sound system with one fake device, so code that plays clips can run on a machine
 * without audio hardware. getMixer hands out a proxy mixer whose getLine builds a fresh proxy clip
 * each time. Each clip keeps its own listeners; on start it bumps the shared start count, then a
 * new thread sends them a STOP event. Methods not handled explicitly return an empty value of
 * their return type.
 */
package fennetor;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test helper: a sound device for a machine with none. Its clips count each start in the system property
 * "fake.audio.starts" (seen by every class loader) and stop a moment later, as a short clip does.
 */
public class FakeAudio extends MixerProvider
{
    /**
     * The braces make an anonymous subclass, needed because the Mixer.Info constructor is
     * protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("fake", "tests", "a counting sound device", "1") { };

    /**
     * Reads 0 when the property is unset or not a whole number.
     */
    static int starts()
    {
        return Integer.getInteger("fake.audio.starts", 0);
    }

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info)
    {
        // The info argument is ignored, so every request gets the same fake mixer.
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Mixer.class }, (proxy, m, args) -> {
            switch (m.getName())
            {
                case "getMixerInfo": return INFO;
                case "isLineSupported": return true;
                // -1 is AudioSystem.NOT_SPECIFIED, meaning no limit on lines.
                case "getMaxLines": return -1;
                case "getLine": return clip();
                default: return empty(m.getReturnType());
            }
        });
    }

    private Clip clip()
    {
        List<LineListener> listeners = new ArrayList<>();
        return (Clip) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Clip.class }, (proxy, m, args) -> {
            if (m.getName().equals("addLineListener"))
                listeners.add((LineListener) args[0]);
            if (m.getName().equals("start"))
            {
                // The lock keeps the read and the write together, so starts racing on this class
                // are not lost.
                synchronized (FakeAudio.class)
                {
                    System.setProperty("fake.audio.starts", String.valueOf(starts() + 1));
                }
                new Thread(() -> {
                    Phone.pause(30);
                    for (LineListener l : listeners)
                        l.update(new LineEvent((Clip) proxy, LineEvent.Type.STOP, 0));
                }).start();
            }
            return empty(m.getReturnType());
        });
    }

    /**
     * Primitive return types need a non-null value, or the proxy call fails on unboxing.
     */
    private static Object empty(Class<?> type)
    {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type.isArray()) return Array.newInstance(type.getComponentType(), 0);
        return null;
    }
}
