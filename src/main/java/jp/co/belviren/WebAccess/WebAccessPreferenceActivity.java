/*
 * Runs a settings screen with three list choices: background, image quality and slideshow
 * interval. The lists are stored in a shared-preferences store named "preference_temp.xml". On
 * creation each list gets a default index if it has no value, the indices are snapshotted by
 * backUp, and then loadPreferenceFile overrides them from WebAccessPreferenceAccessor's preference
 * file. User edits pass through OnListPreferenceChangeListener, which stores the value and
 * refreshes the summaries. The Back key, the Home key and the "ok" button each call finishConfirm,
 * which maps the chosen indices to resource strings, writes them to the preference file and closes
 * the screen. The static getters read the default shared preferences instead, parsing their stored
 * strings into numbers.
 */
package jp.co.belviren.WebAccess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import jp.co.belviren.WebAccess.nas.ButtonPreference;
import jp.co.belviren.WebAccessBiz.R;

public class WebAccessPreferenceActivity extends PreferenceActivity{
    
    private static String TAG = "WebAccessPreferenceActivity";
    boolean mOpenDialogShow;
    /**
     * Starts false once onCreate finishes; only a user edit through OnListPreferenceChangeListener
     * sets it to true.
     */
    boolean mChanged;
    ListPreference mBackgroundPreference;
    ListPreference mImageQualityPreference;
    ListPreference mSlideshowIntervalPreference;
    /**
     * These three hold positions in each list's entry values, not the values themselves; backUp
     * and loadPreferenceFile fill them and restore applies them back.
     */
    int mSlideshowInterval;
    int mBackground;
    int mImageQuality;
    
