/*
 * Stand-in for the Nokia phone's API (Nokia UI API, com.nokia.mid.sound.Sound),
 * which no package registry serves. WAV clips are handed on to MMAPI's player;
 * tone-format tunes are kept and play nothing (a plain stand-in for the phone's tone device).
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 2;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int format;
    private Player player;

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
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(loop);
            player.start();
        }
        catch (Exception e)
        {
            // no audio line on this machine: the clip stays stopped
            stop();
        }
    }

    public void stop()
    {
        if (player != null)
            player.close();
        player = null;
    }

    public int getState()
    {
        return player != null && player.getState() == Player.STARTED ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
