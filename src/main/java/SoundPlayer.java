/*
 * Plays one sound resource at a time through a single MMAPI Player held in a static field, so all
 * instances share and replace it. load closes any previous player and realizes the new one; play
 * restarts it when its flag is 1; stop halts it; release closes it. Each step records its name in
 * GameMain.lastAction, and a failure sets GameMain.errorCode to 8.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 本类为声音播放类
 */
public final class SoundPlayer {
    private static Player player = null;
    /**
     * Stored per instance: play applies the count that load last stored on this same instance.
     */
    private int loopCount;

    // <p>方法 createMusic.</p>
    public final void load(String fn, String type, int lc) {
        GameMain.lastAction = "Sound.createMusic";
        try {
            if (player != null) {
                player.close();
            }
            player = null;
            InputStream in = this.getClass().getResourceAsStream("/Sound/" + fn);
            player = Manager.createPlayer(in, type);
            player.realize();
            loopCount = lc;

            System.out.println("over");
        }
        catch (Exception e) {
            e.printStackTrace();
            GameMain.errorCode = 8;
        }
    }
    
    // <p>方法 play.</p>
    public final void play(byte sound) {
        GameMain.lastAction = "Sound.play";
        try {
                if (player != null && sound == 1) {
                    stop();
                    player.setLoopCount(loopCount);
                    player.start();
                }

            }
        catch (Exception e) {
            e.printStackTrace();
            GameMain.errorCode = 8;
        }

    }

    // <p>方法 stop.</p>
    public static void stop() {
        GameMain.lastAction = "Sound.stop";
        try {
            if (player!=null && player.getState() == Player.STARTED) {
                // With soundMode 0 the sound rewinds to the start; otherwise the next play resumes
                // where it stopped.
                if (GameMain.soundMode == 0)
                    player.setMediaTime(0);
                player.stop();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            GameMain.errorCode = 8;
        }

    }

    public static void release() {
        GameMain.lastAction = "Sound.clone";
        if (player != null) {
            player.close();
            player = null;
            System.gc();
        }

    }


}
