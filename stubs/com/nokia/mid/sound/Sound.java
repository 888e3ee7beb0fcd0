/*
 * Stand-in for the Nokia phone's API (Nokia UI API, com.nokia.mid.sound.Sound),
 * which no package registry serves. WAV clips are handed on to MMAPI's player;
 * tone-format tunes are kept and play nothing (a plain stand-in for the phone's tone device).
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 2;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int format;
    private Player player;
    private boolean playing;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        stop();
        this.data = data;
        format = type;
    }

    public void play(int loop)
    {
        stop();
        if (format != FORMAT_WAV)
            return;
        try
        {
            final Player started = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            started.addPlayerListener(new PlayerListener()
            {
                public void playerUpdate(Player p, String event, Object eventData)
                {
                    if (started == player && (END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event)))
                        playing = false;
                }
            });
            started.setLoopCount(loop);
            player = started;
            playing = true;
            started.start();
        }
        catch (Exception e)
        {
            // no audio line on this machine: the clip stays stopped
            stop();
        }
    }

    public void stop()
    {
        playing = false;
        if (player != null)
            player.close();
        player = null;
    }

    public int getState()
    {
        return playing ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
