/*
 * Reads the sound resources from the packed file into two sets of Nokia Sound objects, nine WAV
 * effects and eight tone tunes. playSfx and playMusic then start one of them when sound is on. The
 * two play methods share one rule: a new sound is dropped, not queued, while any effect or tune is
 * still playing. loadSounds must succeed before either play method runs, because both poll every
 * Sound object.
 */
package fennetor;

/** SoundManager: handles audio playback (plays sound file from jar = datafile) */
class SoundManager
{
            /**
     * gets all sounds from the datafile
     */
    static final boolean loadSounds()
    {

        try
        {
            // readFully takes bytes from the stream's current position, so the shared stream must
            // already sit at the start of resource 19. Resources 19 to 27 become the nine effects,
            // in order.
            for (int i = 19; i < 28; i++)
            {
                sfxData[i - 19] = new byte[GameGraphics.resourceSizes[i]];
                // readFully fills the whole array or throws, so a short file ends up in the catch
                // below.
                GameGraphics.dataStream.readFully(sfxData[i - 19]);
                sfxSounds[i - 19] = new com.nokia.mid.sound.Sound(sfxData[i - 19], com.nokia.mid.sound.Sound.FORMAT_WAV);
                sfxSounds[i - 19].init(sfxData[i - 19], com.nokia.mid.sound.Sound.FORMAT_WAV);
            }
            for (int i = 28; i < 36; i++)
            {
                // i - 9 - 19 is i - 28, so resources 28 to 35 fill slots 0 to 7 as tone-format
                // tunes.
                musicData[i - 9 - 19] = new byte[GameGraphics.resourceSizes[i]];
                GameGraphics.dataStream.readFully(musicData[i - 9 - 19]);
                musicSounds[i - 9 - 19] = new com.nokia.mid.sound.Sound(musicData[i - 9 - 19], com.nokia.mid.sound.Sound.FORMAT_TONE);
                musicSounds[i - 9 - 19].init(musicData[i - 9 - 19], com.nokia.mid.sound.Sound.FORMAT_TONE);
            }
            // Closing the shared stream here means no resource can be read from it afterwards.
            GameGraphics.dataStream.close();
            return true;
        }
        catch (java.lang.Exception e)
        {
            // On failure the arrays stay only partly filled and false is returned.
            System.out.println("exceptie load sounds");
            return false;
        }
    }
    static byte[][] sfxData = new byte[9][];
    static com.nokia.mid.sound.Sound[] sfxSounds = new com.nokia.mid.sound.Sound[9];

    static final void playSfx(int id)
    {
        // The GameCanvas sound flag is checked first, so no state is polled when sound is off.
        if (!GameCanvas.soundOn)
        {
            return;
        }
        // Any effect or tune that is still playing causes this request to be dropped.
        for (int i = 0; i < 9; i++)
        {
            if ( sfxSounds[i].getState()== com.nokia.mid.sound.Sound.SOUND_PLAYING)
            {
                return;
            }
        }
        for (int i = 0; i < 8; i++)
        {
            if (musicSounds[i].getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING)
            {
                return;
            }
        }
        // Exceptions from play, including a bad id, are swallowed silently.
        try
        {
            if (sfxSounds[id].getState()== com.nokia.mid.sound.Sound.SOUND_PLAYING)
                sfxSounds[id].stop();
            sfxSounds[id].play(1);
        }
        catch (java.lang.Exception exception)
        {
        }
    }


    /**
     * Applies the same sound-flag check, busy check and error handling as playSfx, to the tone
     * tunes.
     */
    static final void playMusic(int id)
    {
        if (!GameCanvas.soundOn)
        {
            return;
        }
        for (int i = 0; i < 9; i++)
        {
            if ( sfxSounds[i].getState()== com.nokia.mid.sound.Sound.SOUND_PLAYING)
            {
                return;
            }
        }
        for (int i = 0; i < 8; i++)
        {
            if (musicSounds[i].getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING)
            {
                return;
            }
        }
        try
        {

            if (musicSounds[id].getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING)
                musicSounds[id].stop();
            musicSounds[id].play(1);
        }
        catch (java.lang.Exception exception)
        {
        }

    }


    /**
     * Kept in the same order as the resources, so a tune's id is its resource number minus 28.
     */
    public static byte[][] musicData = new byte[8][];
    static com.nokia.mid.sound.Sound[] musicSounds = new com.nokia.mid.sound.Sound[8];
}
