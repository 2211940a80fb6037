/*
 * Plays numbered MIDI resources through a single Player. play loads a track only when its id
 * differs from the current one or a restart is asked for. start plays whatever was loaded, and
 * stop closes it and resets the id to -1 so the next play reloads.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    byte musicId;
    byte loopCount;
    byte[] loopCounts;
    Player player;
    byte currentMusic;
    byte volumeLevel;

    public MusicPlayer(GameScreen canvas) {
        this.currentMusic = -1;
        this.volumeLevel = 30;
        this.loopCounts = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, 1};
    }

    /**
     * Closes any previous player, then loads "/music/<index>.mid" as audio/midi, prefetches it and
     * applies volumeLevel on VolumeControl's 0 to 100 scale. Failures are only printed, so if
     * createPlayer throws, the field stays null.
     */
    private Player loadPlayer(int index, int usePlayer) {
        String types[] = new String[]{
                "audio/midi",
                "audio/x-wav"
        };
        try {
            if (this.player != null) {
                this.player.close();
            }
            this.player = null;
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append("/music/").append(index).append(".mid").toString()), types[0]);
            this.player.prefetch();
            this.volumeControl = null;
            if (this.volumeControl == null) {
                this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            }
            this.volumeControl.setLevel(this.volumeLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.player;
    }

    /**
     * Ids are compared as bytes: play(3, n, false) while track 3 is current does nothing, and
     * restart true reloads it. loadPlayer handles its own exceptions, so this returns true even
     * when loading failed.
     */
    final boolean play(int musicId, int loopCount, boolean restart) {
        try {
            if (this.currentMusic != (byte) musicId || restart) {
                this.loopCount = (byte) loopCount;
                this.currentMusic = this.musicId = (byte) musicId;
                System.out.println(new StringBuffer().append("musicID:").append(this.currentMusic).append(",").append(musicId).toString());
                this.loadPlayer(this.musicId, 0);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final void start() {
        try {
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private VolumeControl volumeControl;

    /**
     * Closes the player without clearing the field, and forgets its id so that the next play
     * loads it again. It always returns false.
     */
    final boolean stop() {
        try {
            if (this.player != null) {
                this.player.close();
            }
            this.currentMusic = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
