/*
 * Lets the user choose an alarm tone and a volume, and saves both in the private "preferences"
 * SharedPreferences under the keys "ringtone" and "volume". Tapping the tone row opens the system
 * ringtone picker. onActivityResult then copies the picked file into a nightclock/ringtones folder
 * on external storage and saves that path, or clears the key if any step fails. Tapping the volume
 * row opens a popup seek bar. Each change is saved, applied as a fraction of the music stream's
 * maximum volume, and previewed through the static MediaPlayer. onResume records the starting
 * music volume, and the done button, onPause and onStop pass it to Utils.stopPlayingAlarmSound.
 */
package org.zaltara.nightclock;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class AlarmPreferences extends Activity implements android.widget.SeekBar.OnSeekBarChangeListener
{
    /**
     * Static preview player, so it is shared beyond this activity instance. onResume refreshes the
     * audio manager and starting volume only while this is null, so every path that ends a preview
     * sets it back to null.
     */
    private static MediaPlayer mPlayer;
    private AudioManager mAudioManager;
    /**
     * Music stream volume recorded in onResume before any preview changes it. It stays null until
     * onResume has run.
     */
    private Integer mInitialVolume = null;
    
    private PopupWindow popupWindow;
    private TextView txtToneSelection;
    private AlarmDBHelper dbHelper;
    private Context myContext;
    /**
     * Request code for the ringtone picker. onActivityResult ignores results that carry any other
     * code.
     */
    private final int RINGTONE_RESULT = 1;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate from isStoragePermissionGranted, and set to true later if the runtime
     * request is granted.
     */
    private boolean storagePermissionGranted = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		myContext = this;
		dbHelper = AlarmDBHelper.getInstance(myContext);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		setContentView(R.layout.alarm_preferences);
		// On API 23 and later this call may start a permission request, which returns false at
		// once. The user's answer arrives later in onRequestPermissionsResult.
		storagePermissionGranted = isStoragePermissionGranted();
		
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // A missing key reads as the empty string, which this screen treats as no tone selected.
        String uriString = preferences.getString("ringtone", "");
        
        txtToneSelection = findViewById(R.id.alarm_label_tone_selection);
        if (uriString.equals(""))
        {
            txtToneSelection.setText(R.string.none);
        }
        else
        {
            Uri uri = Uri.parse(uriString);
            String path = Utils.getRingtonePathFromContentUri(this, uri);
            
            if (path != null)
            {
            	// The label is the last path segment. For example,
            	// ".../nightclock/ringtones/bell.ogg" has its last '/' just before "bell.ogg", so
            	// substring(index + 1) gives "bell.ogg". With no '/', index is -1 and the whole
            	// path is shown.
            	int index = path.lastIndexOf("/");
            	String name = path.substring(index + 1, path.length());

            	txtToneSelection.setText(name);
            }
            else
            {
                preferences.edit().putString("ringtone", "").commit();  // Clear the Uri info in case it is not found
                txtToneSelection.setText(getString(R.string.none));
            }
        }
        
        LinearLayout toneContainer = findViewById(R.id.alarm_ringtone_container);
        toneContainer.setOnClickListener(new OnClickListener()
        {						
			@Override
			public void onClick(View v)
			{
	            // The picker opens only when write access exists, because the chosen tone is
	            // copied to external storage in onActivityResult.
	            if (myContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
	            {
	                Toast.makeText(myContext, R.string.externalWriteRequired, Toast.LENGTH_LONG).show();
	            }
	            else
	            {
		            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		            // The picker's answer comes back through onActivityResult, matched by
		            // RINGTONE_RESULT.
		            startActivityForResult(intent, RINGTONE_RESULT);
	            }
			}
		});
        
        LinearLayout volContainer = findViewById(R.id.alarm_volume_container);
        volContainer.setOnClickListener(new OnClickListener()
        {						
			@Override
			public void onClick(View v)
			{
				showVolumePopup(v);
			}
        });
        
        Button btnOkay = findViewById(R.id.okButton);
        btnOkay.setHapticFeedbackEnabled(true);
        btnOkay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						
				// Tone and volume were already saved as they changed, so RESULT_OK only tells the
				// caller the screen was closed with the OK button.
				setResult(RESULT_OK);
                finish();
			}
		});
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        
    	// A cancelled picker, or any other request code, leaves the stored tone unchanged.
    	if (resultCode == Activity.RESULT_OK && requestCode == RINGTONE_RESULT)
    	{
            SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);

            Uri contentUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            
            // A null picked URI, for example from the picker's silent entry, clears the saved
            // tone.
            if (contentUri == null)
            {
                preferences.edit().putString("ringtone", "").commit();  // Clear the Uri info in case it is not found
                txtToneSelection.setText(getString(R.string.none));
            }
            else
            {
            	// Both values are required. The file path is the copy source, and the Ringtone
            	// object supplies the title shown in the label.
            	String filepath = Utils.getFilePath(getApplicationContext(), contentUri);
            	Ringtone ringtone = RingtoneManager.getRingtone(this, contentUri);
            	
            	if (filepath != null && ringtone != null)
            	{
            		File srcFile = new File(filepath);
            		
            		// The copy keeps the source file name. For example, a picked
            		// ".../Alarms/bell.ogg" becomes "<external storage
            		// root>/nightclock/ringtones/bell.ogg".
            		String destPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nightclock/ringtones/" + srcFile.getName();
            		File destFile = new File(destPath);
            		// The saved value is this plain file path parsed as a Uri, not the picker's
            		// content URI. onCreate and onProgressChanged later read it back from the
            		// "ringtone" key.
            		Uri contentDestUri = Uri.parse(destPath);
            		            		
            		boolean success = Utils.copyFile(srcFile, destFile);
            		
                    if (success == true)
                    {
                        preferences.edit().putString("ringtone", contentDestUri.toString()).commit();  // Save the Uri info
                        // After a pick the label shows the ringtone's title, while onCreate shows
                        // the file name taken from the stored path.
                        txtToneSelection.setText(ringtone.getTitle(this));
                    }
                    else
                    {
                        preferences.edit().putString("ringtone", "").commit();  // Clear the Uri info
                        txtToneSelection.setText(R.string.none);
                        
                        Toast.makeText(myContext, R.string.saveRingtoneFailed, Toast.LENGTH_LONG).show();
                    }
            		
            		// The Ringtone was fetched only for its title, and it is stopped on every
            		// branch where it exists.
            		ringtone.stop();
            	}
            	else
            	{
                    preferences.edit().putString("ringtone", "").commit();  // Clear the Uri info in case it is not found
                    txtToneSelection.setText(R.string.none);
                    
                    if (ringtone != null)
                    	ringtone.stop();
            	}
            }
    	}
    }	
	
	/**
	 * Builds the volume popup below the tapped row. The seek bar starts at the saved "volume"
	 * (default 100), and this activity listens for its changes. The done button ends any preview.
	 */
	public void showVolumePopup(View anchorView)
	{
        LayoutInflater layoutInflater = getLayoutInflater();
        // The anchor is passed only so layout parameters resolve; false keeps the popup view from
        // being added to the anchor.
        View popupView = layoutInflater.inflate(R.layout.volume_control, (ViewGroup)anchorView, false);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        int volume = preferences.getInt("volume", 100);

        SeekBar sk = popupView.findViewById(R.id.seek);
        // Turns off touch click sounds on the seek bar while the tone preview plays.
        sk.setSoundEffectsEnabled(false);
        sk.setProgress(volume);
        // The listener is attached after setProgress, so opening the popup does not start a
        // preview. Each later change does.
        sk.setOnSeekBarChangeListener(this);

        Button btnOkay = popupView.findViewById(R.id.doneButton);
        btnOkay.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Stops the preview and clears the shared player reference, so the next onResume
				// reads the audio state again.
				Utils.stopPlayingAlarmSound(myContext, mAudioManager, mPlayer, mInitialVolume, null);
				
				if (mPlayer != null)
	            {
	            	mPlayer = null;
	            }
				
			    popupWindow.dismiss();
			}
        });

        // Focusable so the popup receives key and touch input ahead of the activity window.
        popupWindow.setFocusable(true);

        // Filled with the anchor's screen x and y. The popup's top edge is placed at y plus the
        // anchor's height.
        int location[] = new int[2];

        // Get the clicked View's location
        anchorView.getLocationOnScreen(location);

        // Using location, the PopupWindow will be displayed right under anchorView
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, 
                                 location[0], location[1] + anchorView.getHeight());
	}

	/**
	 * Runs on every progress step, including each step of a drag. It saves the value, replaces the
	 * player, sets the music stream volume, and plays the saved tone from the start, or the
	 * bundled reveille sound if none is saved.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// mAudioManager is set in onResume, which runs before the popup can be opened.
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);	
		
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        preferences.edit().putInt("volume", progress).commit();
        
		Utils.stopPlayingAlarmSound(myContext, mAudioManager, mPlayer, mInitialVolume, null);
		
		if (mPlayer != null)
		{
			// The old player is released before a new one replaces it, so each step holds at most
			// one native player.
			mPlayer.release();
		}

		mPlayer = new MediaPlayer();
		
        // Maps 0-100 onto the stream range and truncates. For example, a maximum of 15 at progress
        // 60 gives (int)(15f * 60 / 100) = 9. Progress 0 gives 0.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(((float)maxVolume) * progress / 100), 0);
        String uriString = preferences.getString("ringtone", "");
        
        if (!uriString.equals(""))
        {
            Uri uri = Uri.parse(uriString);

            try
            {
            	// If setting the saved URI throws, the inner catch tries the system default alarm.
            	// A failure in either setDataSource or in prepare moves on to the doorbell
            	// fallback below.
            	mPlayer.reset();
            	
	            try
	            {
	            	mPlayer.setDataSource(this, uri);
	            }			
	            catch(Exception e)
	            {
	            	// Uri wasn't resolved.  Try the default
	            	mPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
	            }			
	            
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setLooping(false);
				mPlayer.prepare();
				mPlayer.setOnPreparedListener(new OnPreparedListener()
				{				
					@Override
					public void onPrepared(MediaPlayer mediaplayer)
					{
						mPlayer.start();
					}
				});
            }
            catch(Exception e)  // Catch any exception and fall back to the bundled sound, e.g. if the file no longer exists
            {
            	Uri defaultUri = Uri.parse("android.resource://org.zaltara.nightclock/raw/doorbell");
            	
	            // Same sequence with the bundled doorbell sound. If it also fails, the empty catch
	            // leaves this step without a preview.
	            try
	            {
	            	mPlayer.reset();
	            	
		            try
		            {
		            	mPlayer.setDataSource(this, defaultUri);
		            }			
		            catch(Exception e2)
		            {
		            	// Uri wasn't resolved.  Try the default
		            	mPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		            }	
		            
		            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		            mPlayer.setLooping(false);
		        	mPlayer.prepare();
					mPlayer.setOnPreparedListener(new OnPreparedListener()
					{				
						@Override
						public void onPrepared(MediaPlayer mediaplayer)
						{
							mPlayer.start();
						}
					});
	            }
				catch(Exception f)
				{				
				}
            }
        }
        else
        {
            // With no saved tone the bundled reveille sound is used. This branch starts playback
            // directly after the synchronous prepare.
            Uri defaultUri = Uri.parse("android.resource://org.zaltara.nightclock/raw/reveille");
            
            try
            {
            	mPlayer.setDataSource(this, defaultUri);
            }			
            catch(Exception e2)
            {
            	// Uri wasn't resolved.  Try the default
            	try
				{
					mPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
				}
				catch (Exception e)
				{
					e.getMessage();
					// If neither source can be set, the method returns with the new player
					// unprepared. It is released on the next change or in onPause or onStop.
					return;
				}
            }
            
            try
			{
	            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	            mPlayer.setLooping(false);
				mPlayer.prepare();
	            mPlayer.start();
			}
			catch (Exception e)
			{
				e.getMessage();
			}
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
    @Override
    protected void onResume()
    {
        // The audio manager and starting volume are refreshed only when no preview player exists.
        // onPause always clears the player, so every resume after a pause reads them again.
        super.onResume();
        
        if (mPlayer == null)
        {
            mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            
            // Sets the audio mode to normal before the music stream volume is recorded.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mInitialVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }	
	
    @Override
    protected void onStop()
    {
        super.onStop();

        // Same cleanup as onPause. After onPause has run the player is usually already null, so
        // only the stop helper call does any work.
        Utils.stopPlayingAlarmSound(myContext, mAudioManager, mPlayer, mInitialVolume, null);
        
        if (mPlayer != null)
        {
        	mPlayer.release();
        	mPlayer = null;
        }
    }	
    
    @Override 
    protected void onPause()
    {
        super.onPause();
        
        // Stops the preview with the recorded starting volume, then releases and drops the player
        // so no sound continues after the screen leaves the foreground.
        Utils.stopPlayingAlarmSound(myContext, mAudioManager, mPlayer, mInitialVolume, null);
        
        if (mPlayer != null)
        {
        	mPlayer.release();
        	mPlayer = null;
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    }	
    
	public  boolean isStoragePermissionGranted() {
		// Runtime permissions exist from API 23. Below that, the permission is granted at install
		// time, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				// Asks with request code 1 and returns false at once, without waiting for the
				// user's answer.
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return false;
			}
		}
		else { //permission is automatically granted on sdk<23 upon installation
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked because a single permission is requested. The request
		// code is not checked, and the flag is only ever set to true here, never back to false.
		if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
			storagePermissionGranted = true;
		}
	}
}
