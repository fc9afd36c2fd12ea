package ag.common.models;

import java.io.Serializable;

/**
 * Root of every item passed through events, adapters and intent extras: a serializable object
 * with an id.
 */
public abstract class JObject implements Serializable {

    public JObject() {
    }

    public abstract long getId();
}
