package ag.a24h.search;

import ag.a24h.R;
import ag.a24h.api.Api;
import ag.a24h.api.Message;
import ag.a24h.api.models.SearchResult;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Site search: the search keyboard types the query and SearchViewFragment shows the hits.
 * "searchText" (the search_text extra or a WAMP search) and voice input replace the query.
 */
public class SearchActivity extends EventsActivity {
    private static final int REQ_CODE_SPEECH_INPUT = 1002;
    private String mValue = "";
    private DataSource.dataClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the layout adds SearchViewFragment, whose search_text is sent as
        // "searchText" while it is created.
        addFrame(getClass().getSimpleName(), this);
        setContentView(R.layout.activity_search);
    }

    @Override
    public void call(String action, long id, JObject data) {
        super.call(action, id, data);
        switch (action) {
            case "searchText":
                search(((Name) data).name);
                break;
            case "keyboard_add_char":
                addChar(((Simple) data).name);
                break;
        }
    }

    // "<" deletes the last char, "|" starts voice input, "_" adds a space
    private void addChar(String value) {
        switch (value) {
            case "<":
                if (mValue.length() > 0)
                    search(mValue.substring(0, mValue.length() - 1));
                break;
            case "|":
                promptSpeechInput();
                break;
            case "_":
                search(mValue + " ");
                break;
            default:
                search(mValue + value);
        }
    }

    /**
     * Shows the query and replaces the hits; a newer query cancels the request of the older one.
     * Fewer than 3 characters (trimmed) search nothing, as in GeneralSearchFragment.
     */
    private void search(String text) {
        mValue = text;
        ((TextView) findViewById(R.id.search)).setText(mValue);
        if (client != null)
            client.cancel();
        client = null;
        SearchViewFragment results = (SearchViewFragment) getSupportFragmentManager().findFragmentById(R.id.searchResults);
        if (results == null)
            return;
        DataObjectAdapter adapter = (DataObjectAdapter) results.getAdapter();
        if (mValue.trim().length() < 3) {
            adapter.setData(new DataObject[0]);
            return;
        }
        client = Api.search(mValue, new SearchResult.Loader() {
            @Override
            public void onLoad(String query, SearchResult[] items) {
                adapter.setDataIndex(items);
            }

            @Override
            public void onError(int code, Message message) {
                adapter.setData(new DataObject[0]);
            }
        });
    }

    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException e) {
            Metrics.event("input_voice_error", 0L);
            GlobalVar.GlobalVars().error(new Message(getString(R.string.speech_not_supported)), 4L);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SPEECH_INPUT && resultCode == Activity.RESULT_OK && data != null) {
            // The top hypothesis replaces the typed text.
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (result != null && !result.isEmpty())
                search(result.get(0));
        }
    }
}
