package com.calnozo.hospital.utils;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the looping music track and the one-shot sounds, from WAV files at the jar root. Where
 * no audio line exists the players fail to start, and the game goes on in silence.
 */
public class Music implements PlayerListener
{
    private Player music;

    private Player start(String name, int loops, PlayerListener listener) throws Exception
    {
        Player player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".wav"), "audio/x-wav");
        if (listener != null)
            player.addPlayerListener(listener);
        player.setLoopCount(loops);
        player.start();
        return player;
    }

    /**
     * Starts the track looping, unless it plays already.
     */
    public void playMusic(String name)
    {
        if (music != null)
            return;

        try {
            music = start(name, -1, null);
        } catch (Exception e) {}
    }

    public void stopMusic()
    {
        if (music != null)
            music.close();
        music = null;
    }

    public void playSound(String name)
    {
        try {
            start(name, 1, this);
        } catch (Exception e) {}
    }

    /**
     * A sound is closed once it has played.
     */
    public void playerUpdate(Player player, String event, Object data)
    {
        if (PlayerListener.END_OF_MEDIA.equals(event))
            player.close();
    }
}
