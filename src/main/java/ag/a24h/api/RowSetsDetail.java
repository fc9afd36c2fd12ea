/*
 * Extends a rowset with its rows and turns each row's payload into a typed subclass. Row.load
 * fetches "rows/<id>" as a plain Row. Row's instance methods loadPromotion, loadChannels,
 * loadHistory and loadContent fetch the same endpoint for the row's own id and deserialize it into
 * a subclass, and Gson fills that subclass's tile array. For promotions and content, the row's
 * template chooses the subclass, and that subclass's generic argument decides the element class
 * Gson creates. Every loader forwards server errors unchanged and reports a JSON parse failure as
 * code -1.
 */
package ag.a24h.api;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Promotion;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class RowSetsDetail extends RowSets {
    /**
     * Filled from the "rows" array of the "rowsets/<id>" response. Each entry is a plain Row; its
     * tiles are fetched later by one of the Row load methods.
     */
    @SerializedName("rows")
    public Row[] rows;

    /*
        ***************************************************************************************
        *
        * Интерфейс загрузки строк
        *
         */

        public interface Loader extends ResponseObject.LoaderResult {

            void onLoad( RowSetsDetail obRowElement);
        }
        /*
        ************************************************************************************
        *  Строка набор плиток
        */

    public static class Row extends DataLongObject {
        /*
        ***************************************************************************************
        *
        * Структуры API (строки)
        *
          */

        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

        @SerializedName("template")
        public String template;

        @SerializedName("row_type")
        public String row_type;

        @SerializedName("content_type")
        public String content_type;

        public RecyclerView.Adapter dataObjectAdapter;
        // чо делаем, грузим строку
        public static void load( String _id, final Row.Loader loaderAll) {

            // Static fetch of a single row by id. It returns only the row's descriptive fields,
            // because plain Row declares no tile array.
            DataSource.call(new String[]{"rows", _id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String _response) {
                    Gson obGSON = new Gson();
                    try {
                        RowSetsDetail.Row obJSON = obGSON.fromJson(_response, RowSetsDetail.Row.class);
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

        public interface Loader extends ResponseObject.LoaderResult {

            void onLoad( RowSetsDetail.Row obRow);
        }

        /*
        ************************************************************************************
        *  Promotions plitki

        фиксируем переченеь Promotions для ROW
         */
    public static class RowPromotion <T extends Promotion> extends Row {

        /**
         * Gson resolves T through the concrete subclass. RowPromotionCollectionV therefore gets
         * PromotionCollectionV elements, while deserializing into the raw RowPromotion would give
         * no concrete element type.
         */
        @SerializedName("promotions")
        public T promotions[];

        public  interface Loader extends ResponseObject.LoaderResult {

            void onLoad( RowSetsDetail.Row.RowPromotion rowPromotion);
        }
    }

    /**
     * Empty subclasses that exist only as distinct element types. Code receiving a promotion can
     * tell from its class which row template produced it.
     */
    public static class PromotionCollectionV extends Promotion {}

    public static class PromotionPromoWide extends Promotion {}

    /**
     * Concrete, non-generic targets for Gson, one for each promotion template handled in
     * loadPromotion.
     */
    public static class RowPromotionBase extends RowPromotion<Promotion> {}

    public static class RowPromotionCollectionV extends RowPromotion<PromotionCollectionV> {}

    public static class RowPromotionPromoWide extends RowPromotion<PromotionPromoWide> {}

    /**
     * Requests "rows/<id>" for this row and picks the subclass from this row's template, as it was
     * already loaded, not from anything in the response.
     */
    public void loadPromotion(final RowPromotion.Loader loaderRow) {
        DataSource.call(new String[]{"rows", getStringId()}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String _response) {
                Gson obGSON = new Gson();
                try {
                    RowPromotion row;
                    // "collection-v" maps to CollectionV and "promo-wide" maps to PromoWide. Any
                    // other template, including an unknown one, falls back to the base Promotion
                    // row.
                    switch (Row.this.template) {
                        case "collection-v":
                            row = obGSON.fromJson(_response, RowPromotionCollectionV.class);
                            break;
                        case "promo-wide":
                            row = obGSON.fromJson(_response, RowPromotionPromoWide.class);
                            break;
                        default:
                            row = obGSON.fromJson(_response, RowPromotionBase.class);
                            break;
                    }
                    if (row.promotions != null)
                        for(Promotion promotion: row.promotions) {
                            // Gives each promotion a back-reference to the row object that holds
                            // it, so a tile can reach its row's fields.
                            promotion.row = row;
                        }
                    if (loaderRow != null)
                        loaderRow.onLoad(row);
                } catch (JsonSyntaxException e) {
                    if (loaderRow != null)
                        loaderRow.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int _code, Message _text) {
                if (loaderRow != null)
                    loaderRow.onError(_code, _text);
            }
        }, null);
    }
/*
        ************************************************************************************
            RowChannels
        //  формируем переченеь Каналов
        */

    public static class RowChannels extends Row {

        /**
         * Filled from the "channels" array of the row response.
         */
        @SerializedName("channels")
        public Channel[] channels;

        public  interface Loader extends ResponseObject.LoaderResult {

            void onLoad(RowSetsDetail.Row.RowChannels rowChannels);
        }
    }

    public void loadChannels(final RowChannels.Loader loaderRow) {
        HashMap<String, String> opts = new HashMap<>();
        // Unlike the other row loaders, this one sends a "limit" option of 100 with the request.
        opts.put("limit", String.valueOf(100));

        DataSource.call(new String[]{"rows", getStringId()}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String _response) {
                Gson obGSON = new Gson();
                try {
                    RowChannels row = obGSON.fromJson(_response, RowChannels.class);
                    if (loaderRow != null)
                        loaderRow.onLoad(row);
                } catch (JsonSyntaxException e) {
                    if (loaderRow != null)
                        loaderRow.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int _code, Message _text) {
                if (loaderRow != null)
                    loaderRow.onError(_code, _text);
            }
        }, opts);
    }

    /*
        ************************************************************************************
            RowHistory
        //  формируем переченеь history
        */

    public static class RowHistory extends Row {

        /**
         * The JSON key is "historys", while the field is named histories; the annotation makes the
         * mapping.
         */
        @SerializedName("historys")
        public History[] histories;

        public  interface Loader extends ResponseObject.LoaderResult {

            void onLoad(RowSetsDetail.Row.RowHistory rowHistory);
        }
    }

    public void loadHistory(final RowHistory.Loader loaderRow) {
        DataSource.call(new String[]{"rows", getStringId()}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String _response) {
                Gson obGSON = new Gson();
                try {
                    RowHistory row = obGSON.fromJson(_response, RowHistory.class);
                    if (loaderRow != null)
                        loaderRow.onLoad(row);
                } catch (JsonSyntaxException e) {
                    if (loaderRow != null)
                        loaderRow.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int _code, Message _text) {
                if (loaderRow != null)
                    loaderRow.onError(_code, _text);
            }
        }, null);
    }

    /*
        ************************************************************************************
        *  Content плитки

        фиксируем переченеь Content для ROW
         */
    public static class RowContent <T extends Content> extends Row {

        /**
         * This field has no SerializedName, so the Gson instance created in loadContent reads it
         * from the JSON key "contents", which matches the field name. As with promotions, the
         * concrete subclass decides the element class.
         */
        public T contents[];

        public  interface Loader extends ResponseObject.LoaderResult {

            void onLoad( RowSetsDetail.Row.RowContent rowContent);
        }
    }

    public static class ContentVertical extends Content {
    }

    /**
     * The vertical and horizontal subclasses bind the content element type, and loadContent
     * chooses between them by template.
     */
    public static class RowContentVertical extends RowContent<ContentVertical> {}

    public static class ContentHorizontal extends Content {
    }

    public static class RowContentHorizontal extends RowContent<ContentHorizontal> {}

    public void loadContent(final RowContent.Loader loaderRow) {
        DataSource.call(new String[]{"rows", getStringId()}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String _response) {
                Gson obGSON = new Gson();
                try {
                    RowContent row;
                    // "content-v" and "favorite-v" both produce vertical content. Every other
                    // template, including null-free unknown values such as "content-h", produces
                    // horizontal content.
                    switch (Row.this.template) {
                        case "content-v":
                        case "favorite-v":
                            row = obGSON.fromJson(_response, RowContentVertical.class);
                            break;
                        default:
                            row = obGSON.fromJson(_response, RowContentHorizontal.class);
                            break;
                    }
                    if (loaderRow != null)
                        loaderRow.onLoad(row);
                } catch (JsonSyntaxException e) {
                    if (loaderRow != null)
                        loaderRow.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int _code, Message _text) {
                if (loaderRow != null)
                    loaderRow.onError(_code, _text);
            }
        }, null);
    }
    }
}
