package ag.a24h.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.Jobs;
import ag.a24h.api.Message;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lookups in the catalogue as the program loads it: the menu filter a catalogue filter belongs to, the categories holding a channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CatalogRulesTest {
    @Before
    public void setUp() {
        Jobs.server();
    }

    @After
    public void tearDown() {
        Program.filter = null;
    }

    @Test
    public void searchParentGivesTheTopProgramFilterOfAChild() {
        Program.filter = null;
        Program.filters25(new Filter.Loader() {
            @Override
            public void onLoad(Filter[] item) {
            }

            @Override
            public void onError(int httpStatus, Message msg) {
            }
        });
        for (int i = 0; i < 100 && Program.filter == null; i++) Jobs.run(0.05);

        assertEquals(1, Filter.searchParent(12).getId());
        assertEquals(1, Filter.searchParent(1).getId());
        // a video filter is not a program filter: showFilter then looks among the video filters
        assertNull(Filter.searchParent(21));
    }

    @Test
    public void categoriesHoldTheirChannels() {
        Categorie[][] loaded = new Categorie[1][];
        Channel.categories(new Categorie.Loader() {
            @Override
            public void onLoad(Categorie[] result) {
                loaded[0] = result;
            }

            @Override
            public void onError(int httpStatus, Message msg) {
            }
        });
        for (int i = 0; i < 100 && loaded[0] == null; i++) Jobs.run(0.05);

        // [0] is the local favourites category, then categories 1..5 of the server
        Categorie films = loaded[0][3];
        assertEquals(3, films.getId());
        assertTrue(films.existChannel(5));
        assertFalse(films.existChannel(1));
        assertFalse(loaded[0][0].existChannel(5));
    }
}
