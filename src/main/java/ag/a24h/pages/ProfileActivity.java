/*
 * Activity for choosing and creating user profiles, built on InitAppActivity. onCreate puts
 * ProfileFragment into MainView and shows a network version line, and call() reacts to named
 * events by swapping fragments, starting the app or finishing. dispatchKeyEvent sends keys first
 * to focused Common views whose ancestors are all visible, then to Base24hFragment fragments, then
 * to the default dispatch. Camera and gallery results are decoded, rotated per EXIF, cropped
 * square at 640x640 and passed on as a Photo through action("profile_photo").
 */
package ag.a24h.pages;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.ProfileActionDialog;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.login.ProfileFragment;
import ag.a24h.v4.login.ProfileTypeFragment;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProfileActivity
        extends InitAppActivity {
        protected static final String TAG = "ProfileActivity";
        /**
         * Set after the first pass, so super.onCreate runs only once even when onCreate retries
         * itself.
         */
        private boolean isCreate = false;
        private TextView mVersion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {


            if (!isCreate)
                super.onCreate(savedInstanceState);

            isCreate = true;
            // init_count rises here per page view and falls in onActivityResult; the value is sent
            // with the metric.
            Metrics.page("profile", String.valueOf(  init_count ++) );
            setContentView(R.layout.activity_profile);
            loadInfo = (TextView)findViewById(R.id.loadInfo);
            splash = findViewById( R.id.splash);
            // The splash stays hidden until a "start" event shows it.
            splash.setVisibility(View.GONE);

            startProfile();

            // Shows the remote address and provider name when network info exists. Otherwise it
            // shows the emptyIP string with an empty provider.
            if( Users.network != null)
                showVersion( Users.network.remote, Users.network.provider != null? Users.network.provider.name: "");
            else
                showVersion( getString(R.string.emptyIP), "");

        }catch (OutOfMemoryError | InflateException e)
        {
            // On running out of memory or an inflate failure, memory is freed and the whole method
            // retried after 1000 ms.
            freeMemory();
            new Handler().postDelayed(()-> onCreate(savedInstanceState), 1000);
        }

    }

    private void startProfile()
    {
        try {
            ProfileFragment mainFragment = new ProfileFragment();
            // commitAllowingStateLoss lets the swap go through even after state was saved.
            // loadMain is called right away, while the commit is still only scheduled.
            getSupportFragmentManager().beginTransaction().replace( R.id.MainView, mainFragment).commitAllowingStateLoss();
            mainFragment.loadMain();
        } catch( ArrayIndexOutOfBoundsException e)
        {
            // This exception is only logged, leaving MainView as it was.
            e.printStackTrace();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Enter keys skip the custom routing and the loading check entirely.
        if( GlobalVar.isEnter( event ))
            return super.dispatchKeyEvent( event );

        Log.i( TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() );
        // While DataMain is loading, every other key is consumed and dropped.
        if( DataMain.isLoading() )
            return true;

        boolean res = false;
        View view = getCurrentFocus();
        if (view != null)
        {
            // Walks from the focused view up through its ancestors. Each Common view gets the key
            // only if none of its ancestors is GONE, and the walk stops at the first one that
            // handles it.
            do {
                if (view instanceof Common) {
                    boolean isVisible = true;
                    View childView = view;

                    // Inner loop climbs to the top View ancestor, stopping early at the first GONE
                    // one.
                    do {

                        childView = (View) childView.getParent();
                        if (childView != null) {
                            if (childView.getVisibility() == View.GONE) {
                                isVisible = false;
                                break;
                            }
                        } else
                            break;

                    } while (childView.getParent() instanceof View);

                    if (isVisible && (res = view.dispatchKeyEvent(event)))
                        break;
                }

                if (view.getParent() instanceof View)
                    view = (View) view.getParent();
                else
                    break;

            } while (view != null);
        }

        // Once res is true, the short-circuit skips calling the remaining Base24hFragment
        // fragments while keeping res true. Each such fragment is cast to Common.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment fragment : list) {

            if (fragment instanceof Base24hFragment) {
                if (res || ((Common) fragment).dispatchKeyEvent(event))
                    res = true;

            }
        }

        // Falls back to the default activity dispatch only when nothing above handled the key.
        if( res || super.dispatchKeyEvent( event ) )
            return true;

        return false;
    }

    @Override
    public void call( String method, long position, JObject data)
    {
        // The base class handles the event first; method names not listed here get no extra
        // handling.
        super.call( method, position, data );

        switch (method) {
            case "start":
                if( splash != null )
                    splash.setVisibility( View.VISIBLE );
                start();
                break;
            case "exitApp":
                finish();
                break;
            case "startApplication":
                startApplication();
                break;
            case "addNewProfile":
                createProfile();
                break;
            case "ExitCreateProfile":
                // Leaving profile creation hides global error 4 and reloads the profile list.
                GlobalVar.GlobalVars().hideError(4);
                startProfile();
                break;
        }
    }

    private void createProfile()
    {
        ProfileTypeFragment profileFragment = new ProfileTypeFragment();
        // Unlike startProfile, this uses a plain commit.
        getSupportFragmentManager().beginTransaction().replace(R.id.MainView, profileFragment).commit();

        View view = findViewById( R.id.MainView);
        if( view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            int leftMargin = 0;
            int topMargin = 0;
            int rightMargin= 0;
            int bottomMargin = 0;

            // Zeroing all margins lets MainView fill its parent while the creation flow is shown.
            params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            view.requestLayout();
        }

        // Called right after the commit is scheduled, as startProfile does with loadMain.
        profileFragment.load();

    }

    @Override
    protected void startApplication()
    {
        // The application is updated before the base start logic runs.
        GlobalVar.GlobalVars().app().updateApplication( );
        super.startApplication();
    }

    /**
     * Carries the processed profile picture to handlers of the "profile_photo" action.
     */
    public static class Photo extends DataObject
    {
        @SerializedName("icon")
        public Bitmap icon;

    }

    /**
     * Keeps the centred dim x dim region, where dim is the shorter side. left and top are the crop
     * offsets: 1920x1080 gives dim 1080, X 420, Y 0. The result is always scaled to 640x640 without
     * filtering.
     */
    private static Bitmap createSquaredBitmap(Bitmap srcBmp) {
        int dim = Math.min(srcBmp.getWidth(), srcBmp.getHeight());
        Bitmap dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

        int left = (srcBmp.getWidth() - dim) / 2;
        int top = (srcBmp.getHeight() - dim) / 2;
        Log.i(TAG,"X: " + left + " Y: " + top + " w:"  + srcBmp.getWidth() + " h:" + srcBmp.getHeight() + " dim:" + dim );
        Canvas canvas = new Canvas(dstBmp);
        // The magenta fill ends up fully covered, since dim is no larger than either source side.
        // Drawing at -left, -top moves the centred region to the origin.
        canvas.drawColor(Color.parseColor("#ff00ff"));
        canvas.drawBitmap(srcBmp, -left, -top, null);

        int size = 640;
        return Bitmap.createScaledBitmap(dstBmp, size, size, false);
    }

    /**
     * Reads the file's pixel size with inJustDecodeBounds and the EXIF orientation from the same
     * path, then rotates around the bitmap centre. The crop uses the file's size, so bitmap must
     * be that file decoded at full size.
     */
    public Bitmap rotateBitmapOrientation(Bitmap bitmap, String photoFilePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFilePath, bounds);

        // Read EXIF Data
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(photoFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 1 is the EXIF value for normal orientation; it stays when the EXIF can't be read or
        // lacks the tag.
        int orientation = 1;
        String orientString = ei != null ? ei.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
        if( orientString != null)
            orientation = Integer.parseInt(orientString);

        int rotationAngle = 0;
        // Only the three pure rotations are handled; flipped or transposed orientations leave the
        // angle at 0.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

        Matrix matrix = new Matrix();
        matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        // Filtering is on here, unlike the unfiltered 640x640 scale in createSquaredBitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bounds.outWidth, bounds.outHeight, matrix, true);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        // Each returned result lowers the counter raised in onCreate.
        Metrics.back("profile", String.valueOf(  init_count -- ) );

        super.onActivityResult(requestCode, resultCode, data);
        ActivityResult result = ActivityResult.getValue(resultCode);
        // Listeners learn of every activity result before the specific handling below.
        action("activity_result", 0);

        switch (result) {
            // A language change reopens this activity with the "settings" extra and then runs
            // filter().
            case update_language:
                Intent intent = new Intent(this, this.getClass());
                intent.putExtra("settings", true);
                startActivityForResult(intent, 1);
                filter();

        }

        // Photo handling happens only for RESULT_OK, matching requestCode against ActivityResult
        // indices.
        if( resultCode == RESULT_OK ) {
            if(requestCode == ActivityResult.camera_photo.index())
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Log.i(TAG, "img: " + ProfileActionDialog.getCameraFileName() );
                Log.i(TAG, "file size:" + new File(ProfileActionDialog.getCameraFileName()).length() );

                // The camera writes to the file named by ProfileActionDialog, and the same path is
                // read back here with ARGB_8888 pixels.
                Bitmap bitmap = BitmapFactory.decodeFile( ProfileActionDialog.getCameraFileName(), options);
                // A missing or undecodable file gives null, and then no photo event is sent.
                if( bitmap != null) {
                    bitmap = rotateBitmapOrientation(bitmap,  ProfileActionDialog.getCameraFileName());
                    bitmap = createSquaredBitmap( bitmap );
                    Photo photo = new Photo();
                    photo.icon = bitmap;
                    action("profile_photo", 0, photo);
                }

            }


            if(requestCode == ActivityResult.request_gallery_photo_access.index())
            {
                // The same access request code is also handled by onRequestPermissionsResult
                // below.
                ProfileActionDialog.dispatchTakePhotoIntent();
            }

            if(requestCode == ActivityResult.gallery_photo.index())
            {
                Bundle extras = data.getExtras();
                Uri selectedImage = data.getData();
                // Looks up the file path in the MediaStore DATA column; the cursor is always
                // closed. With no cursor or no row, picturePath stays null and nothing is sent.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(selectedImage, filePath,
                        null, null, null);
                String picturePath = null;
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(filePath[0]);
                            picturePath = c.getString(columnIndex);
                        }
                    } finally {
                        c.close();
                    }
                }

                Bitmap bitmap = picturePath != null ? BitmapFactory.decodeFile(picturePath ) : null;
                if( bitmap != null) {
                    // The same rotate-then-square steps as the camera path, so both sources give a
                    // 640x640 icon.
                    bitmap = rotateBitmapOrientation(bitmap, picturePath);
                    bitmap = createSquaredBitmap( bitmap );
                    Photo photo = new Photo();
                    photo.icon = bitmap;
                    action("profile_photo", 0, photo);
                }


            }

        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        // Starts the photo intent only when the first requested permission was granted; a denial
        // does nothing.
        super.onRequestPermissionsResult( requestCode, permissions, grantResults);
        if( requestCode == ActivityResult.request_gallery_photo_access.index())
        {
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ProfileActionDialog.dispatchTakePhotoIntent();

        }

    }

}
