/*
 * A full-screen settings dialog for video-on-demand playback, with four rows (audio, subtitle,
 * video, scale) that share one horizontal option list. Focusing a row marks it as the only
 * selected row and refills trackList with a ListAdapter for that category. Options come from
 * PlaybackOptions, Channel.Stream.StreamType or DisplayFormat, with placeholder Track or Name
 * entries when there is nothing to list. Clicking an option stores the choice or broadcasts an
 * action through GlobalVar, then rebinds the list after a short delay so the checkmark follows the
 * new value. D-pad up sends focus from the list back to the selected row, and onEvent hides
 * checkmarks when stream or scale updates arrive.
 */
package ag.a24h.dialog;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.adapter.TrackAdapter;
import ag.a24h.v4.vod.VodPlayerEXOFragment;
import ag.a24h.widgets.HorizontalList;
import ag.a24h.widgets.ListDelegate;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.util.Log;

/**
 * Receives player actions through EventDialog.onEvent, and clicks inside the list send actions
 * back out through GlobalVar.
 */
public class VodPlayerSettingsDialog extends EventDialog {
  private static final String TAG = "VodDialog";
  protected HorizontalList trackList;
  protected TrackAdapter trackAdapter;

  private DefaultTrackSelector trackSelector;
  private TrackNameProvider trackNameProvider;

  public VodPlayerSettingsDialog(EventsHandler activity) {
    super(activity, R.style.full_screen_dialog);
  }

