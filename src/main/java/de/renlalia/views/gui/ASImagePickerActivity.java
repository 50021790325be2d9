/*
 * Shows the image files that Util.getDirectoryListing returns for the SD card path and the
 * filename prefix from the launching intent. Each file becomes a downscaled, EXIF-rotated
 * thumbnail row with a delete button and, when selection is allowed, a checkbox. New photos come
 * from the camera app into a prefix_timestamp file, which is resized and then listed. The accept
 * button writes the checked file names, joined by commas, to ASApp.GlobalData under the prefix
 * plus "_images_picked". The row tags index into ivBitmapFilesList, while ivSelectedImagesHashMap
 * keeps the selection across every rebuild of the list.
 */
package de.renlalia.views.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.renlalia.app.ASApp;
import de.renlalia.app.R;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The Class ASImagePickerActivity.
 */
public class ASImagePickerActivity extends Activity {

	/** The iv selected images hash map. */
	private HashMap<File, String> ivSelectedImagesHashMap;

	/** The iv image file name. */
	private String ivImageFileName;

	/** The iv filename prefix. */
	private String ivFilenamePrefix;

	/** The iv scroll view layout. */
	private LinearLayout ivScrollViewLayout;

	/** The iv new image button. */
	private Button ivNewImageButton;

	/** The iv selection allowed. */
	private boolean ivSelectionAllowed;

	/** The iv bitmap files list. */
	private List<File> ivBitmapFilesList;

