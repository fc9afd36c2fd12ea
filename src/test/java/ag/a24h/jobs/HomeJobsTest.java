package ag.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import ag.a24h.Jobs;
import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.dialog.MainMenuDialog;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.general.GeneralActivity;
import ag.a24h.general.GeneralMenuDialog;
import ag.a24h.general.GridActivity;
import ag.a24h.general.RowsetActivity;
import ag.a24h.home.HomeActivity;
import ag.a24h.search.SearchActivity;
import ag.net1.VideoSearchProvider;
import ag.stub.ApiServer;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.VerticalGridView;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Home, main menu, storefront, filters and search, each from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeJobsTest {

    /** The home screen draws the start page's rows from the server; a channel card plays it, a promotion runs its destination. */
    @Test
    public void homeRowsOpenTheirCards() {
        ApiServer server = Jobs.server();
        HomeActivity home = Jobs.home();
        assertEquals(1, server.calls("/v2/rowsets/1").size());
        assertTrue(server.calls("/v2/rows/12").size() == 1 && server.calls("/v2/rows/13").size() == 1);
        VerticalGridView rows = Jobs.find(home.getWindow().getDecorView(), VerticalGridView.class);
        int shown = rows.getAdapter().getItemCount();
        ag.common.tools.GlobalVar.GlobalVars().action("reload", 0); // as HomeActivity sends it after a change of language
        Jobs.run(3);
        assertEquals(shown, rows.getAdapter().getItemCount());

        Jobs.click(card(home, "Каналы", 0));
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals("ag.a24h.PlayActivity", play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("channel_id", 0));

        Jobs.click(card(home, null, 0)); // promotion 1: destination video 101
        Intent film = shadowOf(home).getNextStartedActivity();
        assertEquals("ag.a24h.views.vod.FilmActivity", film.getComponent().getClassName());
        assertEquals(101, ((Video) film.getSerializableExtra("video")).getId());
    }

    /** D-pad Left opens the main menu: Live, Search and the profile header lead to their screens, the profile screen to settings. */
    @Test
    public void mainMenuLeadsToItsScreens() {
        ApiServer server = Jobs.server();
        HomeActivity home = Jobs.home();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        Jobs.run(2);
        View menu = dialog(MainMenuDialog.class).getWindow().getDecorView();

        Jobs.click(text(menu, home.getString(R.string.menu_air)));
        Intent live = shadowOf(home).getNextStartedActivity();
        assertEquals("ag.a24h.PlayActivity", live.getComponent().getClassName());
        assertEquals("CATALOG", live.getAction());
        Jobs.click(text(menu, home.getString(R.string.menu_search)));
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Jobs.click(menu.findViewById(R.id.accountNameView));
        Activity profiles = Jobs.reach(home, ag.a24h.pages.ProfileActivity.class);
        server.failNext("/v2/videos/sources", 404); // a part of the settings load fails: its error is shown, then settings open
        Jobs.click(profiles.findViewById(R.id.btnSettings));
        TextView message = profiles.findViewById(R.id.messageFragment).findViewById(R.id.message);
        Jobs.until("the settings load's error", () -> message.isShown() && message.getText().toString().equals("Сервер временно недоступен"));
        Jobs.run(2);
        assertEquals("ag.a24h.settings2.Settings2Activity", shadowOf(profiles).getNextStartedActivity().getComponent().getClassName());
    }

    /** The storefront menu picks a rowset whose rows then show; collection cards open a row (GridActivity) and a rowset (RowsetActivity). */
    @Test
    public void storefrontPicksRowsetAndOpensRowAndRowset() {
        ApiServer server = Jobs.server();
        Jobs.home();
        // as EventsActivity.openPage starts it
        GeneralActivity general = Jobs.launch(GeneralActivity.class, new Intent().setAction(""));
        while (Jobs.dismissDialog()) ; // the user messages shown at start
        general.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Jobs.run(2);
        Dialog menu = dialog(GeneralMenuDialog.class);
        Jobs.click(text(menu.getWindow().getDecorView(), "Кино"));
        Jobs.run(3);
        assertEquals(1, server.calls("/v2/rowsets/2").size());
        assertNotNull(card(general, "Фильмы и сериалы", 1));
        // the preview shows the card the user moved to, and that one again as the screen comes back
        TextView title = general.findViewById(R.id.title);
        card(general, "Фильмы и сериалы", 0).requestFocus();
        Jobs.until("the first card's preview", () -> "Долгая дорога домой".contentEquals(title.getText()));
        card(general, "Фильмы и сериалы", 1).requestFocus();
        Jobs.until("the second card's preview", () -> "Маяк".contentEquals(title.getText()));
        ReflectionHelpers.callInstanceMethod(Activity.class, general, "performPause"); // as Android pauses and resumes it
        ReflectionHelpers.callInstanceMethod(Activity.class, general, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "resume"));
        assertEquals("Маяк", title.getText().toString());

        Jobs.click(card(general, "Подборки", 2)); // promotion 4: destination row 13
        Activity grid = Jobs.next(general);
        assertTrue(grid instanceof GridActivity);
        assertEquals("Фильмы и сериалы", ((TextView) grid.findViewById(R.id.rowTitle)).getText().toString());

        Jobs.click(card(general, "Подборки", 3)); // promotion 5: destination rowset 2
        Activity rowset = Jobs.next(general);
        assertTrue(rowset instanceof RowsetActivity);
        assertEquals("Кино", ((TextView) rowset.findViewById(R.id.rowTitle)).getText().toString());
        assertNotNull(card(rowset, "Подборки", 0));
    }

    /** A programme filter and a video filter from the menu open their catalogues; a card opens its item. */
    @Test
    public void menuFilterOpensCatalogueAndItem() {
        ApiServer server = Jobs.server();
        HomeActivity home = Jobs.home();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Jobs.run(2);
        View menu = dialog(MainMenuDialog.class).getWindow().getDecorView();

        Jobs.click(text(menu, "Передачи"));
        Activity programs = Jobs.next(home);
        assertTrue(programs instanceof BrowserFilterActivity);
        assertEquals(List.of("filters=1"), query(server, "/v2/programs"));
        Jobs.click(text(programs.getWindow().getDecorView(), "Утренние новости"));
        Intent program = shadowOf(programs).getNextStartedActivity();
        assertEquals("ag.a24h.v5.program.ProgramActivity", program.getComponent().getClassName());
        assertEquals(201, program.getLongExtra("program_id", 0));

        Jobs.click(text(menu, "Фильмы и сериалы"));
        Activity videos = Jobs.next(home);
        assertTrue(videos instanceof ag.a24h.VodActivity);
        assertEquals(List.of("filters=2"), query(server, "/v2/videos"));
        VerticalGridView grid = Jobs.find(videos.getWindow().getDecorView(), VerticalGridView.class);
        assertEquals(2, grid.getChildCount());
        Jobs.click(((ViewGroup) grid.getChildAt(0)).getChildAt(0));
        Jobs.run(1);
        Intent film = shadowOf(videos).getNextStartedActivity();
        assertEquals("ag.a24h.views.vod.FilmActivity", film.getComponent().getClassName());
        assertEquals(101, ((Video) film.getSerializableExtra("video")).getId());
    }

    /** The search keyboard searches from the third character and shows the hits; a hit opens its programme; voice input searches its text. */
    @Test
    public void searchKeyboardAndVoiceShowResults() {
        ApiServer server = Jobs.server();
        HomeActivity home = Jobs.home();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Jobs.run(2);
        Jobs.click(text(dialog(MainMenuDialog.class).getWindow().getDecorView(), home.getString(R.string.menu_search)));
        Activity search = Jobs.next(home);
        View root = search.getWindow().getDecorView();

        Jobs.click(text(root, "н"));
        Jobs.click(text(root, "о"));
        assertEquals("но", ((TextView) search.findViewById(R.id.search)).getText().toString());
        assertTrue(server.calls("/v2/search").isEmpty());
        Jobs.click(text(root, "в"));
        Jobs.run(1);
        assertTrue(query(server, "/v2/search").contains("text=нов"));
        assertNotNull(text(root, "Вечерние новости"));
        Jobs.click(text(root, "Утренние новости"));
        Intent program = shadowOf(search).getNextStartedActivity();
        assertEquals("ag.a24h.v5.program.ProgramActivity", program.getComponent().getClassName());
        assertEquals(201, program.getLongExtra("program_id", 0));

        Jobs.click(shown(root, v -> v.getId() == R.id.microphon));
        Intent voice = shadowOf(search).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        ArrayList<String> spoken = new ArrayList<>(List.of("погода"));
        shadowOf(search).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, spoken));
        Jobs.run(2);
        assertTrue(query(server, "/v2/search").contains("text=погода"));
        assertNotNull(text(root, "Погода"));
    }

    /** The system search asks the provider under the manifest's authority; it answers suggestion rows from search?text=. */
    @Test
    public void systemSearchAnswersSuggestions() throws Exception {
        ApiServer server = Jobs.server();
        Jobs.home();
        String authority = RuntimeEnvironment.getApplication().getPackageManager()
                .getProviderInfo(new ComponentName(RuntimeEnvironment.getApplication(), VideoSearchProvider.class), 0).authority;
        Uri uri = Uri.parse("content://" + authority + "/search/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // an ASCII text: the JVM's HttpURLConnection sends other characters unencoded (Android's encodes them)
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[]{"lighthouse"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Маяк", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("video/102", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        }
        assertTrue(query(server, "/v2/search").contains("text=lighthouse"));
    }

    /** The decoded query parameters (without the token) of the last call to exactly that path. */
    private static List<String> query(ApiServer server, String path) {
        List<ApiServer.Call> calls = server.calls(path).stream().filter(c -> c.path.equals(path)).collect(Collectors.toList());
        assertTrue("no call " + path, !calls.isEmpty());
        String q = URLDecoder.decode(calls.get(calls.size() - 1).query, StandardCharsets.UTF_8);
        return List.of(q.split("&")).stream().filter(p -> !p.startsWith("access_token=")).sorted().collect(Collectors.toList());
    }

    /** The shown dialog of that class (a message dialog may show above it). */
    private static Dialog dialog(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (type.isInstance(d) && d.isShowing()) return d;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The card at index in the row with that header (null: the row without header). */
    private static View card(Activity activity, String header, int index) {
        VerticalGridView rows = Jobs.find(activity.getWindow().getDecorView(), VerticalGridView.class);
        for (int r = 0; r < rows.getChildCount(); r++) {
            RowHeaderView h = Jobs.find(rows.getChildAt(r), RowHeaderView.class);
            if (header == null ? h == null : h != null && header.contentEquals(h.getText()))
                return ((ViewGroup) Jobs.find(rows.getChildAt(r), HorizontalGridView.class).findViewHolderForAdapterPosition(index).itemView).getChildAt(0);
        }
        throw new AssertionError("no row " + header);
    }

    /** The clickable view that shows the text. */
    private static View text(View root, String s) {
        return shown(root, v -> v instanceof TextView && s.contentEquals(((TextView) v).getText()));
    }

    /** The first shown view that matches, or its nearest clickable parent. */
    private static View shown(View root, Predicate<View> match) {
        if (root.isShown() && match.test(root)) {
            View v = root;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shown(((ViewGroup) root).getChildAt(i), match);
                if (v != null) return v;
            }
        return null;
    }
}
