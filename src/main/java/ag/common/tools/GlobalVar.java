/*
 * Process-wide singleton holding the application object, its default SharedPreferences, the real
 * screen size, the chosen auth type and a shared UI scale factor. Static helpers cover text
 * masking, key checks, rating formatting, pixel scaling and number-with-unit wording. setApp() has
 * to run first: most preference accessors return their default, null or nothing while no
 * application is set, and otherwise create the preferences object on demand. setActivity() sets
 * the factor that scaleVal() reads. The alert and action methods pass a service name to the
 * current activity's callMain and are dropped when no activity exists.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.common.models.JObject;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.SentryWrapper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GlobalVar
{
	private static final String TAG = "GLOBAL_VAR";
	/**
	 * Created lazily by GlobalVars(); all callers share this one instance and its preferences.
	 */
	private static GlobalVar self;
	private a24hApplication app;
	private SharedPreferences prefs;
	protected int width;
	protected int height;
	/**
	 * Starts as phone until setAuthType is called; it lives only in memory, not in preferences.
	 */
	private AuthType authType = AuthType.phone;


	public void setAuthType(AuthType authType) {
		this.authType = authType;
	}

	public AuthType getAuthType() {
		return authType;
	}

	public enum AuthType {
		phone,
		login,
	}

	public static GlobalVar GlobalVars(){
		if( self == null )
			self = new GlobalVar();
		return self;
	}

	/**
	 * Upper-cases only the first character and leaves the rest as is, e.g. "news" becomes "News";
	 * null and strings of length 0 or 1 come back unchanged.
	 */
	public static String showValue( final String value ){
		return value == null || value.length() <= 1 ? value : value.substring(0, 1).toUpperCase() + value.substring(1);
	}

	/**
	 * Fills the template text from left to right: each mask_char takes the next character of
	 * value, and other characters are copied. Mask slots past the end of value are dropped while
	 * later literals are kept, e.g. text "(###) ###", mask '#', value "12345" gives "(123) 45". A
	 * null value gives an empty string.
	 */
	public static String maskedText(final String text, final String value, final char mask_char ){
		int len = 0;
		final StringBuilder stringBuilder = new StringBuilder();
		if( value != null ) {
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == mask_char) {
					if (value.length() > len) {
						text.charAt(i);
						stringBuilder.append(value.charAt(len++));
					} else {
						text.charAt(i);
					}
				} else {
					text.charAt(i);
					stringBuilder.append(text.charAt(i));
				}
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Works like maskedText with '0' as the mask, but stops at the first slot value cannot fill,
	 * so trailing literals are not emitted: template "00:00 h" with value "12" gives "12:", where
	 * maskedText would give "12: h".
	 */
	public static String maskedText2(final String text, final String value ){
		int len = 0;
		final StringBuilder stringBuilder = new StringBuilder();
		if( value != null ) {
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '0') {
					if (value.length() > len) {
						text.charAt(i);
						stringBuilder.append(value.charAt(len++));
					} else {
						text.charAt(i);
						break;
					}
				} else {
					text.charAt(i);
					stringBuilder.append(text.charAt(i));
				}
			}
		}
		return stringBuilder.toString();
	}

	public static boolean isBack(android.view.KeyEvent event){
		return event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK || event.getKeyCode() == android.view.KeyEvent.KEYCODE_ESCAPE;
	}

	/**
	 * Accepts both the D-pad center key and the keyboard Enter key.
	 */
	public static boolean isEnter(KeyEvent event){
		return event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
	}

	public a24hApplication app(){
		return app;
	}

	/**
	 * Binding the application also creates the preferences object; until this runs, the preference
	 * accessors fall back to their defaults. If the lookup throws one of the caught linkage
	 * errors, app is still set and prefs is created later on demand.
	 */
	public void setApp( final a24hApplication  a24hApplication ){
		try
		{
			this.app = a24hApplication;
			prefs = PreferenceManager.getDefaultSharedPreferences(app);
		} catch (NoSuchMethodError | NoSuchFieldError e) {
			e.printStackTrace();
		}
	}

	public static void stat( long user, String mess ){
		FirebaseWrapper.stat(user, mess);
	}

	public void setCategory(long category ){
		// The key is the current profile's id followed by an underscore, so each profile remembers
		// its own category; with no current profile one shared key is used. getCategory reads the
		// same key and returns 0 when nothing is stored.
		setPrefLong( Profiles.current == null ? "" : Profiles.current.id + "_",  category );
	}
	public long getCategory(){
		return getPrefLong(  Profiles.current == null ? "" : Profiles.current.id + "_", 0);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private static float defScale = 1;

	/**
	 * Records the activity for diagnostics, stores the real pixel size in width and height, then
	 * picks the shared scale factor: 1.5 when density is at least 1 and the screen is taller than
	 * 720 px, otherwise 1. Example: 1920x1080 at density 2 gives 1.5; 1280x720 gives 1, because
	 * 720 is not above 720.
	 */
	public void setActivity( final Activity activity )
	{
		String className =  activity.getClass().getName();
		SentryWrapper.recordBreadcrumb(className);

		final DisplayMetrics myMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(myMetrics);
		height = myMetrics.heightPixels;
		width = myMetrics.widthPixels;
		Log.i(TAG, "metrics.density:" + myMetrics.density + " width:" + this.width + " height:" + this.height + " source");
		if (myMetrics.density >= 1.0 && myMetrics.heightPixels > 720)
			defScale = 1.5f;
		else
		{
			defScale = myMetrics.density;
			defScale = 1;
		}
		Log.i(TAG, "metrics.density:" + myMetrics.density);

		// Builds a fixed 1920x1080, 240 dpi profile whose density is the chosen factor;
		// scaledDensity ends up at 1.5 because the later assignment overrides this one.
		myMetrics.scaledDensity = myMetrics.density = defScale;
		myMetrics.densityDpi = 240;
		myMetrics.heightPixels = 1080;
		myMetrics.widthPixels = 1920;
		myMetrics.scaledDensity = 1.5f;
		myMetrics.xdpi = 254;
		myMetrics.ydpi = 254;
		// Only when the use_scale resource flag is true are the activity's resource metrics
		// replaced, so later dimension conversions through those resources use the fixed profile
		// while width and height keep the real size.
		if( activity.getResources().getBoolean(R.bool.use_scale)){
			activity.getResources().getDisplayMetrics().setTo(myMetrics);
		}
	}

	/**
	 * Formats with one decimal place; String.format uses the default locale, which may write a
	 * comma, so it is replaced with a dot, e.g. 8.46 becomes "8.5".
	 */
	public static String rating( Double rating ){
		return String.format("%.1f", rating).replace(",", ".");
	}

	public static String rating( Float rating ){
		return String.format("%.1f", rating).replace(",", ".");
	}

	private static float scale(){
		return defScale;
	}

	/**
	 * Multiplies by the factor chosen in setActivity and rounds, e.g. 20 becomes 30 at 1.5; before
	 * any setActivity call the factor is 1.
	 */
	public static int scaleVal( final int val ){
		return Math.round( (float)val * GlobalVar.scale() );
	}

	public static int scaleValMobile( final int val ) {
		// Converts dp using the display metrics of WinTools' context rather than the shared
		// factor.
		return Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, (float)val, WinTools.getContext().getResources().getDisplayMetrics() ) );
	}

	public static int scaleVal( final float val ){
		return Math.round( val * GlobalVar.scale() );
	}

	public int getPrefInt(final String key) {
		return getPrefInt( key, 0 );
	}

	/**
	 * A ClassCastException means the key holds another type; the stored value is then overwritten
	 * with the default, which is returned. An OutOfMemoryError leads to the same reset.
	 */
	public int getPrefInt(final String key, final int value ) {
		try
		{
			if (app == null)
				return value;
			if (prefs == null)
				prefs = PreferenceManager.getDefaultSharedPreferences(app);
			if( prefs == null )
				return value;
			return this.prefs.getInt(key, value);
		} catch (ClassCastException | OutOfMemoryError e) {
			setPrefInt(key, value);
			return value;
		}
	}

	/**
	 * Reads prefs directly, with no application check or lazy creation, so setApp must already
	 * have created prefs; missing keys read as false.
	 */
	public boolean getPrefBoolean(final String key ) {
		return prefs.getBoolean(key, false);
	}

	/**
	 * Returns true while no application or preferences exist. Trace of the two reads: a stored
	 * true makes the first read true; a stored false makes the second read, whose default is true,
	 * return false, which is negated to true; with nothing stored the reads give false and true,
	 * so the result is false.
	 */
	public boolean isSetPrefBoolean(final String key ){
		try
		{
			if (app == null)
				return true;
			if (prefs == null)
				prefs = PreferenceManager.getDefaultSharedPreferences(app);
			if( prefs == null )
				return true;
			// false only when the key has no stored value
			return prefs.getBoolean(key, false) || !prefs.getBoolean(key, true);
		} catch (NoSuchMethodError | NoSuchFieldError e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean getPrefBoolean(final String key, final boolean value ) {
		if (app == null)
			return value;
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if( prefs == null )
			return value;
		return this.prefs.getBoolean(key, value);
	}

	/**
	 * Writes with apply(), which updates the in-memory preferences at once, then reads the value
	 * back through getPrefBoolean(key) so the caller gets what is stored; without an application
	 * or preferences it just returns the argument.
	 */
	public boolean setPrefBoolean(final String key, final boolean value ) {
		try
		{
			if (app == null)
				return value;
			if (prefs == null)
				prefs = PreferenceManager.getDefaultSharedPreferences(app);
			if( prefs == null )
				return value;
			this.prefs.edit().putBoolean(key, value).apply();
			return getPrefBoolean(key);
		} catch(NoSuchMethodError e)
		{
			e.printStackTrace();
			return value;
		}
	}

	/**
	 * Follows the same write-then-read-back pattern for ints, returning the stored value.
	 */
	public int setPrefInt(final String key, final int value) {
		if( app == null )
			return value;
		Log.i(TAG, "set:" + key + " value:" + value);
		if (app == null)
			return value;
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if( prefs == null )
			return value;
		this.prefs.edit().putInt(key, value).apply();
		return getPrefInt(key);
	}

	public void setPrefLong(final String key, final long value) {
		if( app == null )
			return;
		Log.i(TAG, "set:" + key + " value:" + value);
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if( prefs == null )
			return;
		this.prefs.edit().putLong(key, value).apply();
		// The read-back value is discarded; this setter returns nothing.
		getPrefLong(key, 0);
	}

	public long getPrefLong(final String key, final long value) {
		try
		{
			if (app == null)
				return value;
			if (prefs == null)
				prefs = PreferenceManager.getDefaultSharedPreferences(app);
			if( prefs == null )
				return value;
			return this.prefs.getLong(key, value);
		} catch (ClassCastException e) {
			e.printStackTrace();
			return value;
		}
	}

	/**
	 * Missing keys read as an empty string here, while a missing application gives null; the
	 * two-argument form lets the caller choose the default.
	 */
	public String getPrefStr(final String key) {
		if (app == null)
			return null;
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if( prefs == null )
			return null;
		return this.prefs.getString(key, "");
	}

	public String getPrefStr(final String key, final String value) {
		if (app == null)
			return value;
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if( prefs == null )
			return value;
		return this.prefs.getString(key, value);
	}

	public String setPrefStr(final String key, final String value) {
		if (app == null)
			return value;
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if( prefs == null )
			return value;
		this.prefs.edit().putString(key, value).apply();
		return getPrefStr(key);
	}

	/**
	 * Uses commit(), which writes synchronously, and removes every key in the default preferences,
	 * including profile categories and the install referrer flag.
	 */
	public void clear() {
		if (app == null)
			return;
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if( prefs == null )
			return;
		this.prefs.edit().clear().commit();
	}

	public VideoMods videoMode() {
		// Reads the "stream_list" string preference; when no application is set, null is passed to
		// VideoMods.fromString.
		return VideoMods.fromString(getPrefStr("stream_list"));
	}

	public void info(Message message, long ptr) {
		action("showAlertInfo", ptr, message);
	}

	public void error(Message message, long ptr ) {
		action("showAlertError", ptr, message);
	}

	public void hideError( final long ptr ) {
		action("hideAlertError", ptr, null);
	}

	/**
	 * Passes the service name, ptr and payload to the current activity's callMain; with no current
	 * activity the call is dropped. info, error and hideError are thin wrappers that fix the
	 * service name.
	 */
	public void action( final String service, long ptr, JObject data) {
		if( WinTools.getActivity() != null )
			WinTools.getActivity().callMain(service, ptr, data);
	}

	public void action( final String service, long ptr) {
		if( WinTools.getActivity() != null )
			WinTools.getActivity().callMain(service, ptr, null);
	}

	public void runAction( final String service, long ptr) {
		runAction(service, ptr, null);
	}

	public void runAction( final String service, final long ptr, final JObject data) {
		if( WinTools.getActivity() != null )
			WinTools.getActivity().callMain(service, ptr, data);
	}

	/**
	 * Maps each unit name to its three word forms; built once from string-array resources on the
	 * first decline() call.
	 */
	private static Map<String, String[]> map = null;

	private static Map<String,String[]> initializeMap(){
		Map<String, String[]> map = new HashMap<>();
		Resources resources = a24hApplication.getSelf().getResources();
		if( resources != null ) {
			map.put("series", resources.getStringArray(R.array.series));
			map.put("hour", resources.getStringArray(R.array.hour));
			map.put("days", resources.getStringArray(R.array.days));
			map.put("months", resources.getStringArray(R.array.months));
			map.put("seasons", resources.getStringArray(R.array.seasons));
			map.put("years", resources.getStringArray(R.array.years));
			map.put("seria", resources.getStringArray(R.array.seria));
			map.put("channel", resources.getStringArray(R.array.channels));
			map.put("sec", resources.getStringArray(R.array.sec));
			map.put("sec2", resources.getStringArray(R.array.sec2));
			map.put("min", resources.getStringArray(R.array.min));
			map.put("min2", resources.getStringArray(R.array.min2));
			map.put("min4", resources.getStringArray(R.array.min4));
			map.put("tvchannels", resources.getStringArray(R.array.tvchannels));
			map.put("rub", resources.getStringArray(R.array.rub));
		}
		// When resources are unavailable the cached map stays empty and unmodifiable, so it is not
		// rebuilt and every later decline() returns the bare number.
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Picks one of three forms by the last two digits: 1 takes the first form, 2 to 4 the second
	 * and everything else the third, and above 20 only the last digit counts. Examples: 21 gives
	 * the first form, 3 the second, and 112 reduces to 12 and takes the third, as 11 does. An
	 * unknown units key returns the number with no word.
	 */
	public static String decline( long number, final String units){
		if( map == null )
			map = initializeMap();
		String result = number + " ";
		String [] unitArray = map.get(units);
		if( unitArray == null )
			return String.valueOf(number);
		while( number  >= 100 )
			number %= 100;

		int f = (int) ( number > 20 ? number % 10 : number );
		switch(f)
		{
			case 1:
				result += unitArray[0];
				break;
			case 2:
			case 3:
			case 4:
				result += unitArray[1];
				break;
			default:
				result += unitArray[2];
				break;
		}
		return result;
	}
}
