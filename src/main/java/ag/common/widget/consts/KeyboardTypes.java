package ag.common.widget.consts;

import ag.a24h.widgets.KeyboardFragment.KeyType;
import ag.a24h.widgets.KeyboardFragment.KeyView;

import android.view.KeyEvent;

/**
 * Layouts of the on-screen keyboard. A key's code is the Android key code where one exists
 * (Latin letters, digits, space, signs, DEL, SHIFT), else the letter's code point; the
 * codes -21..-24 switch layouts (Russian, Latin, Latin with Bulgarian, Bulgarian). A wide key
 * (102 units) is followed by an EMPTY key whose cell it covers.
 */
public class KeyboardTypes {

    public static class KeyboardChars {
        public final KeyView[] list;
        /**
         * Width of the keyboard in scaled units.
         */
        public final int width;
        /**
         * Position of the key that takes focus when the layout is shown.
         */
        public final int statSelect;
        private final int cols;

        KeyboardChars(int cols, int width, KeyView[] list) {
            this.cols = cols;
            this.width = width;
            this.list = list;
            this.statSelect = 0;
        }

        public int cols() {
            return cols;
        }

        /**
         * The keys, with upper-case letters when shift is true.
         */
        public KeyView[] list(boolean shift) {
            if (!shift) return list;
            KeyView[] keys = list.clone();
            for (int i = 0; i < keys.length; i++)
                if (keys[i].type == KeyType.CHAR)
                    keys[i] = new KeyView(keys[i].title.toUpperCase(), keys[i].code, KeyType.CHAR);
            return keys;
        }
    }

    private static final String DIGITS = "1234567890";

    private static final String SIGNS = ",.-@/';=+#*";
    private static final int[] SIGN_CODES = {KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_MINUS,
            KeyEvent.KEYCODE_AT, KeyEvent.KEYCODE_SLASH, KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.KEYCODE_SEMICOLON,
            KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_STAR};

    /**
     * Key code of a character; the Cyrillic letters, which have none, use their code point,
     * which is above every key code.
     */
    private static int code(char c) {
        if (c >= 'a' && c <= 'z') return KeyEvent.KEYCODE_A + c - 'a';
        if (c >= '0' && c <= '9') return KeyEvent.KEYCODE_0 + c - '0';
        return SIGNS.indexOf(c) >= 0 ? SIGN_CODES[SIGNS.indexOf(c)] : c;
    }

    /**
     * One key per character, then the extra keys; width counts 50 units a cell.
     */
    private static KeyboardChars keys(int cols, KeyType type, String chars, KeyView... extra) {
        KeyView[] list = new KeyView[chars.length() + extra.length];
        for (int i = 0; i < chars.length(); i++)
            list[i] = new KeyView(String.valueOf(chars.charAt(i)), code(chars.charAt(i)), type);
        System.arraycopy(extra, 0, list, chars.length(), extra.length);
        return new KeyboardChars(cols, cols * 50, list);
    }

    private static KeyView del(KeyType type) {
        return new KeyView("", KeyEvent.KEYCODE_DEL, android.R.drawable.ic_input_delete, type);
    }

    private static KeyView empty() {
        return new KeyView("", 0, KeyType.EMPTY);
    }

    /**
     * Bottom row of the full layouts (11 cells): shift, layout switch, space, ". , @", delete.
     */
    private static KeyView[] bottom(String other, int switchCode) {
        return new KeyView[]{
                new KeyView("\u21e7", KeyEvent.KEYCODE_SHIFT_LEFT, KeyType.CHAR_WORD), empty(),
                new KeyView(other, switchCode, KeyType.CHAR_WORD), empty(),
                new KeyView(" ", KeyEvent.KEYCODE_SPACE, KeyType.CHAR_WORD), empty(),
                new KeyView(".", KeyEvent.KEYCODE_PERIOD, KeyType.CHAR), new KeyView(",", KeyEvent.KEYCODE_COMMA, KeyType.CHAR),
                new KeyView("@", KeyEvent.KEYCODE_AT, KeyType.CHAR), del(KeyType.IMAGE), empty()};
    }

    private static KeyboardChars full(String letters, String other, int switchCode) {
        KeyboardChars chars = keys(11, KeyType.CHAR, letters + DIGITS + "-");
        KeyView[] list = new KeyView[chars.list.length + 11];
        System.arraycopy(chars.list, 0, list, 0, chars.list.length);
        System.arraycopy(bottom(other, switchCode), 0, list, chars.list.length, 11);
        return new KeyboardChars(11, chars.width, list);
    }

    public static final KeyboardChars Eng = keys(9, KeyType.CHAR, "abcdefghijklmnopqrstuvwxyz-123456789" + "0.,@/",
            new KeyView(" ", KeyEvent.KEYCODE_SPACE, KeyType.CHAR_WORD), empty(), del(KeyType.IMAGE), empty());
    public static final KeyboardChars EngFull = full("abcdefghijklmnopqrstuvwxyz+=/;'*#", "\u0410\u0411\u0412", -21);
    public static final KeyboardChars EngBGFull = full("abcdefghijklmnopqrstuvwxyz+=/;'*#", "\u0410\u0411\u0412", -24);
    public static final KeyboardChars RusFull = full("\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f", "ABC", -22);
    public static final KeyboardChars BGFull = full("\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044c\u044e\u044f'/;", "ABC", -23);
    /**
     * Channel-number pad: 3 columns, 1-9, then 0 and a wide delete.
     */
    public static final KeyboardChars Num = keys(3, KeyType.NUM, DIGITS, del(KeyType.NUM_WORD), empty());
    /**
     * Amount row: digits and delete in one line.
     */
    public static final KeyboardChars Num2 = new KeyboardChars(11, 10 * 50 + 102, keys(11, KeyType.NUM, DIGITS, del(KeyType.NUM_WORD)).list);
    /**
     * Amount row with a decimal separator (code COMMA, typed as ".").
     */
    public static final KeyboardChars Num3 = new KeyboardChars(12, 11 * 50 + 102, keys(12, KeyType.NUM, DIGITS,
            new KeyView(".", KeyEvent.KEYCODE_COMMA, KeyType.NUM), del(KeyType.NUM_WORD)).list);
}
