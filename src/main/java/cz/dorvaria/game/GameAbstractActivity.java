/*
 * Base for game screens. On create it caches the asset manager, two fonts, the display metrics and
 * the shared GameDefinition, and it sends the volume keys to the music stream. The sound player is
 * built lazily by getSoundPlayer, then released and cleared on pause or stop, so the first request
 * after resuming builds a new one. setImageToView scales asset images to the screen density and
 * falls back to a placeholder image. playInvitation plays a raw resource only while the static
 * invitationsEnabled flag is set.
 */
package cz.dorvaria.game;

import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.InputStream;

// Additional methods and components, which are common for all Game Activities
public abstract class GameAbstractActivity extends BaseAbstractActivity {
	protected GameDefinition mGameDef;
	protected AssetManager mAM;

	private AudioManager mAudioManager;
	private SerialSoundPlayer mSoundPlayer;
	protected DisplayMetrics mDisplayMetrics;
	
	private static class InvitationHistory {
		public Long lastPlay;
		public Long lastPlayAttempt;
		Integer lastPlayCount;
	}
	
	/**
	 * Static, so switching it off silences invitations in every game activity of the process.
	 */
	public static boolean invitationsEnabled = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mAM = this.getAssets();
		mFontAmatic = getFont(this, FONT_AMATIC);
		mFontLondrina = getFont(this, FONT_LONDRINA);
		
		mDisplayMetrics = new DisplayMetrics();
	    // Filled once here and used by setImageToView to scale bitmaps for this screen.
	    getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		mGameDef = GameDefinition.getInstance();
	}
	
	protected SerialSoundPlayer getSoundPlayer() {
		// Callers must go through this getter rather than the field, because the field is null
		// after onPause or onStop.
		if (mSoundPlayer == null) {
			mSoundPlayer = new SerialSoundPlayer(mAM);
		}
		return mSoundPlayer;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Looked up on each resume, so mHeaderImage is null until the first onResume, and it also
		// stays null for a layout without R.id.header_image.
		mHeaderImage = (ImageView)findViewById(R.id.header_image);
	}
	
	@Override
	protected void onPause() {
		if (mSoundPlayer != null) {
			// Clearing the field after release makes the same check in onStop a no-op and forces
			// the next getSoundPlayer call to build a new player.
			mSoundPlayer.release();
			mSoundPlayer = null;
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (mSoundPlayer != null) {
			mSoundPlayer.release();
			mSoundPlayer = null;
		}
		super.onStop();
	}
	
	protected void setImageToView(ImageView imageView, String resourceName) {
		try (InputStream is = mAM.open(resourceName)) {
			BitmapDrawable d = new BitmapDrawable(getResources(), is);
			// The target density makes the drawable size itself for this screen rather than for
			// the bitmap's own density.
			d.setTargetDensity(mDisplayMetrics);
			d.setFilterBitmap(true);
			
			imageView.setImageDrawable(d);
		} catch (Exception e) {
			// Any failure, a missing asset included, shows the missing_square drawable instead of
			// leaving the view empty. The stream is closed by try-with-resources either way.
			imageView.setImageResource(R.drawable.missing_square);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    	// The music stream is adjusted whatever else is playing, and FLAG_SHOW_UI shows the
	    	// system volume panel. Returning true consumes the key, so the default handling is
	    	// skipped.
	    	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	        return true;
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	        return true;
	    default:
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	protected void playInvitation(int invitationResId) {
		if (invitationsEnabled == false) return;
		getSoundPlayer().playRawFile(getResources().openRawResourceFd(invitationResId));
	}
}
