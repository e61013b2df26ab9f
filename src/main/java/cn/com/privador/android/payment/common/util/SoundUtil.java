/*
 * Plays short sound effects through one shared SoundPool on the music stream, at a volume matching
 * the current music volume. The first request for a resource loads it and plays it once loading
 * completes. Later requests for the same resource replay the loaded sample, and unloadSound frees
 * it.
 */
package cn.com.privador.android.payment.common.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import cn.com.privador.android.payment.R;

public final class SoundUtil {

	/**
	 * 提示音
	 */
	private static SoundPool sp = null;

	private static int resIdNow = -1;

	private static int soundID = -1;

	/**
	 * 扫描提示音
	 */
	public static final void playSound(Context mContext) {
		playSound(mContext, R.raw.beep);

	}
	
	public static final void playSound(final Context mContext, final int resId) {
		if (sp == null) {
			sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		}
		
		AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE); 
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC); 
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		// Both channels use the ratio of current to maximum music volume; for example, level 6 of
		// 15 gives 0.4.
		final float volume = streamVolumeCurrent / streamVolumeMax; 
		
		// resIdNow changes only inside the load callback, so it names a sample that has finished
		// loading.
		if (resId != resIdNow) {
			soundID = sp.load(mContext, resId, 1);
			sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					resIdNow = resId;
					soundPool.play(sampleId, volume, volume, 1, 0, 1);
				}
			});
			
		} else {
			sp.play(soundID, volume, volume, 1, 0, 1);
		}
	}
	
	public static final void unloadSound() {
		if (soundID != -1 && resIdNow != -1) {
			if (sp.unload(soundID)) {
				resIdNow = -1;
				soundID = -1;
			}
		}
	}
}
