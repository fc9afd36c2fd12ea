/*
 * Holds the partner the app runs under as one static active instance. init() installs a
 * placeholder with the unknown type index, the name "unknown" and a Period(7, 0, 0), and
 * setActivePartner can replace it. getPartner reads the active name and falls back to "unknown"
 * while nothing is set. PartnersType gives each partner kind a fixed numeric index.
 */
package ag.a24h.api;

import ag.a24h.api.models.system.Period;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Partner  extends DataObject {

    @Override
    public long getId() {
        return id;
    }

    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    @SerializedName("free_channels")
    public int freeChannels = 0;

    @SerializedName(value="period")
    public Period period;

    private static Partner activePartner;

    public static String getPartner() {
        if(Partner.getActive() != null)
        {
            return Partner.getActive().name;
        }
        else
        {
            return "unknown";
        }
    }

    /**
     * A current Users.Provider overrides the partner's own count. Otherwise the parsed field is
     * used, which stays 0 for partners built through the constructor because it never sets it.
     */
    public int getFreeChannels() {
        if (Users.Provider.getCurrent() != null)
            return Users.Provider.getCurrent().freeChannelsCount;

        return freeChannels;
    }

    public Partner(long _id, String _name, Period _period) {
        id = _id;
        name = _name;
        period = _period;
    }

    public static void init() {
        // The unknown type maps to index 0, so the placeholder partner's id is 0.
        setActivePartner(new Partner(PartnersType.unknown.index(), "unknown", new Period(7, 0, 0) ) );
    }

    public static void setActivePartner(Partner partner)
    {
        activePartner = partner;
    }

    public static Partner getActive()
    {
        return activePartner;
    }


    public enum PartnersType
    {
        unknown(0),
        ott(1),
        xiaomi(2),
        wildred(3),
        sony(4),
        provider(5);

        private final int id;
        PartnersType(int _id) {
            this.id = _id;
        }
        public int index() {
            return id;
        }
    }

}
