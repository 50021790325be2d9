/*
 * Builds the rows for SoundSettings from its list of sounds. The ArrayAdapter base is given no
 * items, so the count and the views come only from that list. Each row shows the sound's name, a
 * button that forwards to the parent's setSound, and a 0 to 100 seek bar. The seek bar is preset
 * from the stored volume and calls setVolume when the user lets go.
 */
package de.renlalia.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

public class SoundSettingsAdapter extends ArrayAdapter<String>
{
	private SoundSettings ivParent;
	private List<SoundConfig.Sound> ivSounds;
	
	public SoundSettingsAdapter(SoundSettings aParent, List<SoundConfig.Sound> aSounds)
	{
		super(aParent, android.R.layout.simple_list_item_1);
		
		ivParent = aParent;
		ivSounds = aSounds;
	}

	public int getCount()
	{
		return ivSounds.size();
	}

	/**
	 * A recycled row keeps its widgets, but both listeners are set again on every call, so they
	 * always act on the sound at this position and not the row's earlier one.
	 */
	public View getView(final int aPosition, final View aConvertView, final ViewGroup aParent)
	{
		final SoundConfig.Sound sound = ivSounds.get(aPosition);
		
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		View view = aConvertView;
		
		if(view==null)
		{
			view=inflater.inflate(R.layout.soundsettings_row, null);
		}
		
		TextView textView = (TextView) view.findViewById(R.id.soundsettings_row_name);
		textView.setText(sound.Name);
		
		Button button = (Button) view.findViewById(R.id.soundsettings_row_button);
		
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ivParent.setSound(sound);
			}
		});
				

		SeekBar seekbar = (SeekBar) view.findViewById(R.id.soundsettings_row_seekbar);
		
		seekbar.setMax(100);
		
		// The key must match the one setVolume writes; a sound with no stored volume starts at
		// full level, 100.
		seekbar.setProgress(ASApp.SharedPreferences.getInt("volume_" + sound.Id + "_" + sound.Name, 100));
		
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Runs only when the drag ends, so one drag plays the sound once instead of once
				// for every step.
				ivParent.setVolume(sound, seekBar.getProgress());
			}
			
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}
		});
		

		return view;
	}
}
