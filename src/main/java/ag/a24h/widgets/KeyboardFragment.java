/*
 * Shows an on-screen keyboard as a RecyclerView grid and turns key presses into action events.
 * onCreateView picks the layout from the hosting activity's intent, stores it in the static
 * KeyView.KeyBoard and builds a KeyboardAdapter that reads its keys from that layout. Clicks,
 * matching hardware key codes and the pressCode and keyPressMain events each end up raising a
 * keyPress action that carries an adapter position. onEvent's keyPress case then switches the
 * layout, toggles shift, or emits inputKey with the key and the shift flag. The shift field is
 * shared between that handling and binding, which upper-cases labels while it is true.
 */
package ag.a24h.widgets;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.widget.consts.KeyboardTypes;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.SerializedName;

public class KeyboardFragment extends Base24hFragment {


    /**
     * Used by onBindViewHolder to decide a key's width, whether it shows its title or an image,
     * and whether it can take focus and clicks; WORD has no branch there and keeps the base square
     * size.
     */
    public enum KeyType {
        NONE,
        CHAR,
        WORD,
        IMAGE,
        EMPTY,
        NUM,
        NUM_WORD,
        CHAR_WORD,
    }

    /**
     * One key of a layout: the label shown, the code matched against hardware key codes and
     * against onEvent's layout-switch and shift codes, its KeyType, and an image resource that
     * IMAGE and NUM_WORD keys display.
     */
    public static class KeyView extends JObject {
        @SerializedName("title")
        public String title;
        @SerializedName("code")
        public final int code;
        @SerializedName("type")
        public final KeyType type;
        @SerializedName("image")
        int drawable = 0;

        /**
         * With no type given, a key built with a drawable is always IMAGE.
         */
        public KeyView(String title, int code, int drawable) {
            this.title = title;
            this.code = code;
            this.type = KeyType.IMAGE;
            this.drawable = drawable;
        }

        public KeyView(String title, int code, int drawable, KeyType type) {
            this.title = title;
            this.code = code;
            this.type = type;
            this.drawable = drawable;
        }
        /**
         * The drawable stays 0 here, so this form suits types that show the title rather than an
         * image.
         */
        public KeyView(String title, int code, KeyType type) {
            this.title = title;
            this.code = code;
            this.type = type;
        }

        /**
         * Label text; onBindViewHolder upper-cases it while shift is on.
         */
        public String showValue() {
            return this.title;
        }

        /**
         * Current layout, static so it is shared by every KeyboardFragment and read by each new
         * KeyboardAdapter; onCreateView and the layout-switch codes in onEvent overwrite it.
         */
        static KeyboardTypes.KeyboardChars KeyBoard = KeyboardTypes.Eng;

        /**
         * The id comes from the key code, so two keys with the same code share an id; the adapter
         * uses positions as its ids instead.
         */
        @Override
        public long getId() {
            return code;
        }
    }

    private KeyboardAdapter mKeyboardAdapter;
    /**
     * Constant false: passed to the layout's list(...) when the adapter is built, and checked by
     * the shift_down and shift_up cases before they touch shift.
     */
    private static final boolean bShift = false;
    /**
     * True means labels are bound upper-cased and inputKey and longInputKey carry 1; it starts
     * from the intent extra, is toggled by the shift keys and is forced by shift_down and
     * shift_up.
     */
    private boolean shift = true;

    private RecyclerView grid;