    /**
     * Back and Home both save and close through finishConfirm instead of the default handling;
     * returning true marks the key as consumed, while every other key goes to the superclass.
     */
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        boolean ret = true;
        switch ( keyCode ) {
           case KeyEvent.KEYCODE_BACK:
           case KeyEvent.KEYCODE_HOME:
              finishConfirm();
              break;
           default:
              ret = super.onKeyDown( keyCode, event );
              break;
        }
        return ret;
    }
    
    /**
     * Each list's current value is turned into its index, and that index selects the string to
     * save from a parallel resource array. This requires every current value to be one of the
     * list's entry values, because findIndexOfValue returns -1 otherwise and the array lookup
     * throws.
     */
    private void finishConfirm(){
        WebAccessPreferenceAccessor.WebAccessPreference pref = new WebAccessPreferenceAccessor.WebAccessPreference();
        pref.mBackground = getResources().getStringArray(R.array.background)[mBackgroundPreference.findIndexOfValue(mBackgroundPreference.getValue())];
        pref.mImageQuality = getResources().getStringArray(R.array.image_quality_list)[mImageQualityPreference.findIndexOfValue(mImageQualityPreference.getValue())];
        pref.mSlideshowInterval = getResources().getStringArray(R.array.slide_interval_list)[mSlideshowIntervalPreference.findIndexOfValue(mSlideshowIntervalPreference.getValue())];
        pref.mOpenDialogShow = false;
        // The file is written before finish(), so the chosen values are on disk by the time the
        // screen closes.
        File f = new File( WebAccessPreferenceAccessor.getPrefFilePathWeb(this));
        WebAccessPreferenceAccessor.outputPrefFile( this, f.getPath(), pref );
        finish();
    }
    
    /**
     * A field read as an empty string leaves that list at whatever onCreate seeded or the temp
     * store held. A non-empty field must match one of the list's entry values, since a -1 index
     * passed to setValueIndex throws. Each field must also be non-null, because equals is called
     * on it.
     */
    private void loadPreferenceFile(){
        File f = new File( WebAccessPreferenceAccessor.getPrefFilePathWeb(this));
        WebAccessPreferenceAccessor.WebAccessPreference pref = WebAccessPreferenceAccessor.loadPrefFileWeb( this, f);
        if(!pref.mBackground.equals("")){
            mBackground = mBackgroundPreference.findIndexOfValue(pref.mBackground);
            mBackgroundPreference.setValueIndex(mBackground);
        }
        if(!pref.mImageQuality.equals("")){
            mImageQuality = mImageQualityPreference.findIndexOfValue(pref.mImageQuality);
            mImageQualityPreference.setValueIndex(mImageQuality);
        }
        if(!pref.mSlideshowInterval.equals("")){
            mSlideshowInterval = mSlideshowIntervalPreference.findIndexOfValue(pref.mSlideshowInterval);
            mSlideshowIntervalPreference.setValueIndex(mSlideshowInterval);
        }
        Log.d("WebA","[loadPreferenceFile] pref.mOpenDialogShow = " + pref.mOpenDialogShow);
    }
    
    /**
     * Records the current index of each list so that restore can put the same selections back
     * later.
     */
    private void backUp(){
        mBackground = mBackgroundPreference.findIndexOfValue(mBackgroundPreference.getValue());
        mImageQuality = mImageQualityPreference.findIndexOfValue(mImageQualityPreference.getValue());
        mSlideshowInterval = mSlideshowIntervalPreference.findIndexOfValue(mSlideshowIntervalPreference.getValue());
    }
    
    private void restore(){
        mBackgroundPreference.setValueIndex(mBackground);
        mImageQualityPreference.setValueIndex(mImageQuality);
        mSlideshowIntervalPreference.setValueIndex(mSlideshowInterval);
    }
    
    /**
     * Stores the new value itself and then returns false, so the framework does not apply the
     * change a second time; setValue must come before setSummarys because the summaries are read
     * back from getValue.
     */
    private class OnListPreferenceChangeListener implements ListPreference.OnPreferenceChangeListener {
       
       public boolean onPreferenceChange(Preference pref, Object newValue) {
          ListPreference list_pref = ( ListPreference )pref;
          list_pref.setValue( newValue.toString() );
          setSummarys();
          mChanged = true;
          return false;
       }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.d(TAG,"onCreate");
        // The theme is applied before super.onCreate so that the preference views are built with
        // it.
        setTheme(R.style.Theme_Black_NoTitleBar);
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the lists load from and save to this
        // named store, which is separate from the default shared preferences the static getters
        // read.
        WebAccessPreferenceActivity.this.getPreferenceManager().setSharedPreferencesName( "preference_temp.xml" );
        addPreferencesFromResource(R.xml.pref);
        
        mBackgroundPreference = ( ListPreference )findPreference("Background");
        mBackgroundPreference.setOnPreferenceChangeListener( new OnListPreferenceChangeListener() );
        // Seeds index 0 only when the store holds no value yet; the other two lists use indices 2
        // and 3 the same way.
        if( mBackgroundPreference.getValue() == null )mBackgroundPreference.setValueIndex(0);

        mImageQualityPreference = ( ListPreference )findPreference("ImageQuality");
        mImageQualityPreference.setOnPreferenceChangeListener( new OnListPreferenceChangeListener() );
        if( mImageQualityPreference.getValue() == null )mImageQualityPreference.setValueIndex(2);
        
        mSlideshowIntervalPreference = ( ListPreference )findPreference("SlideshowInterval");
        mSlideshowIntervalPreference.setOnPreferenceChangeListener( new OnListPreferenceChangeListener() );
        if( mSlideshowIntervalPreference.getValue() == null )mSlideshowIntervalPreference.setValueIndex(3);
        
        // The order matters: backUp first records the seeded or stored indices, then
        // loadPreferenceFile overrides both the lists and these indices for each non-empty field
        // in the file.
        backUp();
        loadPreferenceFile();

        Preference p = findPreference("copyright");
        p.setOnPreferenceClickListener(
        new OnPreferenceClickListener() {
            public boolean onPreferenceClick( Preference pref) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebAccessPreferenceActivity.this);
                alertDialogBuilder.setPositiveButton(WebAccessPreferenceActivity.this.getString(R.string.ok),null);
                alertDialogBuilder.setCancelable(false);
                AlertDialog simpleErrorDialog = alertDialogBuilder.create();
                simpleErrorDialog.setTitle(WebAccessPreferenceActivity.this.getString(R.string.setting_copyright));        
                simpleErrorDialog.setMessage(WebAccessPreferenceActivity.this.getString(R.string.copyright));
                simpleErrorDialog.show();
                return false;
            }
        });
        
        p = findPreference("help");
        p.setOnPreferenceClickListener(
        new OnPreferenceClickListener() {
            public boolean onPreferenceClick( Preference pref) {
                // Opens the help URL string with ACTION_VIEW, so whatever app handles that URI
                // shows it; the privacy entry below works the same way with its own URL.
                String strUrl =  getString(R.string.help_url);
                Uri uri = Uri.parse(strUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return false;
            }
        });
        
        p = findPreference("privacy");
        p.setOnPreferenceClickListener(
        new OnPreferenceClickListener() {
            public boolean onPreferenceClick( Preference pref) {
                String strUrl =  getString(R.string.privacy_url);
                Uri uri = Uri.parse(strUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return false;
            }
        });
        
        p = findPreference("version");
        p.setOnPreferenceClickListener(
        new OnPreferenceClickListener() {
            public boolean onPreferenceClick( Preference pref) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebAccessPreferenceActivity.this);
                alertDialogBuilder.setPositiveButton(WebAccessPreferenceActivity.this.getString(R.string.ok),null);
                alertDialogBuilder.setCancelable(false);
                AlertDialog simpleErrorDialog = alertDialogBuilder.create();
                simpleErrorDialog.setTitle(WebAccessPreferenceActivity.this.getString(R.string.setting_version));        
                // Shows both version strings on separate lines of a single message.
                simpleErrorDialog.setMessage("WebAccess A : " + WebAccessPreferenceActivity.this.getString(R.string.app_version) + "\nWebAccess for Business : " + WebAccessPreferenceActivity.this.getString(R.string.biz_version));
                simpleErrorDialog.show();
                return false;
            }
        });
        
        ButtonPreference btnPref = (ButtonPreference)findPreference("ok");
        btnPref.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
            finishConfirm();
        }});
        // Summaries are set only after all values are settled, and mChanged is cleared so that
        // setup itself does not count as a change.
        setSummarys();
        mChanged = false;
    }
    
    /**
     * Each summary comes from a display-text array at the same index as the selected value. For
     * example, a Background value at entry index 1 gets background_list[1] as its summary. A value
     * missing from the entries gives index -1 and throws.
     */
    public void setSummarys() {
        mBackgroundPreference.setSummary(getResources().getStringArray(R.array.background_list)[mBackgroundPreference.findIndexOfValue(mBackgroundPreference.getValue())]);
        mImageQualityPreference.setSummary(getResources().getStringArray(R.array.image_quality_list_string)[mImageQualityPreference.findIndexOfValue(mImageQualityPreference.getValue())]);
        mSlideshowIntervalPreference.setSummary(getResources().getStringArray(R.array.slide_interval_list_string)[mSlideshowIntervalPreference.findIndexOfValue(mSlideshowIntervalPreference.getValue())]);
    }
    
    /**
     * Reads the default shared preferences rather than preference_temp.xml; when the key is absent
     * "10" is parsed, and a non-numeric stored string makes parseInt throw NumberFormatException.
     */
    public static int getSlideshowInterval(Context con){
        return Integer.parseInt( PreferenceManager.getDefaultSharedPreferences(con).getString("SlideshowInterval", "10") );
    }
    
    /**
     * Falls back to "0" when the key is absent and parses the stored string with the same
     * NumberFormatException behaviour.
     */
    public static int getBackground(Context con){
        return Integer.parseInt( PreferenceManager.getDefaultSharedPreferences(con).getString("Background", "0") );
    }
    
    public static Pair<Integer, Integer> getImageQuality(Context con){
        // Splits a "WIDTHxHEIGHT" string, so the default "800x600" gives (800, 600); a stored
        // value without an "x" leaves quality[1] out of range and throws.
        String[] quality = PreferenceManager.getDefaultSharedPreferences(con).getString("ImageQuality", "800x600").split("x");
        return new Pair<Integer, Integer>(Integer.parseInt(quality[0]), Integer.parseInt(quality[1]));
    }
}
