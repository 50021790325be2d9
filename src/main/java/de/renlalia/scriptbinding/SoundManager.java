/*
 * Plays configured sounds for scripts through a single MediaPlayer that is replaced on each call.
 * A script passes a sound id, which is matched against the app's sound configuration. The ringtone
 * URI and volume come from shared preferences, and a fixed media URI and full volume serve as
 * defaults.
 */
package de.renlalia.scriptbinding;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import de.renlalia.app.ASApp;
import de.renlalia.app.SoundConfig;
import de.renlalia.app.SoundConfig.Sound;

import java.util.List;

import org.mozilla.javascript.ScriptableObject;

public class SoundManager extends ScriptableObject
{
	private static final long serialVersionUID = -7520028600759468327L;
	
	private MediaPlayer ivMediaPlayer;
	
	public SoundManager()
	{
		ivMediaPlayer = new MediaPlayer();
	}
	
	public String getClassName()
	{
		return "SoundManager";
	}
	
	/**
	 * Matches Id without regard to case and returns the first match, or null when there is no
	 * config, no list or no match.
	 */
	private Sound getSound(String aId)
	{
		SoundConfig lSoundConfig = ASApp.SoundConfig;
		
		if (lSoundConfig != null && lSoundConfig.getSounds() != null)
		{
			List<Sound> lSounds = lSoundConfig.getSounds();
				
			for (Sound lSound : lSounds)
			{
				if (lSound.Id.equalsIgnoreCase(aId))
				{
					return lSound;
				}
			}
		}
		
		return null;
	}

	public void jsFunction_playSystemSound(String aSoundId)
	{
		if(ASApp.Instance != null && ASApp.Instance.getApplicationContext() != null)
		{			
			Uri lRingtone = null;
			int lVolumeLevel = 100;
			
			Sound lSound = getSound(aSoundId);
			if (lSound != null)
			{
				// The preference keys combine id and name as sound_<Id>_<Name> and
				// volume_<Id>_<Name>.
				lRingtone = Uri.parse(ASApp.SharedPreferences.getString("sound_" + lSound.Id + "_" + lSound.Name, "content://media/internal/audio/media/30"));
				lVolumeLevel = ASApp.SharedPreferences.getInt("volume_" + lSound.Id + "_" + lSound.Name, 100);
			}
			else
			{
				lRingtone = Uri.parse("content://media/internal/audio/media/30");
			}
			
			// Releases the previous player; MediaPlayer.create returns null for an unplayable URI,
			// and then nothing is played.
			if (ivMediaPlayer != null)
			{
				ivMediaPlayer.release();
			}
			ivMediaPlayer = MediaPlayer.create(ASApp.Instance.getApplicationContext(), lRingtone);
			if (ivMediaPlayer == null)
				return;
			// Maps the 0–100 setting to MediaPlayer's 0.0–1.0 gain, so a setting of 75 plays at
			// 0.75 on both channels.
			ivMediaPlayer.setVolume((float)(lVolumeLevel / 100.0), (float)(lVolumeLevel / 100.0));
			ivMediaPlayer.setLooping(false);
			ivMediaPlayer.start();
			
			ASLogging.log(Log.ERROR, "sound " + aSoundId + " played");
		}
		else
		{
			ASLogging.log(Log.ERROR, "can't play sound activity==null");
		}
	}
}
