package co.ixtara.reader.ambient;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

/**
 * Uses a pair of {@link android.media.MediaPlayer}s chained with setNextMediaPlayer
 * to get seamless looping playback.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class LoopedPlayer {
	
    // constants //////////////////////////////////////////////////////////////
	private static final String TAG = LoopedPlayer.class.getSimpleName();
	
    /**
     * Creates a new {@link LoopedPlayer}.
     * 
     * @param context required parameter for creating {@link android.media.MediaPlayer} objects
     * @param mediaUri location of the media file. Refer to {@link android.media.MediaPlayer}'s create method
     * @param preparedCallback callback set on the first player
     * @return the constructed {@link LoopedPlayer} instance
     */
    public static LoopedPlayer create(Context context, Uri mediaUri, 
    		MediaPlayer.OnPreparedListener preparedCallback) {

    	// The returned player starts with volume 0 on both channels, so it stays silent until
    	// setVolume is called.
    	return new LoopedPlayer(context, mediaUri, preparedCallback);
    }
    
    private Context mContext = null;
    private Uri mUri;
    private MediaPlayer mCurrentPlayer = null;
    private MediaPlayer mNextPlayer = null;
    private float mVolLeft = 0, mVolRight = 0;
    
    private LoopedPlayer(Context context, Uri mediaUri, 
    		MediaPlayer.OnPreparedListener preparedCallback) {
        
        mContext = context;
        mUri = mediaUri;
        // Volume fields are still 0 here, so the first player begins muted.
        mCurrentPlayer = MediaPlayer.create(mContext, mUri);
        mCurrentPlayer.setVolume(mVolLeft, mVolRight);
    	mCurrentPlayer.setOnPreparedListener(preparedCallback);

        // The second player is built and chained now, so the first loop already hands over without
        // a gap.
        createNextMediaPlayer();
    }

    
    /**
     * Needs mCurrentPlayer set, because the fresh player is chained after it. Both players share
     * one listener so each can hand over in turn.
     */
    private void createNextMediaPlayer() {
    	mNextPlayer = MediaPlayer.create(mContext, mUri);
    	mNextPlayer.setVolume(scaleVolume(mVolLeft), scaleVolume(mVolRight));
        mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
        mCurrentPlayer.setOnCompletionListener(onCompletionListener);
        mNextPlayer.setOnCompletionListener(onCompletionListener);
    };
    
    private MediaPlayer.OnCompletionListener onCompletionListener 
    = new MediaPlayer.OnCompletionListener() {

        // Swaps roles, chains a new follower onto the promoted player, and only then releases the
        // finished one, so neither field points at a released player.
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Start playing next round...
            mNextPlayer.start();

            // Must precede createNextMediaPlayer, which chains onto mCurrentPlayer.
            mCurrentPlayer = mNextPlayer;
            createNextMediaPlayer();

            mp.release();
        }
    };

	/**
	 * Sets the volume of this player to a specified value.
	 * 	Both values are clamped to [0, 1] and then scaled non-linearly:
	 * { < 0.15 	-> 0.2
	 * 	 >=0.15		-> [0.2 .. 1]  = Log10(10*(inValue))
	 * }
	 * @param left the left volume scalar
	 * @param right the right volume scalar
	 */
	public void setVolume(float left, float right){
		
		// The stored values are the clamped, unscaled inputs that the getters return. Only the
		// values passed to the players are scaled.
		mVolLeft = left;
		if (mVolLeft > 1) 	mVolLeft = 1;
		else if(mVolLeft < 0) 	mVolLeft = 0;
		
		mVolRight = right;
		if (mVolRight > 1) mVolRight = 1;
		else if(mVolRight < 0) 	mVolRight = 0;
		
		if (mCurrentPlayer != null)
			mCurrentPlayer.setVolume(scaleVolume(mVolLeft), scaleVolume(mVolRight));
		if (mNextPlayer != null)		
			mNextPlayer.setVolume(scaleVolume(mVolLeft), scaleVolume(mVolRight));
	}
	
	public boolean isPlaying() {
		try{
			// A released player throws IllegalStateException here, which is reported as not
			// playing.
			return mCurrentPlayer.isPlaying();
		}catch(Exception e){
			return false;
		}
	}
	
	public int getCurrentPosition() {
		return mCurrentPlayer.getCurrentPosition();
	}
	
	public int getDuration() {
		return mCurrentPlayer.getDuration();
	}
	
	public void pause() {
		mCurrentPlayer.pause();
	}
	
	public void start() {
		mCurrentPlayer.start();
	}

	public void release(){
		// Both players are released, so this instance cannot play again afterwards.
		mCurrentPlayer.release();
		mNextPlayer.release();
	}

	public float getVolumeLeft() {
		return mVolLeft;
	}
	
	public float getVolumeRight() {
		return mVolRight;
	}
	

	/**
	 * Non-linear scaling of a linear slider volume value.
	 * 
	 * @param sliderValue unscaled volume value (in the range [0, 1] in linear terms)
	 * @return scaled non-linear volume.
	 */
	private float scaleVolume(float sliderValue){
		
		// Worked numbers: 1 gives log10(10) = 1, 0.5 gives about 0.699, and anything under 0.15
		// gives the fixed 0.2.
		if (sliderValue < 0.15F) 
			sliderValue = 0.2F; // floor for low values
		else
			sliderValue = (float) Math.log10(10 * sliderValue);
		
		return sliderValue;
	}
}
