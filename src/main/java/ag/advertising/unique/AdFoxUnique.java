package ag.advertising.unique;

import ag.common.tools.GlobalVar;

import java.util.UUID;

/**
 * Stand-in for the outside ad network's unique-user setup: on sign-in it makes sure this install
 * has a lasting unique id, which UniqueManager puts into ad URLs.
 */
public class AdFoxUnique {
    static final String KEY = "ad_unique_id";

    public static void adInit() {
        if (GlobalVar.GlobalVars().getPrefStr(KEY, "").isEmpty())
            GlobalVar.GlobalVars().setPrefStr(KEY, UUID.randomUUID().toString());
    }

    static String getUnique() {
        adInit();
        return GlobalVar.GlobalVars().getPrefStr(KEY, "");
    }
}
