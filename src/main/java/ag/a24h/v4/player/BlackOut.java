package ag.a24h.v4.player;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.platform.Configuration;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

/**
 * Broadcast blocking of the archive: a program without catch-up rights must not be played back.
 * The state is static, shared by the channel start code and the players.
 */
public class BlackOut {
    private static boolean isBlackOut = false;

    public static void setIsBlackOut(boolean blackOut) {
        isBlackOut = blackOut;
    }

    public static boolean getIsBlackOut() {
        return isBlackOut;
    }

    /**
     * position is a timeline point in ms. In archive playback a point inside the current guide
     * program that has no catch-up (shrunk by the configured safe area, in s) is blocked: the
     * state is set and the player is told once to "startBlackOut".
     */
    public static boolean checkBlackOut(long position) {
        if (isBlackOut) return true;
        Schedule guide = DataMain.instance().getGuide();
        if (position <= 0 || Channel.bPlaybackLive || guide == null || guide.isCatchupAvailable) return false;
        long safe = Configuration.getCatchupBlackoutSafeArea();
        if (position < (guide.timestamp + safe) * 1000 || position >= (guide.etm() - safe) * 1000) return false;
        isBlackOut = true;
        GlobalVar.GlobalVars().action("startBlackOut", position);
        return true;
    }
}
