/*
 * Keeps four MIDI players, one for each track in the music array, and switches between them.
 * loadMusic creates and prefetches them once, and playMusic stops whatever is playing and starts a
 * looping track chosen from a music id and the current map id. stopMusic and changeVolume act on
 * every started player, and volume and volumeControl are shared across tracks.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    /**
     * Indexed by track: 0 city, 1 fight, 2 outside, 3 menu, matching the file order in loadMusic
     * and playMusic.
     */
    public static Player[] players = new Player[4];
    public static boolean musicEnabled;
    public static int volume;
    public static VolumeControl volumeControl;

    public static final void loadMusic() {
        //加载进度，用于错误输出
        int step = 0;
        // 文件名
        String currentFile = "";
        String[] music = {"city.mid",
                "fight.mid",
                "outside.mid",
                "menu.mid"};

        // Filled slots are skipped, so a later call only retries players that were never created.
        // A player that was created but failed in realize or prefetch stays in its slot.
        for (int index = 0; index < players.length; index++) {
            DataInputStream mediaStream = null;
            try {
                currentFile = music[index];
                step = 1;
                // 从文件中读取音频
                if (players[index] == null) {
                    mediaStream = new DataInputStream(
                            "".getClass().
                                    getResourceAsStream("/res/" +
                                            music[index]));
                    step = 2;
                    // 从字节流中读取音频并创建播放器
                    players[index] = Manager.createPlayer(
                            mediaStream, "audio/midi");

                    step = 3;
                    // 发送音频数据请求，预处理
                    players[index].realize();
                    step = 4;
                    // 预处理完成后准备播放音频
                    players[index].prefetch();
                    step = 5;
                    // 释放输入流
                    if (players[index] != null) {
                        mediaStream.close();
                        System.gc();
                    }
                }
            } catch (Exception e) {
                System.out.println("set music err is " + e +
                        "   papp   ==== " + currentFile + "  bug = " + step);
                // mediaStream is still null if opening failed, and the exception this raises is
                // swallowed by the inner catch.
                try {
                    mediaStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /***
     * 停止其它正在播放的音乐，然后按musicId选择并循环播放对应的音乐。
     ****/
    public static final void playMusic(int musicId) {
        // Id 6 returns before anything else, so the current music keeps playing.
        if (musicId == 6) {
            return;
        }
        try {

            if (!musicEnabled) {
                return;
            }

            // If GameCanvas.pendingMusic already equals musicId nothing is stopped; otherwise each
            // started player is stopped and rewound.
            for (int index = 0; index < players.length; index++) {
                if (players[index] != null && players[index].getState() == Player.STARTED
                        && GameCanvas.pendingMusic != musicId) {
                    players[index].stop();
                    players[index].setMediaTime(0);
                    //设置时间为0 在下次调的时候吧
                }
            }
            int track;
            // Ids 7 and 9 return after the stop loop, so no track is started.
            if (musicId == 7 || musicId == 9) {
                return;
            }

            // Example: id 4 on map 10 picks track 0 and on map 3 picks track 2; id 5 picks track
            // 1, and any other id picks track 3.
            if (musicId == 4) {
                if (MapRenderer.getMapId() == 1 ||
                        MapRenderer.getMapId() == 2 ||
                        MapRenderer.getMapId() == 10 ||
                        MapRenderer.getMapId() == 14 ||
                        MapRenderer.getMapId() == 19 ||
                        MapRenderer.getMapId() == 26) {
                    // 城镇音乐
                    track = 0;
                } else {
                    // 野外音乐
                    track = 2;
                }
            } else if (musicId == 5) {
                // 战斗音乐
                track = 1;

            } else {

                // 菜单音乐
                track = 3;

            }


            // 播放音乐
            String[] music = {"city.mid",
                    "fight.mid",
                    "outside.mid",
                    "menu.mid"};

            System.out.println("id   =  " + music[track]);
            // A track that is already started is left running. Otherwise it loops indefinitely via
            // count -1, and the saved volume is applied through its control, which becomes the
            // shared volumeControl.
            if (players[track].getState() != Player.STARTED) {
                players[track].setLoopCount(-1);
                players[track].start();
                volumeControl =
                        (VolumeControl) players[track].getControl("VolumeControl");
                volumeControl.setLevel(volume);
            }

            // Reached only when no early return was taken.
            GameCanvas.pendingMusic = 0;
        } catch (Exception e) {
            System.out.println(" start music er:" + e);
        }
    }

    /**
     * Rewinding to 0 makes the next start play from the beginning.
     */
    public static final void stopMusic() {
        for (int index = 0; index < players.length; index++) {

            if (players[index] != null && players[index].getState() == Player.STARTED) {
                try {
                    players[index].stop();
                    players[index].setMediaTime(0);
                } catch (MediaException e) {
                    System.out.println(" stop music er: " + e);
                }
            }
        }
    }

    /***
     * changeVolume:
     * 对正在播放的播放器，读取当前音量级别，加上给定的增量，
     * 再用VolumeControl.setLevel()设置，并保存实际设置的级别。
     ***/
    public static final void changeVolume(int delta) {
        // For each started player, reads the level from the shared volumeControl, adds delta, and
        // keeps the level setLevel reports as actually set. MMAPI limits that level to 0 to 100,
        // so level 95 plus delta 10 is kept as 100.
        for (int index = 0; index < players.length; index++) {

            if (players[index] != null && players[index].getState() == Player.STARTED) {
                if (volumeControl != null) {
                    MusicPlayer.volume =
                            volumeControl.getLevel();
                }
                MusicPlayer.volume += delta;
                MusicPlayer.volume =
                        volumeControl.setLevel(MusicPlayer.volume);
            }
        }
    }
}
