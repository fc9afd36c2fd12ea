/*
 * Defines the loader callbacks that HTTPTransport calls with response text or an HTTP status and
 * message; getId always returns 0.
 */
package ag.common.data;

import ag.a24h.api.Message;
import ag.common.models.JObject;

public class ResponseObject extends JObject {
    @Override
    public long getId() {
        return 0;
    }

    public interface LoaderResult { void onError(int httpStatus, Message msg); }
    public interface LoaderAll extends LoaderResult { void onLoad(String str); }
}
