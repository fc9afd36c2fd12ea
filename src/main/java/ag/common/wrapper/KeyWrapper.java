/*
 * Classifies key codes and picks on-screen keyboard character sets from string-array resources,
 * read through the shared context. The string lookup and the numeric lookup map the same three
 * choices: numbers, English, or the locale set as the fallback.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.common.tools.WinTools;

import android.view.KeyEvent;

public class KeyWrapper extends Wrapper {
    private final static String TAG = KeyWrapper.class.getName();

    /**
     * Volume down, volume up and mute count as system keys, and so does key code 0.
     */
    private static final int [] aSys = new int[]{0, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_MUTE};

    /**
     * Scans the array in order; each int entry widens to long for the comparison.
     */
    public static boolean isSysKey(long keyCode) {
        for(int a : aSys)
            if(a == keyCode)
                return true;
        return false;
    }

    public static String[] getKeyboardCharsets() {
        return WinTools.getContext().getResources().getStringArray(R.array.chars_type);
    }
    /**
     * Any value other than "123" or "ABC", including an unknown name, yields the locale array; a
     * null argument throws in the string switch.
     */
    public static String[] getKeyboardChar(String char_type) {
        String result[] = WinTools.getContext().getResources().getStringArray(R.array.chars_locale);
        switch (char_type){
            case "123":
                result = WinTools.getContext().getResources().getStringArray(R.array.chars_numbers);
                break;
            case "ABC":
                result = WinTools.getContext().getResources().getStringArray(R.array.chars_english);
                break;
        }
        return result;
    }
    public static String[] getKeyboardChar(long char_type) {
        String result[] = WinTools.getContext().getResources().getStringArray(R.array.chars_locale);
        // The cast keeps only the low 32 bits, so 4294967297 selects case 1, the numbers array.
        switch ((int)char_type){
            case 1:
                result = WinTools.getContext().getResources().getStringArray(R.array.chars_numbers);
                break;
            case 2:
                result = WinTools.getContext().getResources().getStringArray(R.array.chars_english);
                break;
        }
        return result;
    }
}
