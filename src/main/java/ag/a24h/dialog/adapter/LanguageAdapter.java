/*
 * Shows audio or subtitle tracks as a focusable RecyclerView list and reports the user's pick.
 * Each row shows the track title with its first letter upper-cased. A click posts "play_language"
 * or "play_subtitle" through GlobalVar, with the track id and object. Focus changes recolor the
 * row. The row whose format has the same language and sample MIME type as the track now playing,
 * as given by PlaybackOptions, is marked selected and drawn in the live colors. The audio flag
 * decides both which playing track is compared and which action a click sends.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.a24h.api.models.system.Track;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.service.PlaybackOptions;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;

public class LanguageAdapter
        extends RecyclerView.Adapter<ag.a24h.dialog.adapter.LanguageAdapter.ItemHolder> {

    /**
     * Starts as an empty array so the list shows zero rows until data is supplied; set may later
     * store null, which getItemCount reports as zero rows.
     */
    private Track[] mDataSet = new Track[0];
    protected boolean audio = true;

    private LanguageAdapter() {
        super();
        setHasStableIds(true);
    }

    private LanguageAdapter(Track[] dataSet) {
        mDataSet = dataSet;
        setHasStableIds(true);
    }

    public LanguageAdapter(ArrayList<Track> list) {
        mDataSet = list.toArray(new Track[list.size()]);
        setHasStableIds(true);
    }

    /**
     * Prepends a "default" entry with id -2, so the real tracks move down one position: two tracks
     * give a count of 3, and getPosition(-2) returns 0.
     */
    public LanguageAdapter(ArrayList<Track> list, boolean audio) {
        super();
        this.audio = audio;
        ArrayList<Track> list2 = new ArrayList<>();

        // Leading "default" entry placed before the real tracks
        list2.add(new Track(
                -2,
                WinTools.getContext().getResources().getString(R.string.subtitle_default),
                -2,
                -2,
                -2,
                "--",
                3,
                null));
        list2.addAll(list);

        mDataSet = list2.toArray(new Track[0]);
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end fall back to the base adapter, which returns RecyclerView.NO_ID;
        // since stable ids are on, track ids should be unique.
        if (mDataSet != null && position < mDataSet.length)
            return mDataSet[position].getId();
        return super.getItemId(position);
    }

    /**
     * Linear scan where the first track with a matching id wins; returns null when no id matches.
     */
    public Track getItem(long id) {
        for (Track f : mDataSet)
            if (f.getId() == id)
                return f;
        return null;
    }

    /**
     * Returns the index of the first track with this id, or -1 when none matches.
     */
    public int getPosition(long id) {
        int pos = 0;
        for (Track f : mDataSet) {
            if (f.getId() == id)
                return pos;
            pos++;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }

    public void set(Track[] list) {
        mDataSet = list;
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.holder_history, viewGroup, false);

        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.data = mDataSet[position];
        final TextView textView = holder.itemView.findViewById(R.id.continueName);
        String textNow = holder.data.getTitle();
        // Upper-cases only the first character, so "english" becomes "English"; the title must be
        // non-empty because charAt(0) is read.
        textView.setText(String.valueOf(textNow.charAt(0)).toUpperCase() + textNow.subSequence(1, textNow.length()));

        // Replaces the listener set in the holder constructor with one of the same effect, then
        // applies the current focus state at once so a recycled view does not keep the colors of
        // its previous track.
        holder.itemView.setOnFocusChangeListener((view, b) -> holder.focus(b));
        holder.focus(holder.itemView.isFocused());
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        Track data;

        ItemHolder(View itemView) {
            super(itemView);

            itemView.setOnFocusChangeListener((view, b) -> focus(b));

            itemView.setOnClickListener(v -> {
                // Sends the track from the most recent bind, so the action always matches what the
                // row displays.
                GlobalVar.GlobalVars().action(audio ? "play_language" : "play_subtitle", data.getId(), data);
            });

        }

        /**
         * Clears selection first, then chooses dark text for focus and white text otherwise; a
         * match with the playing track overrides both with the live colors.
         */
        void focus(boolean select) {
            TextView v = (TextView) itemView.findViewById(R.id.continueName);
            itemView.setSelected(false);

            if (select) {
                v.setTextColor(Color.parseColor("#212121"));

            } else {
                v.setTextColor(Color.parseColor("#ffffff"));
            }

            // Highlight the entry matching the currently playing track
            Track track = audio?PlaybackOptions.getAudioTrack():PlaybackOptions.getSubtitleTrack();
            if(track != null) {
                Format f = track.getFormat();
                Format f2 = data.getFormat();
                // Both formats must exist and the playing format must have a language and MIME
                // type; the language and then the MIME type must be equal.
                if (f2 != null && f != null
                        && f.language != null && f.sampleMimeType != null
                        && f.language.equals(f2.language)) {
                    if (f.sampleMimeType.equals(f2.sampleMimeType)) {
                        itemView.setSelected(true);
                        int colorNormal = itemView.getResources().getColor(R.color.epg_text_live);
                        int colorFocus = itemView.getResources().getColor(R.color.epg_text_focus_live);
                        if (select)
                            v.setTextColor(colorFocus);
                        else v.setTextColor(colorNormal);
                    }
                }
            }

        }
    }

}
