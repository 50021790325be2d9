/*
 * Full-screen activity that lists the sounds of the shared ASApp.SoundConfig and lets the user
 * choose and set the volume for each one. A row's button calls setSound, which remembers the sound
 * and opens the system ringtone picker. onActivityResult then stores the picked URI under
 * "sound_<Id>_<Name>" in the shared preferences. setVolume stores the level under
 * "volume_<Id>_<Name>" and plays the stored sound once at that level.
 */
package de.renlalia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.List;

public class SoundSettings extends Activity
{
	private List<SoundConfig.Sound> ivSounds;
	/**
	 * The sound whose picker is open; onActivityResult writes the picked URI for this sound, so
	 * setSound must run before the result arrives.
	 */
	private SoundConfig.Sound ivCurrentSound;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.soundsettings);
		
		// Without a loaded sound config no adapter is set and the list stays empty.
		if (ASApp.SoundConfig != null)
		{
			ivSounds = ASApp.SoundConfig.getSounds();

			ListView list = (ListView) findViewById(R.id.soundsettings_list);
			SoundSettingsAdapter adapter = new SoundSettingsAdapter(this, ivSounds);
			
			list.setAdapter(adapter);
		}
	}
	
	public void setSound(SoundConfig.Sound aSound)
	{
		
		ivCurrentSound = aSound;
		
		// Uses the same default URI as setVolume when nothing has been stored yet; this URI is
		// shown as the current choice in the picker.
		Uri ringtoneUri = Uri.parse(ASApp.SharedPreferences.getString("sound_" + aSound.Id + "_" + aSound.Name, "content://media/internal/audio/media/30"));
		
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Auswahl");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
		// Request code 0 is not checked in onActivityResult, so any result that arrives with
		// RESULT_OK is stored for ivCurrentSound.
		startActivityForResult(intent, 0);
	}

	public void setVolume(SoundConfig.Sound aSound, int aVolume)
	{
		Editor editor = ASApp.SharedPreferences.edit();
		editor.putInt("volume_" + aSound.Id + "_" + aSound.Name, aVolume);
		editor.commit();
		
		MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.parse(ASApp.SharedPreferences.getString("sound_" + aSound.Id + "_" + aSound.Name, "content://media/internal/audio/media/30")));
		// null for a sound that cannot be played (removed ringtone, silent)
		if (mediaPlayer == null)
			return;
		
		// Maps the 0 to 100 seek bar level onto the player's 0.0 to 1.0 scale for both channels;
		// for example, 40 becomes 0.4.
		mediaPlayer.setVolume((float) (aVolume / 100.0), (float) (aVolume / 100.0));
		mediaPlayer.setLooping(false);
		// each change of the volume plays the sound once; the player is released when it has played
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer aPlayer)
			{
				aPlayer.release();
			}
		});
		
		mediaPlayer.start();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			Uri ringtoneURI = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			Editor editor = ASApp.SharedPreferences.edit();
			// null for the picker's silent entry: the empty URI plays nothing
			editor.putString("sound_" + ivCurrentSound.Id + "_" + ivCurrentSound.Name, ringtoneURI == null ? "" : ringtoneURI.toString());
			editor.commit();
		}
	}
}
