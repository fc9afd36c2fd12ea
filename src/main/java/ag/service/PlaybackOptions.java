/*
 * Holds the process-wide track state for playback: the lists of subtitle, audio and video tracks,
 * the chosen subtitle and audio tracks, and a count of audio tracks per language. Callers fill the
 * lists through the references the getters return. prepareAudioTracks then rebuilds the language
 * counts, and showMimeType uses them to decide whether a language is shared by several audio
 * tracks. getVideoTracksArray returns the video tracks with a default entry placed in front.
 */
package ag.service;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.system.Track;
import ag.common.tools.WinTools;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaybackOptions {
    private final static String TAG = PlaybackOptions.class.getSimpleName();
    /**
     * The getters return these lists themselves, so callers change the shared state directly;
     * clear empties the lists but keeps the chosen subtitle and audio tracks.
     */
    private static final ArrayList<Track> subtitleTracks = new ArrayList<Track>();
    private static final ArrayList<Track> audioTracks = new ArrayList<Track>();
    private static final ArrayList<Track> videoTracks = new ArrayList<Track>();
    private static Track subtitleTrack;
    private static Track audioTrack;
    /**
     * Maps a language to its number of audio tracks; it is only current after prepareAudioTracks
     * has run.
     */
    protected static HashMap<String, Integer> langs = new HashMap<>();

    public static void clear() {
        Log.i(TAG, "Audio clear");
        subtitleTracks.clear();
        audioTracks.clear();
        videoTracks.clear();
    }

    public static Track getSubtitleTrack() {
        return subtitleTrack;
    }

    public static void setSubtitleTrack(Track track) {
        PlaybackOptions.subtitleTrack = track;
    }

    public static void setAudioTrack(Track track) {
        PlaybackOptions.audioTrack = track;
    }

    public static Track getAudioTrack() {
        return audioTrack;
    }

    public static ArrayList<Track> getSubtitleTracks() {
        return subtitleTracks;
    }

    public static ArrayList<Track> getAudioTracks() {
        return audioTracks;
    }

    public static boolean showMimeType(String type){
        boolean show = a24hApplication.getSelf().getResources().getBoolean(R.bool.show_audio_mime_type);
        // Example: two tracks with lang eng give a count of 2, so the result is true. A single
        // track, an unknown language or the resource flag set to false gives false.
        if (show && langs.get(type) != null){
            return langs.get(type) > 1;
        }
        return false;
    }

    public static void prepareAudioTracks(){
        // Counts are rebuilt from scratch, so this must run again after every change to
        // audioTracks.
        langs.clear();
        for (Track track: audioTracks) { //Перебираем все дорожки
            if (langs.get(track.lang) == null)
                langs.put(track.lang,1);
            else langs.put(track.lang, langs.get(track.lang) + 1);
        }
    }


    public static ArrayList<Track> getVideoTracks() {
        return videoTracks;
    }

    public static Track[] getVideoTracksArray() {
        // An array one slot longer than the list makes toArray fill it in place, leaving a
        // trailing null. The copy then shifts every element right by one: tracks [A, B] give [A,
        // B, null], then [A, A, B], and slot 0 is overwritten below.
        Track[] videoTracksArray =  videoTracks.toArray(new Track[videoTracks.size() + 1]);
        System.arraycopy(videoTracksArray, 0, videoTracksArray, 1, videoTracks.size()); // shift здесь, чтобы не создавать новый массив для сдвинутой одной ячейки

        // Заголовок по умолчанию для качества видео
        String title = WinTools.getContext().getResources().getString(R.string.video_default);
        // Slot 0 becomes a made-up default quality entry whose title comes from resources.
        videoTracksArray[0] = new Track(-2, title, -2, -2, -2, "--", 2, null);

        return videoTracksArray;
    }


}