    public KeyboardFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates and runs init() before the activity check, so without an activity the view is
     * returned with no layout manager or adapter and grid stays null. For example, useNum 2 gives
     * Num2 in one horizontal row sized to its width, 1 gives Num in a grid with its column count
     * but keeps the XML width, and 0 or any unlisted value gives Eng.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_keyboard, container, false);
        init();

        if(this.getActivity() == null) return mMainView;

        shift = this.getActivity().getIntent().getBooleanExtra("shift", true);
        grid = mMainView.findViewById(R.id.gridKeyboard);
        switch (this.getActivity().getIntent().getIntExtra("useNum", 0)) {
            case 1:
                KeyView.KeyBoard = KeyboardTypes.Num;
                grid.setLayoutManager(new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
                break;
            case 2:
                KeyView.KeyBoard = KeyboardTypes.Num2;
                grid.setLayoutManager(new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.KeyBoard.width);
                break;
            case 3:
                KeyView.KeyBoard = KeyboardTypes.EngFull;
                grid.setLayoutManager(new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
                grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.KeyBoard.width);
                break;
            case 4:
                KeyView.KeyBoard = KeyboardTypes.RusFull;
                grid.setLayoutManager(new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
                grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.KeyBoard.width);
                break;
            case 5:
                KeyView.KeyBoard = KeyboardTypes.BGFull;
                grid.setLayoutManager(new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
                grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.KeyBoard.width);
                break;
            case 6:
                KeyView.KeyBoard = KeyboardTypes.Num3;
                grid.setLayoutManager(new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.KeyBoard.width);
                break;
            default:
                KeyView.KeyBoard = KeyboardTypes.Eng;
                grid.setLayoutManager(new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
                grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.KeyBoard.width);
                break;
        }
        // The adapter is created only after KeyBoard is set because its constructor reads the
        // current layout.
        grid.setAdapter(mKeyboardAdapter = new KeyboardAdapter());

        return mMainView;
    }

    /**
     * Polls every 5 ms through a handler on the calling thread's looper until the holder at
     * statSelect has focus, takes it, or proves unfocusable; a position not yet laid out gives a
     * null holder and another try. Polling ends once the fragment no longer has a view.
     */
    private void restoreFocus(int statSelect) {
        new Handler().postDelayed(() -> {
            if (getView() == null) return;
            KeyboardAdapter.KeyViewHolder holder = (KeyboardAdapter.KeyViewHolder) grid.findViewHolderForAdapterPosition(statSelect);
            if (holder != null) {
                if (holder.mView.isFocused())
                    return;
                // requestFocus can fail while the view is still being laid out, so a failure on a
                // focusable key leads to a retry rather than giving up.
                if (holder.mView.requestFocus() || !holder.mView.isFocusable())
                    return;
            }
            restoreFocus(statSelect);
        }, 5);
    }


    /**
     * Only key-down events are checked; a code that matches a key is consumed, while key-up events
     * and unmatched codes go to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bresult = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            bresult = pressNumber(event.getKeyCode());
        }
        return bresult || super.dispatchKeyEvent(event);
    }

    /**
     * Scans the current layout for the first key whose code equals the hardware key code; for
     * example, a key with code KEYCODE_1 at index 3 raises keyPress with 3 and then keyPressCode
     * with that code. Returns false when there is no adapter or no match, so the event is passed
     * on.
     */
    private boolean pressNumber(int keyCode) {
        if (mKeyboardAdapter != null) {
            long i = 0;
            for (KeyView key : mKeyboardAdapter.get()) {
                if(key.code ==  keyCode){
                    action("keyPress", i);
                    action("keyPressCode",key.code);
                    return true;
                }
                i++;
            }

        }
        return false;
    }

    /**
     * Handles keyboard events by name; id is an adapter position for keyPress and longKeyPress,
     * and a key code for pressCode and keyPressMain.
     */
    @Override
    public void onEvent(String type, long id, Intent params) {
        super.onEvent(type, id, params);
        switch (type) {
            case "keyPress": {
                // The position is narrowed to int, and get returns null for any value outside the
                // current layout, which ends the handling.
                KeyView key = mKeyboardAdapter.get((int) id);
                if (key == null) return;

                switch (key.code) {
                    // Negative codes are layout-switch keys: each loads a different full layout,
                    // rebuilds the grid's column count and width for it, and moves focus to that
                    // layout's statSelect position because every view is rebound.
                    case -22:
                        KeyView.KeyBoard = KeyboardTypes.EngFull;
                        // Unlike the adapter constructor, switching takes the layout's list field
                        // rather than calling list(bShift).
                        mKeyboardAdapter.setData(KeyView.KeyBoard.list);
                        grid.setLayoutManager(new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
                        grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.KeyBoard.width);
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus(KeyView.KeyBoard.statSelect);
                        break;
                    case -21:
                        KeyView.KeyBoard = KeyboardTypes.RusFull;
                        mKeyboardAdapter.setData(KeyView.KeyBoard.list);
                        grid.setLayoutManager(new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
                        grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.KeyBoard.width);
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus(KeyView.KeyBoard.statSelect);
                        break;
                    case -23:
                        KeyView.KeyBoard = KeyboardTypes.EngBGFull;
                        grid.setLayoutManager(new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
                        mKeyboardAdapter.setData(KeyView.KeyBoard.list);
                        grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.KeyBoard.width);
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus(KeyView.KeyBoard.statSelect);
                        break;
                    case -24:

                        KeyView.KeyBoard = KeyboardTypes.BGFull;
                        mKeyboardAdapter.setData(KeyView.KeyBoard.list);
                        grid.setLayoutManager(new GridLayoutManager(this.getActivity(), KeyView.KeyBoard.cols()));
                        grid.getLayoutParams().width = GlobalVar.scaleVal(KeyView.KeyBoard.width);
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus(KeyView.KeyBoard.statSelect);
                        break;
                    // Both shift codes fall through to one toggle; the rebind applies the new case
                    // to every label, and focus is put back on the shift key itself.
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:

                    case KeyEvent.KEYCODE_SHIFT_LEFT:

                        shift = !shift;
                        mKeyboardAdapter.notifyDataSetChanged();
                        restoreFocus((int)id);
                        break;
                    default:
                        {
                            // The character is emitted 1 ms later by a posted task, which reads
                            // shift when it runs: 1 for upper case, 0 for lower.
                            new Handler().postDelayed(() -> {
                                action("inputKey", shift? 1: 0, key);
                            }, 1);
                        } break;
                }
            }
            break;
            // Long presses emit immediately and, unlike keyPress, never switch layouts or toggle
            // shift.
            case "longKeyPress": {
                KeyView key = mKeyboardAdapter.get((int) id);
                if (key == null) return;
                action("longInputKey", shift? 1: 0, key);
            }
            break;
            // Maps a key code to the index of the first key with that code and re-raises it as
            // keyPress; an unknown code does nothing.
            case "pressCode": {
                KeyView key;
                long i = 0;
                for (KeyView view : mKeyboardAdapter.get()) {
                    key = view;
                    if(key.code ==  id){
                        action("keyPress", i);
                        break;
                    }
                    i++;
                }
            }
            break;

            // Same lookup as pressCode, under another event name.
            case "keyPressMain": {
                KeyView key;
                long i = 0;
                for (KeyView view : mKeyboardAdapter.get()) {
                    key = view;
                    if (key.code == id) {
                        action("keyPress", i);
                        break;
                    }
                    i++;
                }
            }
            break;
            // Puts focus on the first key, retrying until that key is laid out.
            case "useNumEnable": {
                restoreFocus(0);
            }
            break;
            // shift_down forces lower case and shift_up forces upper case; each rebinds only when
            // the state actually changes.
            case "shift_down":
                if (bShift) return;
                if (shift) {
                    shift = false;
                    mKeyboardAdapter.notifyDataSetChanged();
                }
                break;
            case "shift_up":
                if (bShift) return;
                if (!shift) {
                    shift = true;
                    mKeyboardAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Binds the current layout's keys into holder views and serves as each view's click,
     * long-click and focus listener, turning clicks and long clicks into keyPress and longKeyPress
     * actions with the adapter position.
     */
    public class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.KeyViewHolder>
            implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener
    {

        /**
         * Keys in display order; the array index is the position used throughout, and setData
         * replaces the array with a layout's array by reference.
         */
        KeyView[] mDataSet;

        KeyView[] get(){
            return this.mDataSet;
        }

        void setData( KeyView[] list){
            this.mDataSet = list;
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            // The clicked view is mapped back to its holder through the grid, so one listener
            // serves every key.
            KeyViewHolder holder = (KeyViewHolder) grid.findContainingViewHolder(v);
            if (holder != null) {
                action("keyPress", holder.getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            KeyViewHolder holder = (KeyViewHolder) grid.findContainingViewHolder(v);
            if (holder != null) {
                action("longKeyPress", holder.getAdapterPosition());
            }
            // Returning false leaves the long press unconsumed, so the framework may also deliver
            // a normal click when the key is released.
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus only changes colours: the label text and the image tint switch between the
            // focused and normal keyboard colours.
            TextView key = v.findViewById(R.id.name);
            key.setTextColor(v.getResources().getColor(hasFocus ? R.color.keyboard_text_color_focus : R.color.keyboard_text_color));
            ImageView img = v.findViewById(R.id.img);
            img.setColorFilter(v.getResources().getColor(hasFocus ? R.color.keyboard_text_color_focus : R.color.keyboard_text_color));
        }

        /**
         * Initialize the dataset of the Adapter.
         *
         */
        KeyboardAdapter() {
            // Stable ids let RecyclerView match views across notifyDataSetChanged, which every
            // layout and shift change calls.
            setHasStableIds(true);

            mDataSet = KeyView.KeyBoard.list(bShift);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so after a layout switch the view at position 5 keeps id 5 even
            // though it now shows another key.
            if (mDataSet != null && position < mDataSet.length) return position;
            else return super.getItemId(position);
        }

        /**
         * Create new views (invoked by the layout manager)
         */
        @Override
        public KeyboardAdapter.KeyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view, which defines the UI of the list item
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.holder_key, viewGroup, false);

            return new KeyViewHolder(view);
        }

        /**
         * Replace the contents of a view (invoked by the layout manager)
         */
        @Override
        public void onBindViewHolder(KeyViewHolder viewHolder, final int position) {

            // Labels follow the fragment's shift field at bind time, so a shift change shows only
            // after a rebind; while shift is true, 'a' is shown as 'A'.
            viewHolder.data = mDataSet[position];

            ImageView img = viewHolder.mView.findViewById(R.id.img);
            TextView key = viewHolder.mView.findViewById(R.id.name);
            key.setText(shift ? viewHolder.data.showValue().toUpperCase() : viewHolder.data.showValue());
            // Each bind starts from a text key with the image hidden, since a recycled view may
            // last have shown an image key.
            img.setVisibility(View.GONE);
            key.setVisibility(View.VISIBLE);

            // With use_scale, sizes go through GlobalVar.scaleVal, 50 for a normal cell and 102
            // for a wide key; otherwise fixed dp sizes converted to pixels are used.
            if (getResources().getBoolean(R.bool.use_scale)) {
                viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(50);
                viewHolder.itemView.getLayoutParams().height = GlobalVar.scaleVal(50);
                key.getLayoutParams().width = GlobalVar.scaleVal(50);

                switch (viewHolder.data.type) {
                    case NONE:
                        viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(50);
                        viewHolder.mView.setFocusable(false);
                        viewHolder.mView.setClickable(false);
                        break;
                    case EMPTY:
                        // EMPTY keys collapse to zero width and cannot be focused or clicked, so
                        // restoreFocus stops at once on them.
                        viewHolder.itemView.getLayoutParams().width = 0;
                        viewHolder.mView.setFocusable(false);
                        viewHolder.mView.setClickable(false);
                        break;
                    case CHAR:
                        viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(50);
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        break;
                    case NUM:
                        viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(50);
                        viewHolder.itemView.getLayoutParams().height = GlobalVar.scaleVal(50);
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        break;
                    case CHAR_WORD:
                        viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(102);
                        key.getLayoutParams().width = GlobalVar.scaleVal(102);
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        break;
                    case NUM_WORD:
                        viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(102);
                        key.setVisibility(View.GONE);
                        img.setImageResource(viewHolder.data.drawable);
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        img.setVisibility(View.VISIBLE);
                        break;
                    case IMAGE:
                        key.setVisibility(View.GONE);
                        img.setImageResource(viewHolder.data.drawable);
                        viewHolder.itemView.getLayoutParams().width = GlobalVar.scaleVal(102);
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        img.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                Resources r = viewHolder.itemView.getResources();

                // These are 60 and 122 dp converted to pixels and rounded; on a display with
                // density 2.0 that gives 120 and 244 px.
                int dp50 = Math.round( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()));
                int dp102 = Math.round( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 122, r.getDisplayMetrics()));

                viewHolder.itemView.getLayoutParams().width = dp50;
                viewHolder.itemView.getLayoutParams().height = dp50;
                key.getLayoutParams().width = dp50;

                switch (viewHolder.data.type) {
                    case NONE:
                        viewHolder.itemView.getLayoutParams().width = dp50;
                        viewHolder.mView.setFocusable(false);
                        viewHolder.mView.setClickable(false);
                        break;
                    case EMPTY:
                        viewHolder.itemView.getLayoutParams().width = 0;
                        viewHolder.mView.setFocusable(false);
                        viewHolder.mView.setClickable(false);
                        break;
                    case CHAR:
                        viewHolder.itemView.getLayoutParams().width = dp50;
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        break;
                    case NUM:
                        viewHolder.itemView.getLayoutParams().width = dp50;
                        viewHolder.itemView.getLayoutParams().height = dp50;
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        break;
                    case CHAR_WORD:
                        viewHolder.itemView.getLayoutParams().width = dp102;
                        key.getLayoutParams().width = dp102;
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        break;
                    case NUM_WORD:
                        viewHolder.itemView.getLayoutParams().width = dp102;
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        key.setVisibility(View.GONE);
                        img.setImageResource(viewHolder.data.drawable);
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        img.setVisibility(View.VISIBLE);
                        break;
                    case IMAGE:
                        key.setVisibility(View.GONE);
                        img.setImageResource(viewHolder.data.drawable);
                        viewHolder.itemView.getLayoutParams().width = dp102;
                        viewHolder.mView.setFocusable(true);
                        viewHolder.mView.setClickable(true);
                        img.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // Listeners are attached on every bind and point at this adapter.
            viewHolder.itemView.setOnFocusChangeListener(this);
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.itemView.setOnLongClickListener(this);
        }

        /**
         * Return the size of your dataset (invoked by the layout manager)
         */
        @Override
        public int getItemCount() {
            // Assumes mDataSet is set; the constructor fills it from the current layout.
            return mDataSet.length;
        }

        /**
         * Returns null outside the data instead of throwing.
         */
        KeyView get(int position) {
            return position >= 0 && position < mDataSet.length ? mDataSet[position] : null;
        }

        /**
         * Provide a reference to the type of views that you are using (custom ViewHolder)
         */
        class KeyViewHolder extends RecyclerView.ViewHolder {
            KeyView data;
            final View mView;

            KeyViewHolder(View v) {
                super(v);
                mView = v;
            }
        }

    }

}
