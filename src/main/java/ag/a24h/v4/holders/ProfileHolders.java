/*
 * Draws a profile tile with an avatar and a name. It accepts either a Profiles.Profile or a
 * Profiles wrapper, and for a wrapper it copies the name and icon onto the inner profile. Special
 * ids show fixed images: 0 is add, -1 is select, and for wrappers -2 is select-and-save. For other
 * profiles, a DownloadBitmapTask fetches one icon; when it finishes, Picasso loads the display URL
 * with the downloaded bitmap as its error image. The view is tagged with the drawn object so a
 * late download callback can tell whether the holder was rebound.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.common.models.JObject;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileHolders extends JViewHolder {
    private static final String TAG = ProfileHolders.class.getSimpleName();

    private ProfileHolders(View itemView) {
        super(itemView);
    }

    public ProfileHolders(ViewGroup parent, ApiViewAdapter adapter) {
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_profile, parent, false));
        this.adapter = adapter;
    }


    @Override
    public void focus(boolean focus) {
        // When the use_scale resource is true, focus zooms the tile by 5% over 100 ms. Focus also
        // shows the avatar border at GlobalVar.scaleVal(2) and makes avatar and name fully opaque.
        // Unfocus reverses the zoom, removes the border and halves the avatar's alpha.
        TextView itemName = itemView.findViewById(R.id.name);
        CircleImageView vImg = itemView.findViewById(R.id.igView);

        if (focus) {
            if (itemView.getResources().getBoolean(R.bool.use_scale)) {
                itemView.animate().setDuration(100).scaleX(1.05f).scaleY(1.05f);

            }
            vImg.setBorderWidth(GlobalVar.scaleVal(2));
            vImg.setAlpha(1.0f);
            itemName.setTextColor(Color.parseColor("#eeeeee"));
        } else {
            if (itemView.getResources().getBoolean(R.bool.use_scale)) {
                itemView.animate().setDuration(100).scaleX(1.0f).scaleY(1.0f);
            }

            vImg.setBorderWidth(GlobalVar.scaleVal(0));
            vImg.setAlpha(0.5f);

            itemName.setTextColor(Color.parseColor("#606060"));
        }
    }

    @Override
    public void draw(JObject obj) {
        super.draw(obj);

        Profiles.Profile profile;
        String img;

        if (obj instanceof Profiles.Profile) {
            profile = (Profiles.Profile)obj;
            profile.name = profile.name;
            img = profile.icon;
        }
        else {
            // In the wrapper case the inner profile is changed in place, so after this bind it
            // carries the wrapper's name and icon.
            Profiles prof = (Profiles)obj;
            profile = prof.profile;
            profile.name = prof.name;
            // keep the profile's own icon for the download before overriding it
            img = profile.icon;
            profile.icon = prof.icon;
        }

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.igView);
        final JObject drawn = obj;
        // The tag, stored under the igView id, holds this bind's object; the callbacks compare
        // against it by reference.
        imageView.setTag(R.id.igView, drawn);

        if (obj instanceof Profiles.Profile) {
            switch (((Profiles.Profile)obj).id) {
                case 0: {
                    imageView.setImageResource(R.drawable.add);
                    break;
                }
                case -1: {
                    imageView.setImageResource(R.drawable.select);
                    break;
                }
                default: {
                    // In this branch img and imageUrl are the same icon, so the downloaded bitmap
                    // only serves as Picasso's fallback for that same URL. An empty icon starts no
                    // load and leaves the image as it was.
                    final String imageUrl = profile.icon;
                    Log.i(TAG, "profile img:" + imageUrl);

                    if (!img.isEmpty()) {
                        Log.i(TAG, "profile img:" + imageUrl);
                        DownloadBitmapTask task = new DownloadBitmapTask(null, new DownloadBitmapTask.OnBitmapTaskFinished() {
                            @Override
                            public void done(Bitmap bitmap) {
                                // No load is started once the view has no resources or shows another profile.
                                if (imageView.getTag(R.id.igView) == drawn && imageView.getResources() != null) {
                                    final BitmapDrawable defaultImage = new BitmapDrawable(imageView.getResources(), bitmap);
                                    Picasso.get().load(imageUrl).error(defaultImage).into(imageView);
                                }
                            }
                        });
                        task.execute(img);
                    }
                }
            }
        }
        else try {
            switch (((Profiles)obj).getStrId()) {
                case "0":
                    imageView.setImageResource(R.drawable.add);
                    break;
                case "-1":
                    imageView.setImageResource(R.drawable.select);
                    break;
                case "-2":
                    imageView.setImageResource(R.drawable.selectsave);
                    break;

                default:
                    // Here imageUrl is the wrapper's icon and img is the inner profile's previous
                    // icon, so the old icon is downloaded as the fallback for the new one. When
                    // there is no previous icon, Picasso loads the new URL directly.
                    final String imageUrl = profile.icon;
                    Log.i(TAG, "profile img:" + imageUrl);
                    try {
                        if (!img.isEmpty()) {
                            Log.i(TAG, "profile img:" + imageUrl);
                            DownloadBitmapTask task = new DownloadBitmapTask(null, new DownloadBitmapTask.OnBitmapTaskFinished() {
                                @Override
                                public void done(Bitmap bitmap) {
                                    if (imageView.getTag(R.id.igView) == drawn && imageView.getResources() != null) {
                                        // An IllegalStateException from Picasso is printed and the
                                        // current image is kept.
                                        try {
                                            final BitmapDrawable defaultImage = new BitmapDrawable(imageView.getResources(), bitmap);
                                            Picasso.get().load(imageUrl).error(defaultImage).into(imageView);
                                        }
                                        catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            task.execute(img);
                        } else {
                            Picasso.get().load(imageUrl).into(imageView);
                        }
                    }
                    catch (IllegalStateException e) {
                            e.printStackTrace();
                    }
            }
        }
        catch (OutOfMemoryError e) {
            // An OutOfMemoryError thrown while setting or loading the image is printed rather than
            // propagated; this catch covers only the wrapper branch.
            e.printStackTrace();
        }

        ((TextView)itemView.findViewById(R.id.name)).setText(profile.name);

    }
}
