/*
 * Runs the search screen: it builds a query from on-screen keyboard characters or a voice result,
 * shows it, and fills a single result row hosted in a child GeneralSearchRows fragment. Each
 * change to the query goes addChar or onActivityResult, then showText, then search, which cancels
 * the previous request before starting a new one. A query whose trimmed text is shorter than 3
 * characters, an empty result or a failed request all send select_object with a null object, and
 * the select_object case in onEvent turns null into a larger top margin for the list. Pressing
 * left on the first result hands focus back to the keyboard list.
 */
package ag.a24h.general;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Content;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.general.presenter.row.HomeHeaderPresenter;
import ag.a24h.general.search.GeneralSearchRows;
import ag.a24h.general.search.ResultPresenterSelector;
import androidx.leanback.widget.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import java.util.ArrayList;
import java.util.Locale;

public class GeneralSearchFragment extends Base24hFragment {
    /**
     * Child fragment created in initRow; dispatchKeyEvent and the selection listener read its row
     * 0 view holder, so initRow must run before keys arrive.
     */
    protected GeneralSearchRows generalContentFragment;
    /**
     * Adapter of the only row; search results replace its data and a selection clears it.
     */
    DataObjectAdapter dataObject;
    private TextView search;
    /**
     * Query as typed; starts empty so the first "<" has nothing to remove.
     */
    private String mValue = "";
    /**
     * Text last passed to showText; search reads this one, not mValue.
     */
    private String mSearchTextValue;
    private int oldPosition = 0;

