/*
 * Shows a settings screen for the default playback mode, stored in the app's default shared
 * preferences under the DEFAULT_PLAY_MODE key. onCreate loads the layout and keeps the list
 * preference, onResume shows its chosen label as the summary and starts listening for changes, and
 * onStop stops listening. The static getDefaultPlayMode reads the same key from any Context.
 */
package com.dallerio.radio70;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
  implements OnSharedPreferenceChangeListener
{

  private ListPreference           playModePreference;
  
  
  public static AudioSourceType getDefaultPlayMode(Context context)
  {
    /* 
     * Restores default playback mode.
     */
    AudioSourceType dfltPlayMode = AudioSourceType.STREAM;
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    if (settings != null)
    {
      // The stored text must be the exact name of an AudioSourceType constant; when the key is
      // absent the default STREAM name is read back, so the result is STREAM.
      dfltPlayMode = AudioSourceType.valueOf(settings.getString("DEFAULT_PLAY_MODE", 
                                                                AudioSourceType.STREAM.name()));
    }    
    return dfltPlayMode;
  }
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // This must run before the lookup below, or findPreference finds nothing.
    this.addPreferencesFromResource(R.xml.podcast_prefs);
    
    ActionBar actionBar = this.getSupportActionBar();
    if (actionBar != null)
    {
      ActionBarHelper.setDisplayOptions(actionBar, true, false);
      ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
      // --- disable the home button in the upper-left corner ---
      actionBar.setHomeButtonEnabled(false);
    }
    
    // The key must match the one getDefaultPlayMode reads; onResume uses this field without a null
    // check.
    this.playModePreference = 
      (ListPreference)this.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }

  
  @Override
  protected void onResume()
  {
    super.onResume();
    
    /*
     * Set the summary field to the string representation of the selected value.
     */
    this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
    
    // Registering here pairs with unregistering in onStop, so changes are only tracked while the
    // screen is active.
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    if (settings != null)
    {
      settings.registerOnSharedPreferenceChangeListener(this);
    }    
  }

  
  /**
   * After the user has changed a value, 
   * this method reads the new value and sets the summary accordingly. 
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, 
                                        String key)
  {
    // Keys not on this screen give null, which fails the instanceof test and is ignored.
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference)
    {
      ListPreference listPref = (ListPreference)pref;
      // getEntry gives the label the user sees, not the stored value.
      pref.setSummary(listPref.getEntry());
    }
  }

  
  @Override
  protected void onStart()
  {
    super.onStart();
  }
  

  @Override
  protected void onStop()
  {
    super.onStop();
    
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    ActivityLifecycle.onActivityStopped(this);
  }
  
}
