/*
 * Describes a rowset, a titled set of rows, as read from the API with Gson, and fetches rowset
 * data through DataSource. The static load(Loader) fetches the full rowset list once and caches it
 * in a static array. On that first parse it records the first "startpage" rowset id for
 * getStartRowSet and puts a search entry in front of the list. The instance and id-based load
 * methods fetch "rowsets/<id>" and parse it into a RowSetsDetail. In each network callback, a
 * JsonSyntaxException becomes onError with code -1, and server errors are passed to the caller's
 * loader unchanged.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Gson fills the annotated public fields from the API JSON, while the id lives in DataLongObject
 * and is reached through setId and getStringId.
 */
public class RowSets extends DataLongObject {
    /*
        ***************************************************************************************
        *
        * Структуры API
        *
         */
        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

        @SerializedName("template")
        public String template;
        @SerializedName("version")
        public String version;

        @SerializedName("images")
        public Image[] images;

        /**
         * Scans images in order and returns the src of the first entry whose type equals _type. It
         * returns null when images is null or nothing matches.
         */
        public String getImage(String _type) {
            if (images != null)
                for (Image i : images) {
                    if (i.type.equals(_type))
                        return i.src;
                }
            return null;
        }

        public RowSets() {
        }

        /**
         * Builds an entry with only an id and a title, so no template, version or images; the
         * static list loader uses it for the synthetic search entry.
         */
        public RowSets(String _id, String _title) {
            setId(_id);
            title = _title;
        }

        /**
         * Returns a new RowSetsIcon that carries only this set's id and title, not its images or
         * template.
         */
        public RowSetsIcon getIcon() {
            return  new RowSetsIcon(getStringId(), title);
        }

        public static class RowSetsIcon extends RowSets {
            public RowSetsIcon(String _id, String _title) {
                super(_id, _title);
            }
        };


        // чо делаем, грузим строки
        public void load(final LoaderOne loaderOne) {

            // Requests "rowsets/<id>" for this instance and parses the body as a RowSetsDetail, so
            // the callback receives the rows as well as the set's own fields.
            DataSource.call(new String[]{"rowsets", getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String _response) {
                    Gson obGSON = new Gson();
                    try {
                        RowSetsDetail obJSON = obGSON.fromJson(_response, RowSetsDetail.class);
                        if (loaderOne != null)
                            loaderOne.onLoad(obJSON);
                    } catch (JsonSyntaxException e) {
                        if (loaderOne != null)
                            loaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int _code, Message _text) {
                    if (loaderOne != null)
                        loaderOne.onError(_code, _text);
                }
            }, null);
        }

        /**
         * Stays null until the static list load has parsed a response that contains a rowset whose
         * template is "startpage".
         */
        public static String getStartRowSet() {
            return startRowSet;
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(RowSets[] rowSets);
        }

        /*
        ***************************************************************************************
        *
        * загрузка
        *
         */
        private static RowSets[] rowsets = null;
        /**
         * Written only once, by the first "startpage" set found, because of the null check inside
         * the list loader.
         */
        private static String startRowSet = null;

    /**
     * The first successful call caches the expanded array, so every later call returns that same
     * array at once, search entry included, without a network request.
     */
    public static void load ( final Loader loaderAll) {
        if (rowsets != null) {
            loaderAll.onLoad(rowsets);
            return ;
        }
        HashMap<String, String> opts = new HashMap<>();
        // Sends the app's data version string as the "version" request option.
        opts.put("version", WinTools.getString(R.string.data_version));

        DataSource.call(new String[]{"rowsets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String _response) {
                Gson obGSON = new Gson();
                try {
                    RowSets.rowsets = obGSON.fromJson(_response, RowSets[].class);
                    for (RowSets set: RowSets.rowsets) {
                        if (set.template.equals("startpage")) {
                            // Only the first "startpage" set is kept, and the "set_start_page"
                            // action fires only at that moment. A later matching set in the same
                            // or a later response is ignored.
                            if (startRowSet == null) {
                                startRowSet = set.getStringId();
                                GlobalVar.GlobalVars().action("set_start_page", 0L);
                            }
                        }
                    }
                    // Shifts the parsed sets one slot to the right to leave index 0 free. For
                    // example, 3 parsed sets give an array of length 4, with the sets at indexes 1
                    // to 3.
                    RowSets[] newItems = new RowSets[RowSets.rowsets.length + 1];
                    System.arraycopy(RowSets.rowsets, 0, newItems, 1, RowSets.rowsets.length);
                    // The search entry gets id "0" and the localized search menu title, and the
                    // loader receives it as the first element.
                    newItems[0] = new RowSets("0", WinTools.getContext().getString(R.string.menu_search));
                    RowSets.rowsets = newItems;
                    if (loaderAll != null)
                        loaderAll.onLoad(RowSets.rowsets);
                } catch (JsonSyntaxException e) {
                    if (loaderAll != null)
                        loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int _code, Message _text) {
                if (loaderAll != null)
                    loaderAll.onError(_code, _text);
            }
        }, opts);
    }

    /**
     * Same request and parsing as the instance loader, but takes the id directly, so no RowSets
     * object is needed.
     */
    public static void load(String _id, final RowSetsDetail.Loader loaderAll) {
        DataSource.call(new String[]{"rowsets", _id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String _response) {
                Gson obGSON = new Gson();
                try {
                    RowSetsDetail detail = obGSON.fromJson(_response, RowSetsDetail.class);
                    if (loaderAll != null)
                        loaderAll.onLoad(detail);
                } catch (JsonSyntaxException e) {
                    if (loaderAll != null)
                        loaderAll.onError(-1, new Message( new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int _code, Message _text) {
                if (loaderAll != null)
                    loaderAll.onError(_code, _text);
            }
        }, null);
    }

    public void load(final RowSetsDetail.Loader loaderAll) {
        DataSource.call(new String[]{"rowsets", getStringId()}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String _response) {
                Gson obGSON = new Gson();
                try {
                    RowSetsDetail obJSON = obGSON.fromJson(_response, RowSetsDetail.class);
                    if (loaderAll != null)
                        loaderAll.onLoad(obJSON);
                } catch (JsonSyntaxException e) {
                    if (loaderAll != null)
                        loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int _code, Message _text) {
                if (loaderAll != null)
                    loaderAll.onError(_code, _text);
            }
        }, null);
    }

    /**
     * Callback for the instance load(LoaderOne); it receives the parsed RowSetsDetail, or an error
     * through the inherited LoaderResult methods.
     */
    public interface  LoaderOne extends ResponseObject.LoaderResult {
            void onLoad( RowSetsDetail rowSets);
        }
    }
