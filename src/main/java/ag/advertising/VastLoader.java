/*
 * Fetches a VAST document through XMLTransport, turns its XML into a Gson tree and maps that onto
 * XMLVastModels wrapped in XmlData. toJson walks the DOM recursively. The Lenient factory then
 * reshapes each subtree to fit the Java type Gson is about to fill, so the model's declared shape
 * wins over how often an element repeats. Errors in parsing or mapping are caught and logged in
 * load, and the loader still gets onLoad. Transport errors go straight to onError.
 */
package ag.advertising;

import ag.a24h.api.Message;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Loads a VAST tag and maps it onto XMLVastModels. The XML is turned into the JSON shape the
 * model is annotated for: attributes as "@name", element text as "$", an element with neither
 * attributes nor children as its text. Gson then reads it leniently: one element where the model
 * has an array becomes a one-element array, and several where it has one keep the first.
 * A document that does not parse gives onLoad(null).
 */
public class VastLoader {
    private static final String TAG = VastLoader.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept in this static field.
     */
    private static VastLoader self;
    /**
     * A single Gson carries the Lenient factory, so every type reached while reading XMLVastModels
     * passes through it.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new Lenient()).create();

    public interface LoadVast extends ResponseObject.LoaderResult {
        void onLoad(XmlData xmlData);
    }

    public static VastLoader getInstance() {
        if (self == null) self = new VastLoader();
        return self;
    }

    public void load(String url, final LoadVast loader) {
        XMLTransport.getInstance().api(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String str) {
                // data stays null when toJson or the mapping throws, so onLoad(null) means an
                // unreadable document, not a failed request.
                XmlData data = null;
                try {
                    data = new XmlData(gson.fromJson(toJson(str), XMLVastModels.class));
                } catch (Exception e) {
                    Log.i(TAG, "vast parse error:" + e.getMessage());
                }
                loader.onLoad(data);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        });
    }

    private static JsonElement toJson(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        // The text is trimmed because an XML declaration must be the very first thing in a
        // document, and whitespace in front of it makes the parse fail.
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        return toJson(root);
    }

    private static JsonElement toJson(Element element) {
        JsonObject obj = new JsonObject();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            obj.addProperty("@" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        StringBuilder text = new StringBuilder();
        boolean children = false;
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                children = true;
                String name = node.getNodeName();
                JsonElement child = toJson((Element) node);
                // Repeated child names merge: the first child is stored as it is, the second turns
                // it into an array of both, and later ones are appended. Three same-named children
                // give [c1, c2, c3], while one gives the child itself.
                JsonElement old = obj.get(name);
                if (old == null) {
                    obj.add(name, child);
                } else {
                    JsonArray list;
                    if (old.isJsonArray()) list = old.getAsJsonArray();
                    else {
                        list = new JsonArray();
                        list.add(old);
                        obj.add(name, list);
                    }
                    list.add(child);
                }
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text and CDATA pieces are joined, so text split around a CDATA section comes out
                // whole; comments and other node kinds are dropped.
                text.append(node.getNodeValue());
            }
        }
        String value = text.toString().trim();
        // A leaf without attributes becomes its trimmed text: <Duration> 00:00:15 </Duration>
        // gives "00:00:15", and an empty leaf gives "". Otherwise "$" is added only when the text
        // is not blank.
        if (!children && attributes.getLength() == 0) return new JsonPrimitive(value);
        if (!value.isEmpty()) obj.addProperty("$", value);
        return obj;
    }

    /**
     * Adapts the XML-shaped tree to each model type before the normal Gson mapping.
     */
    private static class Lenient implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final Class<?> raw = type.getRawType();
            // JsonElement types are left to Gson's own adapters, which also keeps the elements
            // adapter below from wrapping itself.
            if (JsonElement.class.isAssignableFrom(raw)) return null;
            // The delegate adapter skips this factory, so Gson's normal mapping runs on the
            // reshaped tree.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole subtree is read first so it can be reshaped before the delegate
                    // sees it.
                    return delegate.fromJsonTree(fix(elements.read(in), raw));
                }
            };
        }

        private static JsonElement fix(JsonElement e, Class<?> raw) {
            if (e == null || e.isJsonNull()) return JsonNull.INSTANCE;
            // Only Java array types are wrapped: a single object becomes [object], and an array is
            // kept as it is.
            if (raw.isArray()) {
                if (e.isJsonArray()) return e;
                JsonArray list = new JsonArray();
                list.add(e);
                return list;
            }
            // A target that is not an array takes the first of the repeated elements; an empty
            // array becomes null.
            if (e.isJsonArray())
                e = e.getAsJsonArray().size() > 0 ? e.getAsJsonArray().get(0) : JsonNull.INSTANCE;
            // A String field fed an element that has attributes takes its "$" text, or "" when
            // that element had no text.
            if (raw == String.class && e.isJsonObject()) {
                JsonElement text = e.getAsJsonObject().get("$");
                return text == null ? new JsonPrimitive("") : text;
            }
            // A leaf that collapsed to plain text but is mapped to an object type is wrapped back
            // as {"$": text}, so the class can read it from its "$" field; primitives, numbers,
            // Boolean, enums and String keep the bare value.
            if (e.isJsonPrimitive() && !raw.isPrimitive() && raw != String.class && !Number.class.isAssignableFrom(raw)
                    && raw != Boolean.class && !raw.isEnum()) {
                JsonObject obj = new JsonObject();
                obj.add("$", e);
                return obj;
            }
            return e;
        }
    }
}
