/*
 * Holds three MIDI players built from bundled resources and starts one of them at random when none
 * is playing. The constructor stores itself as the shared instance that getInstance returns, and
 * getInstance builds one lazily on first use. playIfIdle checks the state of all three players
 * before delegating to playRandomTrack, which picks a player and has playTrack prefetch and start
 * it. stopAll stops the three players; release also closes them and drops the references.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//播放背景音乐；
class BgmPlayer {
    //三个背景音乐播放器;
    private Player track1;
    private Player track2;
    private Player track3;

    //类的实体；
    private static BgmPlayer instance;

    //初始化背景音乐；
    BgmPlayer() {
        super();
        // Set here and not only in getInstance, so an object built directly with new also becomes
        // the shared instance.
        instance = this;

        //初始化三个播放器；
        track1 = createPlayer("/race1.mid", "audio/midi");
        track2 = createPlayer("/race2.mid", "audio/midi");
        track3 = createPlayer("/race3.mid", "audio/midi");
    }

    //获取类的实体；
    static BgmPlayer getInstance() {
        if (instance == null)
            instance = new BgmPlayer();

        return instance;
    }

    //开始播放音乐；
    private void playRandomTrack(boolean isPlay) {
        if (isPlay) {
            // Random.nextInt() can be negative, so the remainder ranges from -2 to 2; 0, 1 and 2
            // choose their own player, while -1 and -2 reach the default and choose track1.
            int random = new Random().nextInt() % 3;

            switch (random) {
            case 0:
                playTrack(track1);
                break;
            case 1:
                playTrack(track2);
                break;
            case 2:
                playTrack(track3);
                break;
            default:
                playTrack(track1);
                break;
            }
        }
    }

    //控制音乐的播放；
    public void playIfIdle(boolean isPlay) {
        // A new track starts only while none of the three is playing.
        if (isPlay && track1.getState() != Player.STARTED && track2.getState() != Player.STARTED && track3.getState() != Player.STARTED)
            playRandomTrack(isPlay);
    }

    //播放音乐轨道；
    private void playTrack(Player track) {
        if (track != null) {
            try {
                track.prefetch();
                // The loop count is set before start because a started Player rejects
                // setLoopCount; a count of 1 plays the track once.
                track.setLoopCount(1);
                track.start();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    //停止所有的音乐；
    public void stopAll() {
        try {
            track1.stop();
            track2.stop();
            track3.stop();
        } catch (Exception ex) {
        }
    }

    //根据输入的文件名，创建一个播放器；
    private Player createPlayer(String fileName, String type) {
        Player player = null;
        InputStream reader = this.getClass().getResourceAsStream(fileName);

        try {
            player = Manager.createPlayer(reader, type);
        } catch (IOException ioEx) {
            System.out.println(fileName + " excepiton");
        } catch (Exception ex) {
            System.out.println(fileName + " excepiton");
        }

        // Null when Manager.createPlayer throws; playTrack skips a null player.
        return player;
    }

    //释放音乐所占用的资源；
    public void release() {
        try {
            track1.stop();
            track2.stop();
            track3.stop();
            track1.close();
            track2.close();
            track3.close();
            track1 = null;
            track2 = null;
            track3 = null;
        } catch (Exception ex) {
        }
    }
}
