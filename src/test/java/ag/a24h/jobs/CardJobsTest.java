package ag.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.Jobs;
import ag.a24h.PreviewActivity;
import ag.a24h.R;
import ag.a24h.home.HomeActivity;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v4.vod.VodPlayerEXOFragment;
import ag.a24h.v5.program.ProgramActivity;
import ag.a24h.views.ContentCardActivity;
import ag.a24h.views.ContentCardScheduleActivity;
import ag.a24h.views.ProgramCardActivity;
import ag.a24h.views.vod.FilmActivity;
import ag.a24h.views.vod.SeasonsCardGrid;
import ag.a24h.views.vod.SeriesActivity;
import ag.stub.ApiServer;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Programme and content cards and video on demand, as the program opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CardJobsTest {

    /** EventsActivity.showProgram: the card shows the programme and its airings; the star adds it to the favourites. */
    @Test
    public void programmeCard() {
        ApiServer server = Jobs.server();
        HomeActivity home = Jobs.home();
        home.showProgram(204);
        ProgramActivity card = Jobs.reach(home, ProgramActivity.class);
        Jobs.run(2);
        String texts = texts(card);
        assertTrue(texts, texts.contains("Семья отправляется к морю, но всё идёт не по плану.") && texts.contains("2019, Россия, Франция")
                && texts.contains("6.9"));
        assertTrue(texts, texts.matches("(?s).*\\d\\d:\\d\\d\nHD\nЛетний отпуск.*"));
        Jobs.click(card.findViewById(R.id.favProduct));
        Jobs.run(1);
        List<ApiServer.Call> fav = server.calls("/v2/users/self/favorites");
        assertEquals(fav.toString(), "POST", fav.get(0).method);
        assertTrue(fav.get(0).body, fav.get(0).body.contains("program_id=204"));
        assertEquals(card.getString(R.string.label_recommendation2), ((TextView) card.findViewById(R.id.favText)).getText().toString());
    }

    /** ProgramCardActivity as AtvBrowserFragment.showProgram opens it: genres, countries, description, airings by channel. */
    @Test
    public void programCardByChannel() {
        ApiServer server = Jobs.server();
        HomeActivity home = Jobs.home();
        ProgramCardActivity card = Jobs.launch(ProgramCardActivity.class, new Intent(home, ProgramCardActivity.class).putExtra("program_id", 208L));
        Jobs.run(2);
        String texts = texts(card);
        assertTrue(texts, texts.contains("Горы\nДокументальный\n2021, Франция") && texts.contains("Путешествие по самым высоким вершинам планеты."));
        // airings grouped by channel: the channels that show it, then its airings
        assertTrue(texts, texts.contains("Кино Плюс\nHD\nНовости 24\nHD\n") && texts.matches("(?s).*\\d\\d:\\d\\d \nГоры\n.*"));
        assertEquals(1, server.calls("/v2/programs/208/schedules").size());
    }

    /** EventsActivity.openContent: the content card shows the item and its buttons; the favourite button saves it; the TV
     * airings button opens ContentCardScheduleActivity with the airings (contents/{id}/schedules). */
    @Test
    public void contentCard() {
        ApiServer server = Jobs.server();
        HomeActivity home = Jobs.home();
        home.openContent("c208");
        ContentCardActivity card = Jobs.reach(home, ContentCardActivity.class);
        Jobs.run(2);
        String texts = texts(card);
        assertTrue(texts, texts.contains("Горы\nДокументальный\n2021, Франция") && texts.contains("Документальный фильм")
                && texts.contains("Выпуски в архиве ТВ"));
        Jobs.click(clickable(card.getWindow().getDecorView(), "Запомнить"));
        Jobs.run(1);
        List<ApiServer.Call> fav = server.calls("/v2/users/self/favorites");
        assertEquals(fav.toString(), "POST", fav.get(0).method);
        assertTrue(fav.get(0).body, fav.get(0).body.contains("content_id=c208"));
        assertTrue(texts(card), texts(card).contains("Забыть"));

        Jobs.click(clickable(card.getWindow().getDecorView(), "Выпуски в архиве ТВ"));
        Activity airings = Jobs.next(card);
        assertTrue(String.valueOf(airings), airings instanceof ContentCardScheduleActivity);
        Jobs.run(2);
        assertEquals(200, server.calls("/v2/contents/c208/schedules").get(0).status);
        assertTrue(texts(airings), texts(airings).contains("Горы"));
    }

    /** The PREVIEW deep link with program/<id>, sent to the launcher, opens the programme card through PreviewActivity. */
    @Test
    public void previewDeepLink() {
        ApiServer server = Jobs.server();
        Jobs.storedDevice();
        Activity login = Jobs.launch(ag.net1.TvLoginActivity.class, new Intent("PREVIEW", Uri.parse("content://ag.net1/program/210")));
        Jobs.run(3);
        Jobs.dismissDialog();
        PreviewActivity preview = Jobs.reach(login, PreviewActivity.class);
        ProgramActivity card = Jobs.reach(preview, ProgramActivity.class);
        Jobs.run(2);
        String texts = texts(card);
        assertEquals("content://ag.net1/program/210", preview.getIntent().getDataString());
        assertTrue(texts, texts.contains("Дом у реки\n16+\n2023, Россия") && texts.contains("Драма о трёх поколениях одной семьи."));
        assertEquals(1, server.calls("/v2/programs/210/schedules").size());
    }

    /**
     * EventsActivity.showVideo for a film: the card plays it in the VOD player from the stream call (plain HLS, no DRM),
     * resumes at the watched position, and a pause saves history and stat.
     */
    @Test
    public void filmPlaysFromHistory() {
        ApiServer server = Jobs.server();
        HomeActivity home = Jobs.home();
        // meanwhile the user watched the first 30 s on another device
        String token = Jobs.token(Jobs.LOGIN, Jobs.PASSWORD);
        String history = Jobs.http("GET", "videos/101/stream?access_token=" + token, null).replaceAll("(?s).*\"history\":\\{\"id\":(\\d+).*", "$1");
        Jobs.http("PATCH", "users/self/history/" + history + "?access_token=" + token, "seconds=30");
        home.showVideo(101);
        Jobs.run(1);
        FilmActivity film = Jobs.reach(home, FilmActivity.class);
        String texts = texts(film);
        assertTrue(texts, texts.contains("Долгая дорога домой\nКомедия\n2020, США") && texts.contains("Двое друзей пересекают страну, чтобы успеть на свадьбу."));
        Jobs.click(clickable(film.getWindow().getDecorView(), film.getString(R.string.see_source, "Кинозал")));
        Jobs.reach(film, VodActivity.class);
        Jobs.run(2);
        List<ApiServer.Call> stream = server.calls("/v2/videos/101/stream");
        assertTrue(stream.toString(), stream.get(stream.size() - 1).query.contains("ts=30"));
        SimpleExoPlayer player = VodPlayerEXOFragment.getSelf().getPlayer();
        assertEquals(ApiServer.BASE + "hls/video101.m3u8", player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(null, player.getCurrentMediaItem().playbackProperties.drmConfiguration);
        assertEquals(30000, player.getCurrentPosition());
        VodPlayerEXOFragment.getSelf().getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        Jobs.run(1);
        assertEquals("seconds=30", server.calls("/v2/users/self/history/" + history).get(1).body);
        assertEquals("duration=30", server.calls("/v2/users/self/stat/").get(0).body);
    }

    /** EventsActivity.showVideo for a series the user has (promo key): seasons and episodes; an episode plays from its own stream. */
    @Test
    public void seriesEpisodePlays() {
        ApiServer server = Jobs.server();
        Jobs.http("POST", "users/self/promokeys?access_token=" + Jobs.token(Jobs.LOGIN, Jobs.PASSWORD), "key=DEMO7");
        HomeActivity home = Jobs.home();
        home.showVideo(102);
        Jobs.run(1);
        SeriesActivity series = Jobs.reach(home, SeriesActivity.class);
        String texts = texts(series);
        assertTrue(texts, texts.contains("Маяк\nДрама\n2022, Россия") && texts.contains(series.getString(R.string.seasonNumber, "2")) && texts.contains("Шторм\nНовый смотритель прибывает на остров."));
        // the remote moves to the second season: the episode list follows
        ((SeasonsCardGrid) series.getSupportFragmentManager().findFragmentById(R.id.seasonsList)).setSelectedPosition(1);
        Jobs.run(1);
        Jobs.click(clickable(series.getWindow().getDecorView(), "Возвращение"));
        VodActivity vod = Jobs.reach(series, VodActivity.class);
        Jobs.run(2);
        assertEquals(1, server.calls("/v2/videos/102/episodes/10211/stream").size());
        assertEquals("Возвращение", ((TextView) vod.findViewById(R.id.sub_title)).getText().toString());
        assertEquals(ApiServer.BASE + "hls/episode10211.m3u8", VodPlayerEXOFragment.getSelf().getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
    }

    /** A series outside the user's sources: an episode's play opens the offer of the packet that holds it, and nothing plays. */
    @Test
    public void seriesOutsideSourcesOffersPacket() {
        ApiServer server = Jobs.server();
        HomeActivity home = Jobs.home();
        home.showVideo(102);
        Jobs.run(1);
        SeriesActivity series = Jobs.reach(home, SeriesActivity.class);
        Jobs.click(clickable(series.getWindow().getDecorView(), "Шторм"));
        Jobs.run(1);
        assertEquals(1, server.calls("/v2/videos/sources/3/quick_sales_packets").size());
        String offer = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(offer, offer.contains(series.getString(R.string.new_packets_video, "Маяк")) && offer.contains("Премиум\n299"));
        assertEquals(0, server.calls("/v2/videos/102/episodes").size());
        assertEquals(null, Jobs.next(series));
    }

    /** The clickable view that shows the text (a card or a button of a grid). */
    private static View clickable(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View v = clickable(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** The shown texts of the activity, one a line. */
    private static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static String texts(View root) {
        StringBuilder b = new StringBuilder();
        texts(root, b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }
}
