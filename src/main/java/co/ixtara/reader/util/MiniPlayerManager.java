/*
 * Null-guarded front for the shared MiniAudioPlayer: initialize sets up the player, and the show,
 * hide and UI calls do nothing until it has run.
 */
package co.ixtara.reader.util;

import android.content.Context;

public class MiniPlayerManager {
    private static MiniPlayerManager instance;
    private MiniAudioPlayer miniPlayer;

    private MiniPlayerManager(){

    }

    public static MiniPlayerManager getInstance() {
        if (instance == null){
            instance = new MiniPlayerManager();
        }
        return instance;
    }

    public void initialize(Context context, String cover, String title, int marginBottom){
        // The singleton's initialize inflates a new view, so the old one is detached first or it
        // would stay on screen.
        if (miniPlayer != null) {
            miniPlayer.hide();
        }
        miniPlayer = MiniAudioPlayer.getInstance().initialize(context, cover, title, marginBottom);

    }

    public void showMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.show();
        }
    }

    public void hideMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.hide();
        }
    }
    public void setMiniPlayerUI() {
        if (miniPlayer != null){
            miniPlayer.setUI();
        }
    }

    public void setOnClickListener(MiniAudioPlayer.onClickListener onClickListener) {
        // Needs initialize to have run first.
        miniPlayer.setOnClickListener(onClickListener);
    }
}
