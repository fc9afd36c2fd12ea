/*
 * Shows the logo of the playing or browsed channel along with a live marker. For view_channels,
 * onEvent takes the channel id from the event value; for channel, it reads the id from the channel
 * preference. showLogo sets the live views' visibility from the static Channel.bPlaybackLive flag
 * and requests images sized to a scaled 124×70 box. With a colour cover, Glide puts the logo into
 * the ImageView and Picasso loads the cover background behind it. Without one, a blackback image
 * is drawn on a grey backdrop, or the view is cleared when that image has no URL.
 */
package ag.a24h.v4.player.controls;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PlayerChannelFragment extends Base24hFragment {
    ImageView imageView;
    /**
     * Kept in a field because Picasso holds Target objects only weakly; without this field, the
     * background load could be collected before onBitmapLoaded runs.
     */
    private Target mBgTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_player_channel, container, false);
        init();

        imageView = mMainView.findViewById(R.id.channelLogo);
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long value, Intent obj) {
        switch (event) {
            case "view_channels":
            case "channel": {
                long id = event.equals("view_channels") ? value : GlobalVar.GlobalVars().getPrefInt("channel", 1);
                Channel channel = DataMain.instance().get (id);
                if (channel == null) return;
                showLogo(channel);
            }
            break;
        }
    }

    private void showLogo(Channel channel) {
        // Skips the work when the fragment is detached, since getResources on a fragment needs an
        // attached host.
        if( getActivity() == null) return;

            View v = mMainView.findViewById(
                    R.id.liveShedow);
            v.setVisibility(Channel.bPlaybackLive ? View.VISIBLE : View.GONE);
            v = mMainView.findViewById(
                    R.id.liveText);
            v.setVisibility(Channel.bPlaybackLive ? View.VISIBLE : View.GONE);

        int width = GlobalVar.scaleVal(124); // HD
        int height = GlobalVar.scaleVal(70);
        if (channel.cover != null && channel.cover.color_bg != null) {

              // The size is passed as w and h query parameters, for example 124 and 70 before
              // scaling.
              String imgUrl = channel.cover.color_bg + "?w=" + width + "&h=" + height;

              Glide.with(imageView.getContext())
                      .asBitmap().load(imgUrl).into(imageView);


              imgUrl = channel.cover.bg + "?w=" + width + "&h=" + height;
              // The Target wraps the loaded bitmap in a Drawable and sets it as the view's
              // background, behind the Glide-loaded logo. A failed or pending load leaves the
              // background as it was.
              mBgTarget = new Target() {

                  @Override
                  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                      Drawable d = new BitmapDrawable(imageView.getContext().getResources(), bitmap);
                      imageView.setBackground(d);
                  }

                  @Override
                  public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                  }

                  @Override
                  public void onPrepareLoad(Drawable placeHolderDrawable) {
                  }
              };
              Picasso.get().load(imgUrl).into(mBgTarget);
          }  else {
                // Without a colour cover, the blackback image is shown on a fixed grey (#cccccc)
                // background. If that URL is null or empty, the image and background are cleared
                // so the previous channel's logo does not remain.
                String imgUrl = channel.getImage("blackback");

                if (imgUrl != null && !imgUrl.isEmpty()) {

                    imgUrl = imgUrl + "?w=" + width +  "&h=" + height;
                    Log.i(TAG, "cinema img:" + imgUrl);
                    Glide.with(imageView.getContext()).asBitmap().load(imgUrl).into(imageView);
                    imageView.setBackgroundColor(Color.parseColor("#cccccc"));
                } else {
                    imageView.setBackgroundColor(getResources().getColor( R.color.transparent));
                    imageView.setImageBitmap(null);

                }
            }
        }
 }