  /**
   * The description view may be absent from the layout, so it is looked up before its visibility
   * is changed.
   */
  private void showWarning(boolean show){
    if (findViewById(R.id.udp_description_view) != null)
      findViewById(R.id.udp_description_view).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_vod_player_settings_dialog);
    // The string resource holds HTML, so it is parsed with Html.fromHtml before it is shown, at a
    // fixed 16sp.
    if( findViewById(R.id.udp_description)!=null){
      Spanned textForDisplay;
      textForDisplay = Html.fromHtml(getContext().getResources().getString(R.string.settings_general_stream_description_udp));
      ((TextView) findViewById(R.id.udp_description) ).setText(textForDisplay);
      ((TextView) findViewById(R.id.udp_description) ).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    Window window = getWindow();
    if (window != null){
      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
      window.getAttributes().windowAnimations = 0;
      window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
    }
    // An empty listener makes the dialog container clickable, so it consumes taps that land on it.
    findViewById(R.id.dialog).setOnClickListener(view -> {});
    // The out view is optional in the layout; tapping it cancels the dialog.
    if( findViewById(R.id.out)!=null) {
      findViewById(R.id.out).setOnClickListener(view -> {
        cancel();
      });
    }
    trackNameProvider = new DefaultTrackNameProvider (getContext().getResources());

    trackSelector = VodPlayerEXOFragment.getTrackSelector();

    // Each row listener follows the same pattern: on gaining focus it becomes the single selected
    // row and loads its options into trackList. On both gain and loss of focus it resizes itself
    // with setSizes.
    findViewById(R.id.audio).setOnFocusChangeListener(( view, hasFocus) -> {
      if( hasFocus) {
        select(R.id.audio);
        selectAudio();
      }
      setSizes(view, hasFocus);
    });

    // Subtitles are hidden below API 24, and the delayed visibility pass repeats this check so
    // that pass cannot show the row again.
    if( Build.VERSION.SDK_INT < 24){
      findViewById(R.id.subtitle).setVisibility(View.GONE);
    }
    findViewById(R.id.subtitle).setOnFocusChangeListener(( view, hasFocus) -> {
      if( hasFocus) {
        select(R.id.subtitle);
        selectSubtitle();
      }
      setSizes(view, hasFocus);
    });

    findViewById(R.id.video).setOnFocusChangeListener(( view, hasFocus) -> {
      if( hasFocus) {
        select(R.id.video);
        selectStream();
      }
      setSizes(view, hasFocus);
    });

    findViewById(R.id.scale).setOnFocusChangeListener(( view, hasFocus) -> {
      if( hasFocus) {
        select(R.id.scale);
        selectDisplay();
      }
      setSizes(view, hasFocus);
    });

    trackList = findViewById(R.id.trackList);

    // Up and down return false; left and right return true. isFocus and dispatchKeyEvent return
    // false.
    trackList.setListDelegate(new ListDelegate(){

      @Override
      public boolean onUp() {
        return false;
      }

      @Override
      public boolean onDown() {
        return false;
      }

      @Override
      public boolean onLeft() {
        return true;
      }

      @Override
      public boolean onRight() {
        return true;
      }

      @Override
      public boolean isFocus() {
        return false;
      }

      @Override
      public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
      }
    });
    trackList.setLayoutManager(new LinearLayoutManager(getContext(),
               LinearLayoutManager.HORIZONTAL, false));
    // Deferred by 100 ms. It sets row visibility from the playback_settings_* booleans, applies
    // the unfocused or focused sizes, and then focuses the first visible row in the order audio,
    // subtitle, video. Scale is the fallback and is never hidden here.
    new Handler().postDelayed(() -> {
    if( getContext()!=null && getContext().getResources()!=null){
      findViewById(R.id.audio).setVisibility(getContext().getResources().getBoolean(R.bool.playback_settings_audio) ? View.VISIBLE : View.GONE);
      findViewById(R.id.video).setVisibility(getContext().getResources().getBoolean(R.bool.playback_settings_video) ? View.VISIBLE : View.GONE);
      findViewById(R.id.subtitle).setVisibility(Build.VERSION.SDK_INT >= 24 && getContext().getResources().getBoolean(R.bool.playback_settings_subtitle) ? View.VISIBLE : View.GONE);
    }
    setSizes( findViewById(R.id.audio), findViewById(R.id.audio).isFocused());
    setSizes( findViewById(R.id.subtitle), findViewById(R.id.subtitle).isFocused());
    setSizes( findViewById(R.id.video), findViewById(R.id.video).isFocused());
    setSizes( findViewById(R.id.scale), findViewById(R.id.scale).isFocused());
    if( findViewById(R.id.audio).getVisibility()==View.VISIBLE){
      findViewById(R.id.audio).requestFocus();
    } else if( findViewById(R.id.subtitle).getVisibility()==View.VISIBLE){
      findViewById(R.id.subtitle).requestFocus();
    } else if( findViewById(R.id.video).getVisibility()==View.VISIBLE){
      findViewById(R.id.video).requestFocus();
    } else {
      findViewById(R.id.scale).requestFocus();
    }


    }, 100);


  }

  /**
   * Focused rows get left/right margins of 32/16 and padding of 32 on each side; unfocused rows
   * get margins of 48/32 and padding of 16. Both add up to 112 horizontally. Vertically, margins
   * 8+8 plus padding 16+16 match 16+16 plus 8+8, both 48. The row grows inside a constant
   * footprint, and every value passes through GlobalVar.scaleVal.
   */
  protected void setSizes(View v, boolean selected){
    ((LinearLayout.LayoutParams)v.getLayoutParams())
      .setMargins( GlobalVar.scaleVal(16 + (selected ? 16: 32)), GlobalVar.scaleVal(selected ? 8 :16),  GlobalVar.scaleVal(selected ? 16: 32), GlobalVar.scaleVal(selected ? 8 :16));
    v.setPadding(GlobalVar.scaleVal(selected ? 32: 16) , GlobalVar.scaleVal(selected ? 16: 8) , GlobalVar.scaleVal(selected ? 32: 16), GlobalVar.scaleVal(selected ? 16 :8) );
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean done = false;
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // Every DPAD_UP press is consumed, even when no row is selected. Focus goes to the selected
      // row, and select keeps at most one row selected.
      if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
        // return focus from the track list to the selected settings row
        if( findViewById(R.id.scale).isSelected()){
          findViewById(R.id.scale).requestFocus();
        }
        if( findViewById(R.id.audio).isSelected()){
          findViewById(R.id.audio).requestFocus();
        }
        if( findViewById(R.id.video).isSelected()){
          findViewById(R.id.video).requestFocus();
        }
        if( findViewById(R.id.subtitle).isSelected()){
          findViewById(R.id.subtitle).requestFocus();
        }

        done = true;
      }
    }
    return done ? true : super.dispatchKeyEvent(event);
  }

  /**
   * Only a PlayActivity host reads real tracks. Any other host gets a single Name with id 0, which
   * onBindViewHolder always shows as checked.
   */
  protected void selectAudio() {
    Track [] data;
    if(activity instanceof PlayActivity ) {
      // With zero or one audio track, the list shows one placeholder Track: id -2, lang "--",
      // track_type 1. When bound, it is checked only while the play_audio_lang preference is "--".
      if( PlaybackOptions.getAudioTracks().size()<2)
        data = new Track[]{ new Track(-2, getContext().getResources().getString(R.string.audio_default), -2, -2, -2, "--", 1, null )};
      else
        data = PlaybackOptions.getAudioTracks().toArray(new Track[0]);
      trackList.setAdapter(new ListAdapter(data));

    } else {
      trackList.setAdapter(new ListAdapter(new Name[]{ new Name(0, getContext().getResources().getString(R.string.audio_default))}));
    }

  }

  protected void selectSubtitle() {
    Track [] data = null;
    if(activity instanceof PlayActivity ) {
      Log.i(TAG,  "subtext:" + PlaybackOptions.getSubtitleTracks().size());
      // With no subtitle tracks, the array has one empty slot, which then receives the default
      // entry.
      if( PlaybackOptions.getSubtitleTracks().size() < 1 ) {
        data = new Track[1];
      } else {
        // The array is one slot longer than the track count. toArray fills the first n slots and
        // nulls slot n, and the copy shifts everything right by one. For two tracks a and b:
        // [a,b,null] becomes [a,a,b], and then slot 0 becomes the default entry, giving
        // [default,a,b].
        data = new Track[PlaybackOptions.getSubtitleTracks().size() + 1];
        data = PlaybackOptions.getSubtitleTracks().toArray(data);
        // shift the tracks one slot right to make room for the default entry
        System.arraycopy(data, 0, data, 1, PlaybackOptions.getSubtitleTracks().size());
      }
      data[0] = new Track(-2, getContext().getResources().getString(R.string.subtitle_default), -2, -2, -2, "--", 3, null);
      trackList.setAdapter(new ListAdapter(data));

    } else {
      trackList.setAdapter(new ListAdapter(new Name[]{ new Name(0, getContext().getResources().getString(R.string.subtitle_default))}));
    }
  }

  protected void selectStream() {
    DataObject[] data;
    // With no video tracks known, the list offers the stream types instead of video tracks.
    if( PlaybackOptions.getVideoTracks().size() == 0 ){
      data = Channel.Stream.StreamType.getList();
      trackList.setAdapter(new ListAdapter(data));
    }else {
      data = PlaybackOptions.getVideoTracksArray();
      trackList.setAdapter(new ListAdapter(data));
    }

  }

  protected void selectDisplay() {
    DisplayFormat [] data;
    data = DisplayFormat.getList();
    trackList.setAdapter(new ListAdapter(data));

  }

  /**
   * update_display_scale has an empty body and falls through. For both actions, the holder whose
   * stable id equals val has its checkmark hidden. That holder may not exist if the list holds
   * other data or the item is off screen.
   */
  @Override
  protected void onEvent(String action, long val, Intent data) {
    super.onEvent(action, val, data);
    switch ( action) {
      case "update_display_scale": {
      }
      case "update_video_stream": {
        RecyclerView.ViewHolder holder = trackList.findViewHolderForItemId(val);
        if (holder != null) {
          holder.itemView.findViewById(R.id.button_image).setVisibility(View.GONE);
        }
        break;
      }

    }

  }

  /**
   * Clears the selected state on every row except id, then selects id. dispatchKeyEvent depends on
   * this to know which row to refocus.
   */
  protected void select( int id){
    if( id != R.id.subtitle) findViewById(R.id.subtitle).setSelected( false);
    if( id != R.id.scale) findViewById(R.id.scale).setSelected( false);
    if( id != R.id.audio) findViewById(R.id.audio).setSelected( false);
    if( id != R.id.video) findViewById(R.id.video).setSelected( false);
    if( id != R.id.scale) findViewById(R.id.scale).setSelected( false);
    findViewById(id).setSelected( true);

  }

  /**
   * Stable ids come from each item's getId, which lets onEvent find a holder by the id carried in
   * an action.
   */
  public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemHolder>{
    DataObject[] mDataSet;

    public ListAdapter(DataObject[] list) {
      this.mDataSet = list;
      setHasStableIds(true);
    }

    public void set( DataObject[] list){
      mDataSet = list;
      notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
      // Positions outside the array, or a null array, fall back to the default RecyclerView id.
      if( mDataSet==null || position >= mDataSet.length)
        return super.getItemId(position);
      return mDataSet[position].getId();
    }

    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View v = inflater.inflate(R.layout.holder_player_option, parent, false);
      return new ItemHolder(v);
    }


    /**
     * The focused item gets full text color and opacity; unfocused items are grayed and drawn at
     * half alpha. The description view is shown only while the focused item is a StreamType with
     * id 3.
     */
    void focus(boolean has, View v, Object data) {
      TextView text = v.findViewById(R.id.name);
      ImageView imageView = v.findViewById(R.id.button_image);
      text.setTextColor( v.getResources().getColor( has ?
        R.color.textLabel : R.color.textLabelGray2));
      imageView.setAlpha( has ? 1f : 0.5f);
      if( data instanceof Channel.Stream.StreamType
        && ((Channel.Stream.StreamType) data).getId() == 3){
        showWarning(true);
      } else {
        showWarning(false);
      }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder hold, int position) {
      // The item's data is kept on the holder so the focus and click lambdas read the item
      // currently bound, not the one from an earlier bind.
      hold.data = mDataSet[position];
      TextView text = (TextView) hold.itemView.findViewById(R.id.name);
      ImageView imageView = (ImageView) hold.itemView.findViewById(R.id.button_image);
      hold.itemView.setOnFocusChangeListener((v, hasFocus) -> focus(  hasFocus, hold.itemView, hold.data));

      String name = "";
      // DisplayFormat items are checked when their id equals the current display type. A click
      // stores the format, broadcasts update_display_scale with the new id, and rebinds 100 ms
      // later to move the checkmark.
      if( hold.data instanceof DisplayFormat){
        DisplayFormat variant = (DisplayFormat)hold.data;
        name = variant.getHumanName();
        imageView.setVisibility( variant.getId() == DisplayFormat.displayType().id
          ? View.VISIBLE : View.GONE);
        hold.itemView.setOnClickListener((v) -> {
          DisplayFormat.setDisplayFormat(hold.data.getId());
          GlobalVar.GlobalVars().action("update_display_scale", DisplayFormat.displayType().id);
          new Handler().postDelayed( () -> notifyDataSetChanged(), 100);
        });
      } else if( hold.data instanceof Channel.Stream.StreamType){
        Channel.Stream.StreamType variant = (Channel.Stream.StreamType)hold.data;
        name = WinTools.getString( variant.humanName);
        imageView.setVisibility( variant.getId() == Channel.Stream.StreamType.cutrrent()
          ? View.VISIBLE : View.GONE);
        hold.itemView.setOnClickListener((v) -> {
          Channel.Stream.setStreamType(hold.data.getId());
          GlobalVar.GlobalVars().action("update_video_stream", hold.data.getId());
          GlobalVar.GlobalVars().action("restartPlayback", 0L);
          new Handler().postDelayed( () -> notifyDataSetChanged(), 200);
        });
      } else if( hold.data instanceof Track){
        Track variant = (Track)hold.data;
        name = variant.getTitle();
        // track_type selects the check rule: 1 for audio, 3 for subtitles, 2 compared against the
        // play_video_bitrate preference.
        switch (variant.track_type){
          case 1:
            // A real audio track is checked only when its language matches the current audio
            // track. When the current track carries a format, the sample MIME type must match too,
            // so two same-language tracks with different codecs show only one check. With no
            // current track, no check is shown.
            if( variant.lang != null && !variant.lang.equals("--")) {
              Track track = PlaybackOptions.getAudioTrack();
              imageView.setVisibility(  View.GONE);
              if( track != null) {
                if( variant.lang.equals(track.lang)){
                  if( track.getFormat() != null){
                    imageView.setVisibility(  track.getFormat().sampleMimeType.equals(variant.getFormat().sampleMimeType)
                    ? View.VISIBLE : View.GONE);
                  } else {
                    imageView.setVisibility(  View.VISIBLE);
                  }
                } else {
                  imageView.setVisibility(  View.GONE);
                }
              }
            } else {
              // The "--" placeholder is checked while the play_audio_lang preference is still
              // "--", its default.
              imageView.setVisibility( "--".equals( GlobalVar.GlobalVars().getPrefStr( "play_audio_lang", "--"))
                                       ? View.VISIBLE : View.GONE);
            }
            // The click stores the track in PlaybackOptions before broadcasting play_language with
            // the track as payload.
            hold.itemView.setOnClickListener((v) -> {
              PlaybackOptions.setAudioTrack(variant);
              GlobalVar.GlobalVars().action("play_language", variant.getId(), variant);
              new Handler().postDelayed( () -> notifyDataSetChanged(), 100);
            });
            break;
          case 3:
            // Subtitle checks come from the play_subtitle_lang preference, which defaults to "--".
            // That default makes the "--" entry checked until a language is stored.
            String val = GlobalVar.GlobalVars().getPrefStr("play_subtitle_lang", "--");
            if( variant.lang != null && !variant.lang.equals("--")) {
              imageView.setVisibility( variant.lang.equals(val)
                ? View.VISIBLE : View.GONE);
            } else {
              imageView.setVisibility( "--".equals( val) ? View.VISIBLE : View.GONE);
            }
            hold.itemView.setOnClickListener((v) -> {
              GlobalVar.GlobalVars().action("play_subtitle", variant.getId(), variant);
              new Handler().postDelayed( () -> notifyDataSetChanged(), 100);
            });
            break;
          case 2:
            val = GlobalVar.GlobalVars().getPrefStr("play_video_bitrate", "--");
            // render_index -2 marks the default entry, which is checked while the bitrate
            // preference is "--". Other entries compare their lang field against the preference.
            if( variant.render_index == -2 ) {
              imageView.setVisibility( val.equals("--") ? View.VISIBLE : View.GONE);
            } else {
              imageView.setVisibility( variant.lang.equals(val)
                ? View.VISIBLE : View.GONE);
            }
            break;

        }

      } else if( hold.data instanceof Name){
        Name variant = (Name)hold.data;
        name = variant.name;
        imageView.setVisibility( variant.getId() == 0
          ? View.VISIBLE : View.GONE);
      }
      // Uppercases only the first character, so "stereo" becomes "Stereo". An empty name is left
      // as it is, avoiding charAt on an empty string.
      text.setText( name.length() > 0 ? String.valueOf(name.charAt(0)).toUpperCase()  + name.subSequence(1, name.length()) : name);
    }

    @Override
    public int getItemCount() {
      return mDataSet.length;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
      DataObject data;
      ItemHolder(View itemView) {
        super(itemView);
      }
    }
  }

}