    /**
     * Handle of the search in flight, kept so the next search or a too-short query can cancel it
     * first.
     */
    private DataSource.dataClient client;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup vg, Bundle bundle) {
        mMainView = layoutInflater.inflate(R.layout.fragment_general_search, vg, false);

        init();

        search = mMainView.findViewById(R.id.search);
        // Runs after inflation because the child fragment is placed into search_container inside
        // mMainView.
        initRow();

        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = false;
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            // Only on menu page "0", on D-pad left, and only when the focused item in row 0 is a
            // DataView; every other key goes straight to super.
            if (GeneralMenuDialog.getCurrentPage() != null && GeneralMenuDialog.getCurrentPage().equals("0") && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                    && generalContentFragment.getRowViewHolder(0).getSelectedItemViewHolder() != null
                    && generalContentFragment.getRowViewHolder(0).isSelected()
                    && generalContentFragment.getRowViewHolder(0).getSelectedItemViewHolder().view.isFocused()
                    && generalContentFragment.getRowViewHolder(0).getSelectedItem() instanceof DataObjectAdapter.DataView) {

                Log.i(TAG, "position:" + ((DataObjectAdapter.DataView) generalContentFragment.getRowViewHolder(0).getSelectedItem()).position);
                // leaving the first result moves focus back to the keyboard
                if (((DataObjectAdapter.DataView) generalContentFragment.getRowViewHolder(0).getSelectedItem()).position == 0) {
                    consumed = true;
                    mMainView.findViewById(R.id.charsList).requestFocus();
                }
            }
        }

        // Unconsumed events continue to the base fragment, so left on any later result still moves
        // through the row.
        return consumed || super.dispatchKeyEvent(event);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Sends promo_bg with a null object; the promo_bg case in GeneralSliderFragment only loads
        // when the object is non-null.
        action("promo_bg", 0L, null);
    }

    private void initRow() {
        generalContentFragment = new GeneralSearchRows();

        // Allows the commit even after the host state has been saved, so the row fragment is
        // installed without throwing.
        getChildFragmentManager().beginTransaction().replace(R.id.search_container, generalContentFragment).commitAllowingStateLoss();

        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new ClassPresenterSelector().addClassPresenter(ListRow.class, new CommonListRowPresenter()));

        dataObject = new DataObjectAdapter(new ResultPresenterSelector());

        // Exactly one row is added, which is why the rest of the class can address results as row
        // 0.
        adapter.add(new ListRow(dataObject));

        generalContentFragment.setAdapter(adapter);

        generalContentFragment.setOnItemViewSelectedListener((itemViewHolder, o, rowViewHolder, row) -> {
            // Acts only while row 0 is selected and has a selected item holder; if that item's
            // view is focused, focus first moves to the keyboard.
            if (generalContentFragment.getSelectedPosition() == 0 && generalContentFragment.getRowViewHolder(0).getSelectedItemViewHolder() != null) {
                if (generalContentFragment.getRowViewHolder(0).getSelectedItemViewHolder().view.isFocused()) {
                    mMainView.findViewById(R.id.charsList).requestFocus();
                }
                // Clears the result list to an empty array before the chosen object is sent on
                // with select_object.
                dataObject.setData(new Content[0]);
                action("select_object", 0L, (DataObject) o);

            }
        });
    }

    @Override
    protected void onEvent(String a, long id, Intent intent) {
        super.onEvent(a, id, intent);
        switch (a) {
            case "keyboard_add_char":
                // The key's label arrives as the name of a Simple in the "obj" extra.
                addChar(((Simple) intent.getSerializableExtra("obj")).name);
                break;
            case "select_object":
                DataObject data = (DataObject) intent.getSerializableExtra("obj");

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mMainView.findViewById(R.id.mainList).getLayoutParams();

                // No object means no selection, so the list sits lower: null gives scaleVal(60),
                // any object gives scaleVal(20).
                params.setMargins(0, GlobalVar.scaleVal(data == null ? 60 : 20), 0, 0);

                break;
        }
    }

    /**
     * Request code matched in onActivityResult to pick out the speech result.
     */
    private final int REQ_CODE_SPEECH_INPUT = 1002;

    // "<" deletes the last char, "|" starts voice input, "_" adds a space
    private void addChar(String value) {
        switch (value) {
            case "<":
                // Guarded so "<" on an empty query leaves it empty; "abc" becomes "ab".
                if (mValue.length() > 0)
                    mValue = mValue.substring(0, mValue.length() - 1);
                break;
            case "|":
                promptSpeechInput();
                break;
            case "_":
                mValue = mValue + " ";
                break;
            default:
                mValue = mValue + value;
                break;
        }
        // Runs for "|" too, so the unchanged query is searched again while voice input opens; the
        // spoken text arrives later through onActivityResult.
        showText(mValue);
    }

    protected void showText(String value) {
        mSearchTextValue = value;
        // Displays mValue rather than the argument; every caller here passes mValue, so both
        // agree.
        search.setText(mValue);
        search();
    }

    private void search() {
        if (client != null)
            client.cancel();
        // Needs at least 3 non-blank characters: "ab " trims to 2 and is not searched, while "
        // abc" trims to 3 and is sent with its spaces.
        if (mSearchTextValue.trim().length() >= 3) {
            client = Content.search(mSearchTextValue, new Content.SearchResult.Loader() {
                @Override
                public void onLoad(Content.SearchResult result) {
                    if (result.result != null) {
                        for (Content cont : result.result) {
                            Log.i(TAG, String.format("Content: %s) %s >id: %d ", cont.id, cont.name, cont.getId()));
                        }
                    }
                    // Hands the array to the row as is, including a null array.
                    dataObject.setDataIndex(result.result);
                    // Only a non-null empty array counts as "nothing found"; a null result updates
                    // the row but sends no select_object.
                    if (result.result != null && result.result.length == 0)
                        action("select_object", 0L, null);
                }

                @Override
                public void onError(int code, Message error) {
                    // A failed search is treated like an empty one, resetting the list margin.
                    action("select_object", 0L, null);
                }
            });
        } else
            action("select_object", 0L, null);
    }

    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks the recognizer for the device's current default language.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));

        try {
            // With no recognizer installed the start fails; the catch logs an input_voice_error
            // metric and shows the speech_not_supported message instead.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException | NullPointerException a) {
            Metrics.event("input_voice_error", 0L);
            GlobalVar.GlobalVars().error(new Message(WinTools.CurrentActivity().getResources().getString(R.string.speech_not_supported)), 4L);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before the request code, so any child result of exit_to_play passes that code to
        // the host activity and closes it.
        if (ActivityResult.getValue(resultCode) == ActivityResult.exit_to_play) {
            if (getActivity() != null) {
                getActivity().setResult(ActivityResult.exit_to_play.index());
                getActivity().finish();
            }
        }
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // Cancelled or empty recognition results leave the current query untouched.
                if (resultCode == Activity.RESULT_OK && null != data) {

                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (result != null && result.size() > 0) {
                        // The first recognition result replaces the whole typed query rather than
                        // being appended to it.
                        String text = result.get(0);
                        mValue = text;
                        showText(this.mValue);
                    }
                }
                break;
            }
        }
    }

    /**
     * Row presenter with no focus zoom and no focus dimming, the header drawn by
     * HomeHeaderPresenter.
     */
    class CommonListRowPresenter extends ListRowPresenter {

        CommonListRowPresenter() {
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
            setHeaderPresenter(new HomeHeaderPresenter());
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
            setShadowEnabled(true);

            super.initializeRowViewHolder(holder);
            final ViewHolder vh = (ViewHolder) holder;
            // Items are spaced scaleVal(10) apart in both directions.
            vh.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(10));
            vh.getGridView().setVerticalSpacing(GlobalVar.scaleVal(10));
        }


    }

}
