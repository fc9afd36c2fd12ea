package ag.advertising.models;

import ag.common.data.DataObject;

/**
 * Root of a loaded VAST document.
 */
public class XmlData extends DataObject {
    private final XMLVastModels vast;

    public XmlData(XMLVastModels vast) {
        this.vast = vast;
    }

    /**
     * The ads of the document, an empty array when it has none.
     */
    public XMLVastModels.Ad[] getAds() {
        return vast == null || vast.Ad == null ? new XMLVastModels.Ad[0] : vast.Ad;
    }
}
