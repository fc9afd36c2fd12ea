/*
 * Error payload carried by the loaders' error callbacks. It mirrors a server reply with
 * status_code, error_code and a nested message, and can also be built locally from a plain text or
 * an Error object.
 */
package ag.a24h.api;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Message extends JObject {

    public static final int errorAPIConnect = 2;
    public static final int errorNetworkSate = 1;
    public static final int errorPlayback = 3;
    public static final int errorInfo = 4;

    @SerializedName("status_code")
    public int status_code;

    @SerializedName("error_code")
    public String error_code;

    @SerializedName("error")
    public Error error;

    public Message() { }

    public Message(Error _error) {
        error = _error;
    }

    /**
     * Always 0, so messages have no identity of their own.
     */
    @Override
    public long getId() {
        return 0;
    }

    public Message(String _error) {
        error = new Error(_error);
    }

    public static class Error implements Serializable {
        @SerializedName("message")
        public final String message;

        public Error(String _message)
        {
            message = _message;
        }
    }
}