	/** The iv images selected. */
	private String[] ivImagesSelected;

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepicker);
		ivSelectedImagesHashMap = new HashMap<File, String>();
		// The prefix keys both the directory listing and the GlobalData entry; Bundle.getBoolean
		// yields false when "selection_allowed" is absent.
		ivFilenamePrefix = getIntent().getExtras().getString("filename_prefix");
		ivSelectionAllowed = getIntent().getExtras().getBoolean("selection_allowed");
		// A photo being taken while the activity was recreated still goes to its file.
		if (savedInstanceState != null) {
			ivImageFileName = savedInstanceState.getString("image_file_name");
		}

		ivScrollViewLayout = (LinearLayout) findViewById(R.id.gallery_scrollview_layout);

		String imagesSelected = null;
		if (ASApp.GlobalData != null) {
			// Same key the accept button writes, e.g. prefix "damage" gives
			// "damage_images_picked", so a reopened picker starts from the last accepted
			// selection.
			imagesSelected = (String) ASApp.GlobalData.getData(ivFilenamePrefix + "_images_picked");
		}

		// The length check keeps an empty string from becoming a one-element array holding "" that
		// isImageSelected would compare against.
		if (imagesSelected != null && imagesSelected.length() > 0) {
			ivImagesSelected = imagesSelected.split(",");
		}

		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "images picked: " + imagesSelected);

		ivNewImageButton = (Button) findViewById(R.id.imagepicker_takephoto);
		ivNewImageButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// EXTRA_OUTPUT makes the camera write the full photo to the file; createImageFile
				// also stores its path in ivImageFileName for onActivityResult, and request code 1
				// matches the case there.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File imagefile = createImageFile();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagefile));
				startActivityForResult(intent, 1);
			}
		});

		Button button = (Button) findViewById(R.id.imagepicker_accept);
		if (ivSelectionAllowed) {
			button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					String selectedImagesString = "";
					if (ivSelectedImagesHashMap.isEmpty() == false) {
						for (File file : ivSelectedImagesHashMap.keySet()) {
							// Builds "a.jpg,b.jpg," and the next line drops the trailing comma;
							// HashMap iteration order is unspecified, so the name order can differ
							// between runs.
							selectedImagesString = selectedImagesString + file.getName() + ",";
						}
						selectedImagesString = selectedImagesString.substring(0, selectedImagesString.length() - 1);
						ASApp.GlobalData.putData(ivFilenamePrefix + "_images_picked", selectedImagesString);
					} else {
						// With nothing checked the key is removed, so the next open pre-checks
						// nothing.
						ASApp.GlobalData.removeData(ivFilenamePrefix + "_images_picked");
					}
					// The caller gets the result only through GlobalData; no setResult is made.
					ASImagePickerActivity.this.finish();
				}
			});

		} else {
			// Without the accept button nothing is written to GlobalData, so the picker only takes
			// and deletes photos.
			button.setVisibility(View.GONE);
		}
	}

	/*
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the target path of a pending camera capture so onActivityResult can resize it
		// after recreation.
		outState.putString("image_file_name", ivImageFileName);
	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the rows every time the activity returns to the foreground, so files added or
		// removed elsewhere show up.
		refreshScrollView();
	}

	/*
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// Only a RESULT_OK capture is resized and listed here; a cancelled capture leads
				// to no refresh from this method.
				Util.resizeImage(this, ivImageFileName);
				refreshScrollView();
			}
			break;
		}
	}

	/**
	 * Checks if is image selected.
	 * 
	 * @param aFilename the a filename
	 * @return true, if is image selected
	 */
	private boolean isImageSelected(String aFilename) {
		// Once the first refreshScrollView has nulled ivImagesSelected, this always returns false.
		if (ivImagesSelected != null && ivImagesSelected.length > 0) {
			for (String filename : ivImagesSelected) {
				if (aFilename.equals(filename)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Refresh scroll view.
	 */
	private void refreshScrollView() {

		// Replaces the list that the row tags index into; tags set in this pass refer to this list
		// only.
		ivBitmapFilesList = Util.getDirectoryListing(Util.getSDCardPath(), ivFilenamePrefix);
		Display display = getWindowManager().getDefaultDisplay();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clearing first makes each refresh replace the rows instead of appending duplicates.
		ivScrollViewLayout.removeAllViews();
		for (int i = 0; i < ivBitmapFilesList.size(); i++) {
			try {
				Bitmap bitmap = loadImage(ivBitmapFilesList.get(i).getAbsolutePath());
				RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.galleryimage, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.galleryimage_imageview);
				imageView.setImageBitmap(bitmap);
				ImageButton imageButton = (ImageButton) view.findViewById(R.id.galleryimage_delete);
				// The row position is stored in the tag and read back on click, which maps the
				// click to the list entry at that index.
				imageButton.setTag(i);
				imageButton.setOnClickListener(new ImageButton.OnClickListener() {
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						deleteImage(ivBitmapFilesList.get(index));
					}
				});

				CheckBox checkBox = (CheckBox) view.findViewById(R.id.galleryimage_check);
				if (ivSelectionAllowed) {
					checkBox.setTag(i);
					// Pre-checks files named in the stored selection and puts them in the map, so
					// saving again keeps them even if the user never touches their box. The stored
					// selection is read on the first listing only; later listings show the map.
					if (ivSelectedImagesHashMap.containsKey(ivBitmapFilesList.get(i)) || isImageSelected(ivBitmapFilesList.get(i).getName())) {
						// The map serves as a set of File keys; the "checked" value is never read.
						ivSelectedImagesHashMap.put(ivBitmapFilesList.get(i), "checked");
						checkBox.setChecked(true);
					}
					checkBox.setOnClickListener(new CheckBox.OnClickListener() {
						public void onClick(View v) {
							CheckBox checkBox = (CheckBox) v;
							int index = (Integer) checkBox.getTag();
							File file = ivBitmapFilesList.get(index);
							if (checkBox.isChecked()) {
								ivSelectedImagesHashMap.put(file, "checked");
							} else {
								ivSelectedImagesHashMap.remove(file);
							}
						}
					});
				} else {
					// INVISIBLE, unlike GONE, keeps the checkbox's space so the row layout stays
					// the same.
					checkBox.setVisibility(View.INVISIBLE);
				}
				// Each row is as wide as the display; its height follows the content.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(display.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
				ivScrollViewLayout.addView(view, layoutParams);
			} catch (Exception ex) {
				// A file that fails to load is logged and skipped, and the remaining rows are
				// still built.
				ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
			}
		}
		// Drops the stored selection after the first listing, so a box the user later unchecks is
		// not re-checked on refresh.
		ivImagesSelected = null;
		// Ten or more files disable new photos, e.g. 10 files disable the button and 9 keep it
		// enabled.
		if (ivBitmapFilesList.size() > 9) {
			ivNewImageButton.setEnabled(false);
		} else {
			ivNewImageButton.setEnabled(true);
		}
	}

	/**
	 * Delete image.
	 * 
	 * @param aFile the a file
	 */
	private void deleteImage(final File aFile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("Bild endgültig löschen?");

		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Util.deleteFile gets only the file name, not the full path.
				Util.deleteFile(aFile.getName());
				// Removing the file from the map keeps a deleted image out of the accepted list;
				// the refresh then rebuilds the rows without it.
				ivSelectedImagesHashMap.remove(aFile);
				refreshScrollView();
				dialog.dismiss();
			}

		});
		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Creates the image file.
	 * 
	 * @return the file
	 */
	private File createImageFile() {

		File imageFile = null;
		try {
			// For prefix "damage" this gives the SD card path plus "/damage_" and the timestamp,
			// so the name starts with the prefix.
			ivImageFileName = Util.getSDCardPath() + "/" + ivFilenamePrefix + "_" + Util.getCorrectedTimestamp();
			imageFile = new File(ivImageFileName);

		} catch (Exception ex) {
			// If building the path throws, the error is logged and null is returned.
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
		return imageFile;
	}

	/**
	 * Load image.
	 * 
	 * @param aFilepath the a filepath
	 * @return the bitmap
	 */
	private Bitmap loadImage(String aFilepath) {
		// The orientation is read from the file itself so the thumbnail can be turned upright
		// after decoding.
		int exifOrientation = Util.getImageEXIFOrientation(aFilepath);

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(aFilepath, bmOptions);
		bmOptions.inJustDecodeBounds = false;
		// Requests subsampling by 5 per side, e.g. 2560x1920 decodes to about 512x384, about 1/25
		// of the pixels.
		bmOptions.inSampleSize = 5;
		bmOptions.inPurgeable = true;
		bitmap = BitmapFactory.decodeFile(aFilepath, bmOptions);

		// Rotates the decoded thumbnail by the orientation read at the start, so it displays
		// upright.
		bitmap = Util.rotateBitmapEXIFOrientation(bitmap, exifOrientation);
		return bitmap;
	}
}
