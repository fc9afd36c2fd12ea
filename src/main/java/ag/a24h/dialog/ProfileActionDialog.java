/*
 * Shows an action menu for one profile: its icon and name on top, then a list that enters, enters
 * and saves, renames or deletes that profile. On devices with a camera the list also starts a
 * photo capture or a gallery pick. setProfiles must fill the static profiles field before the
 * dialog is created, since onCreate builds the list only when it is non-null. A click sends the
 * item id through actionCamera or action and then dismisses the dialog, so camera and gallery
 * results go to the current activity rather than here. changePhoto, the "profile_photo" event and
 * the static self field let outside code update the most recently created dialog.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.v4.holders.DialogItemHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

public class ProfileActionDialog extends EventDialog {
    private final static String TAG = "ProfileActionDialog";

    /**
     * Static, so every instance and the static getProfiles share one value; setProfiles writes it
     * through this, and the last call wins.
     */
    private static Profiles profiles;

    public static Profiles getProfiles() {
        return profiles;
    }

    public void setProfiles(Profiles profiles) {
        this.profiles = profiles;
    }

    public ProfileActionDialog(EventsHandler handler) {
        super(handler);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profile_action_dialog);
        // Keeps a static reference to the most recently created dialog, reachable as
        // ProfileActionDialog.self.
        self = this;

        Window window = getWindow();
        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
        }

        // The close area is optional in the layout, so the listener is attached only when the view
        // exists.
        if (findViewById(R.id.out) != null)
            findViewById(R.id.out).setOnClickListener(v -> cancel());

        // Without a profile, the icon, title and list stay empty and only the cancel button works.
        if (this.profiles != null) {
            ImageView imageView = findViewById(R.id.imageProfile);
            String icon = this.profiles.icon;
            Picasso.get().load(icon).into(imageView);

            TextView name = findViewById(R.id.title);
            name.setText(this.profiles.name);

            // Camera support chooses the menu: profile_camera holds the extra photo entries that
            // actionCamera maps to capture and gallery pick.
            boolean camera = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            Name[] data = Name.fromStrings(getContext()
                    .getResources()
                    .getStringArray(camera? R.array.profile_camera : R.array.profile));
            // Drops the last entry of the string array, so with five entries the list shows the
            // first four. The array needs at least one entry, or the copy size becomes negative.
            Name[] dataCopy = new Name[data.length-1];
            System.arraycopy(data,0, dataCopy,0, data.length-1);

            Metrics.event("profile_action", profiles.profile.id.intValue());

            ListVertical listView = findViewById(R.id.listView);
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Only a click acts. The camera menu's ids are shifted, so they go through
            // actionCamera; otherwise the id goes straight to action.
            ApiViewAdapter adapter = new ApiViewAdapter<>(dataCopy, (View view, JObject item, FocusType focusType) -> {
                if (focusType == FocusType.click) {
                    if (camera)
                        actionCamera((int) item.getId());
                    else
                        action((int) item.getId());
                    // The dialog closes right after the action starts, so the profile callbacks
                    // and the camera or gallery results arrive after it is gone.
                    dismiss();
                }
            }, DialogItemHolder.class, data[0].getId(), true);
            listView.setAdapter(adapter);
        }
        // Unlike out, the cancel button is not null-checked, so the layout must contain it.
        findViewById(R.id.btnCancel).setOnClickListener(view -> {
            dismiss();
        });

    }

    /**
     * Maps camera-menu ids onto action: 0 and 1 pass through, 2 takes a photo and 3 picks from the
     * gallery. 4 and 5 shift down by two, so id 4 becomes action(2), rename, and id 5 becomes
     * action(3), delete; any other id does nothing.
     */
    protected void actionCamera(int item) {
        switch (item) {
            case 0:
            case 1:
                action(item);
                break;
            case 2:
                dispatchTakePictureIntent();
                break;
            case 3:
                dispatchTakePhotoIntent();
                break;
            case 4:
                action(2);
                break;
            case 5:
                action(3);
                break;
        }
    }


    /**
     * Absolute path of the last temp image created for the camera; it is static, so it stays
     * readable after the dialog is dismissed.
     */
    protected static String mCameraFileName;

    public static String getCameraFileName() {
        return mCameraFileName;
    }

    /**
     * Creates an empty .jpg in the app's external Pictures directory, named from the profile id
     * plus a random part, and records its path in mCameraFileName. File.createTempFile throws
     * IllegalArgumentException if the id is shorter than three characters, and uses the system
     * temp directory if getExternalFilesDir returns null.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        File image = File.createTempFile(
                ProfileActionDialog.this.profiles.id,  /* prefix */
                ".jpg",         /* suffix */
                ((Activity) activity).getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );

        // Save the file path
        mCameraFileName = image.getAbsolutePath();
        return image;
    }

    /**
     * Starts a camera app that writes into a fresh temp file. It does this only when some activity
     * handles ACTION_IMAGE_CAPTURE and the file could be created; otherwise it only logs.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
// Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(((Activity) activity).getPackageManager()) != null) {
// Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
// Error occurred while creating the File
                Log.e(TAG, "dispatchTakePictureIntent: createImageFile failed", ex);
            }
// Continue only if the File was successfully created
            if (photoFile != null) {
                // getUriForFile throws IllegalArgumentException if no FileProvider with this
                // authority covers the file's directory.
                Uri photoURI = FileProvider.getUriForFile(getContext(), "ag.tv.a24h.mobile.fileProvider", photoFile);

                Log.i(TAG, "dispatchTakePictureIntent:" + photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // On API 21 and below, the URI is also put into the clip data with read and write
                // grants so the camera app may write to it.
                if (Build.VERSION.SDK_INT <= 21) {
                    takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // Launched from the current activity with the camera_photo request code, so the
                // result reaches that activity's onActivityResult, not this dialog.
                WinTools.CurrentActivity().startActivityForResult( takePictureIntent, ActivityResult.camera_photo.index());
            }
        }
    }

    /**
     * Static and uses no dialog state. With storage read permission it opens an image picker whose
     * crop extras ask for a 16 by 16 aspect, with request code gallery_photo. Without that
     * permission it only requests it under request_gallery_photo_access and does not open the
     * picker.
     */
    public static void dispatchTakePhotoIntent() {
        if (ActivityCompat.checkSelfPermission(WinTools.CurrentActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", 16);
            intent.putExtra("aspectY", 16);
            WinTools.CurrentActivity().startActivityForResult(
                    intent,
                    ActivityResult.gallery_photo.index());
        } else {
            ActivityCompat.requestPermissions(
                    WinTools.CurrentActivity(),
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    ActivityResult.request_gallery_photo_access.index());
        }
    }

    /**
     * Replaces the shown profile image; this needs the dialog's content view to be set.
     */
    public void changePhoto(Bitmap bitmap) {
        ImageView imageView = findViewById(R.id.imageProfile);
        imageView.setImageBitmap(bitmap);
    }


    public static ProfileActionDialog self;

    /**
     * A "profile_photo" event must carry a ProfileActivity.Photo under "obj", or the cast result
     * is null and reading its icon fails.
     */
    protected void onEvent(String action, long param, Intent intent) {
        super.onEvent(action, param, intent);
        if ("profile_photo".equals(action)) {
            ImageView imageView = findViewById(R.id.imageProfile);
            ProfileActivity.Photo newFile = (ProfileActivity.Photo) intent.getSerializableExtra("obj");
            imageView.setImageBitmap(newFile.icon);
        }
    }

    /**
     * Runs the profile command for a plain-menu id: 0 enters the profile and starts the app, 1
     * enters and saves it, 2 asks for a rename and 3 deletes. 4 or -1 only records a cancel
     * metric, and any other id does nothing.
     */
    protected void action(int item) {
        switch (item) {
            case 0:
                Metrics.event("profile_action_enter", profiles.profile.id.intValue());
                profiles.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles profiles) {
                        // Marks the dialog's own profile as current, not the callback argument,
                        // before sending the event.
                        Profiles.current = ProfileActionDialog.this.profiles;
                        action("startApplication", 0);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        // Load failures go to the global error handler with level 2, and
                        // Profiles.current is left unchanged.
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                });
                break;
            case 1:
                Metrics.event("profile_action_enter_save", profiles.profile.id.intValue());
                profiles.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles profiles) {
                        Profiles.current = ProfileActionDialog.this.profiles;
                        action("save_profile", 0);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                });
                break;
            case 2:
                Metrics.event("profile_action_rename", profiles.profile.id.intValue());
                action("change_name", 0, profiles);
                break;
            case 3:
                // With parental controls on, deletion goes through a code prompt; otherwise it
                // runs at once.
                if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")) {
                    NumbersDialog.run(
                            (EventsActivity) getActivity(),
                            getContext().getString(R.string.password_enter_title_dialog),
                            new NumbersDialog.Result() {
                                @Override
                                public boolean onSubmit(String value) {
                                    // The entered value must exactly equal the account's parental
                                    // code. A mismatch reports an error, shows a toast when an
                                    // activity is attached, and returns false to NumbersDialog.
                                    boolean result = value.equals(Users.user.parental_code);
                                    if (result == false) {
                                        GlobalVar.GlobalVars().error(new Message(getContext().getString(R.string.settings_password_error)), 4);
                                        if (getActivity() != null)
                                            Toasty.error(getContext(), getContext().getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                    }
                                    return result;
                                }

                                @Override
                                public void onHide() {
                                    deleteProfile();
                                }
                            });
                } else {
                    deleteProfile();
                }
                break;
            case 4:
            case -1:
                Metrics.event("profile_action_cancel", profiles.profile.id.intValue());
                break;
        }
    }

    /**
     * Asks Profiles.delete to remove the dialog's profile. On success it clears Profiles.current
     * if it has the same id and sends "reload" with the deleted profile; on failure it reports the
     * error with level 4.
     */
    protected void deleteProfile() {
        Metrics.event("profile_action_delete", profiles.profile.id.intValue());
        profiles.delete(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profiles) {
                // Compares ids, not references, so a separately loaded copy of the same profile is
                // also cleared.
                if (Profiles.current != null && Profiles.current.id.equals(ProfileActionDialog.this.profiles.id))
                    Profiles.current = null;
                action("reload", 0, ProfileActionDialog.this.profiles);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }

}
