/*
 * Fragment for writing a text note, optionally over a photo, and handing the result out as events.
 * The arguments set by newInstance decide whether an intro overlay is shown (the PRODUCT_FLAVOR
 * key is present) and whether photo attaching is offered; onActivityCreated reads them, binds the
 * views through initializeViews, then sets up the overlay and the photo controls. Attaching a
 * photo opens a chooser for a gallery pick or a camera capture, and onActivityResult resolves a
 * file path and draws that photo, lightened over white, into the background image view. postNote,
 * reached from the options menu or the tablet action bar icon, posts either a NotePostedEvent with
 * the text or, once a photo is attached, writes the shown bitmap to a file and posts a
 * PhotosSelectedEvent describing it.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.NotePostedEvent;
import com.synetro.android.events.PhotosSelectedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.utils.Utils;

import java.io.File;
import java.util.TreeSet;

public class PostNoteFragment extends TabletFragment {
    /**
     * Matched in onActivityResult so that results of other requests are ignored.
     */
    private static final int REQUEST_CODE_ATTACH_PHOTO_TO_NOTE = 12;
    private static final String PNG_EXTENSION = ".png";
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String PRODUCT_FLAVOR = "product_flavor";
    private static final String PHOTO_ADDITION_ENABLED = "photo_addition_enabled";
    private static final String IMAGE_INTENT_TYPE = "image/*";
    /**
     * Bundle key under which the dismissal survives recreation of the fragment.
     */
    private static final String HAS_DISMISSED_OVERLAY = "hasDismissedOverlay";
    /**
     * Passed as the overlay font size in both NotePostedEvent and PhotoInformation.
     */
    private static final float FONT_ASPECT_RATIO = 0.107f;
    private static final int NOTE_FIELD_SP = 29;
    /**
     * Set true only when the arguments contain PRODUCT_FLAVOR; it also stops initializeViews from
     * focusing the note and raising the keyboard, so it must be set before initializeViews runs.
     */
    private boolean shouldShowOverlay = false;
    private boolean hasDismissedOverlay;

    @InjectView(R.id.overlay_container)
    RelativeLayout overlayContainer;
    @InjectView(R.id.note_container)
    View noteContainer;
    @InjectView(R.id.attach_photo)
    View attachPhoto;
    @InjectView(R.id.current_date)
    TextView currentDate;
    @InjectView(R.id.note_field)
    EditText noteField;
    @InjectView(R.id.background_photo)
    ImageView backgroundPhoto;

    /**
     * Set in beginAttachPhoto before the chooser opens, and read and cleared in onActivityResult
     * when the result carries no URI.
     */
    private String cameraPath;
    /**
     * Chooses the branch in postNote; it is set true in loadMaskedBitmapIntoView and nothing here
     * sets it back to false.
     */
    private boolean hasAddedBackgroundImage = false;
    /**
     * Kept after attaching so that saveMaskedBitmapToFile can decide PNG or not from its
     * extension.
     */
    private String currentPhotoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitleResource = R.string.add_note;
        hasDarkened = true;
    }

    /**
     * Only this factory stores PRODUCT_FLAVOR; its presence, not its value, turns the overlay on,
     * and with no PHOTO_ADDITION_ENABLED key photo attaching stays off.
     */
    public static PostNoteFragment newInstance(String clusterName, ClusterApplication.PRODUCT_FLAVOR productFlavor) {
        PostNoteFragment fragment = new PostNoteFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putString(CLUSTER_NAME, clusterName);
        args.putSerializable(PRODUCT_FLAVOR, productFlavor);
        return fragment;
    }

    /**
     * Stores no PRODUCT_FLAVOR, so the overlay never shows; photo attaching follows the flag.
     */
    public static PostNoteFragment newInstance(String clusterName, boolean enablePhotoAddition) {
        PostNoteFragment fragment = new PostNoteFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putString(CLUSTER_NAME, clusterName);
        args.putBoolean(PHOTO_ADDITION_ENABLED, enablePhotoAddition);
        return fragment;
    }

    @Override
    protected View getSubView() {
        // Posted on each inflation of the layout; onDestroyView posts the matching
        // TogglePostButtonEvent(false, true).
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_post_note, null);
    }

    @Override
    public void onDestroyView() {
        eventBus.post(new TogglePostButtonEvent(false, true));
        super.onDestroyView();
    }

    /**
     * Order matters: arguments and saved state are read first, because initializeViews checks
     * shouldShowOverlay, and views are bound before the overlay and photo controls touch them.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        boolean enablePhotoAddition = false;
        if (arguments != null) {
            if (arguments.containsKey(PRODUCT_FLAVOR)) {
                shouldShowOverlay = true;
            }
            if (arguments.containsKey(PHOTO_ADDITION_ENABLED)) {
                enablePhotoAddition = arguments.getBoolean(PHOTO_ADDITION_ENABLED);
            }
        }
        if (savedInstanceState != null) {
            hasDismissedOverlay = savedInstanceState.getBoolean(HAS_DISMISSED_OVERLAY);
        }
        initializeViews();
        // arguments is non-null here, because shouldShowOverlay is only set inside the arguments
        // check above.
        if (shouldShowOverlay && !hasDismissedOverlay) {
            final String groupName;
            if (arguments.containsKey(CLUSTER_NAME)) {
                groupName = arguments.getString(CLUSTER_NAME);
            } else {
                // With no CLUSTER_NAME the invite text below is formatted with "Group".
                groupName = "Group";
            }
            hideKeyboard();

            // Height is read before the action bar is hidden, so the dismiss handler can restore
            // the container's top padding to it.
            final int actionBarHeight = getActivity().getActionBar().getHeight();
            getActivity().getActionBar().hide();

            // With attachToRoot true, inflate returns the root, so overlayView is overlayContainer
            // itself with the overlay layout added as its child.
            RelativeLayout overlayView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.create_cluster_overlay, overlayContainer, true);
            getView().findViewById(R.id.child_fragment_container).setPadding(0, 0, 0, 0);

            TextView overlayTitle = (TextView) overlayView.findViewById(R.id.create_overlay_title);
            TextView overlayMessage = (TextView) overlayView.findViewById(R.id.create_overlay_message);
            overlayTitle.setText(R.string.create_cluster_intro_post_title);
            overlayMessage.setText(R.string.create_cluster_intro_post_message);

            final View dismissButton = overlayView.findViewById(R.id.dismiss_overlay);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saved in onSaveInstanceState, so the overlay is not shown again after
                    // recreation.
                    hasDismissedOverlay = true;
                    getActivity().getActionBar().show();
                    getView().findViewById(R.id.child_fragment_container).setPadding(0, actionBarHeight, 0, 0);
                    getView().findViewById(R.id.create_trip_overlay_container).setVisibility(View.GONE);
                }
            });
            noteField.setText(resources.getString(R.string.default_invite_message, groupName));
        }
        // Without the PHOTO_ADDITION_ENABLED key this stays false, so the attach button and date
        // are hidden.
        if (enablePhotoAddition) {
            enablePhotoAddition();
        } else {
            disablePhotoAddition();
        }
    }

    private void disablePhotoAddition() {
        attachPhoto.setVisibility(View.GONE);
        currentDate.setVisibility(View.GONE);
    }

    private void enablePhotoAddition() {
        attachPhoto.setVisibility(View.VISIBLE);
        currentDate.setVisibility(View.VISIBLE);
        setCurrentDate();
        attachPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginAttachPhoto();
            }
        });
    }

    private void setCurrentDate() {
        Time time = new Time();
        time.setToNow();
        // Formats as the full month name, two-digit day and four-digit year.
        String todaysDate = time.format("%B %d, %Y");
        currentDate.setText(todaysDate);
    }

    /**
     * Builds a chooser whose main intent picks an image from the gallery, with a camera capture
     * offered as an extra initial choice. The capture is told to write to a public DCIM file named
     * from the current milliseconds, so at 1000 ms the file is "1000.png"; that path is kept in
     * cameraPath because a capture result may not carry a URI.
     */
    private void beginAttachPhoto() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType(IMAGE_INTENT_TYPE);
        galleryIntent.setAction(Intent.ACTION_PICK);
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String chooserTitle = resources.getString(R.string.select_take_picture);
        Intent chooser = Intent.createChooser(galleryIntent, chooserTitle);
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String imageFileName = String.valueOf(System.currentTimeMillis()).concat(PNG_EXTENSION);
        File outputFile = new File(f, imageFileName);
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));

        cameraPath = outputFile.getAbsolutePath();

        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {photoIntent});
        startActivityForResult(chooser, REQUEST_CODE_ATTACH_PHOTO_TO_NOTE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(HAS_DISMISSED_OVERLAY, hasDismissedOverlay);
    }

    @Override
    protected void setupTabletUI() {
        super.setupTabletUI();
        // On tablets the dialog action bar icon is made visible and posts the note, in the same
        // way as the options menu item.
        View actionbarIcon = dialogActionbarContainer.findViewById(R.id.dialog_actionbar_icon);
        actionbarIcon.setVisibility(View.VISIBLE);
        actionbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postNote();
            }
        });
    }

    @Override
    protected void setupActionbar() {
        super.setupActionbar();
        getActivity().getActionBar().show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before inflating menu_add_note.
        menu.clear();
        inflater.inflate(R.menu.menu_add_note, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Posting does not consume the event; the item still goes to super and its result is
        // returned.
        if (item.getItemId() == R.id.action_post_note) {
            postNote();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeViews() {
        final View view = getView();
        // Clears any click listener on the root view before binding.
        view.setOnClickListener(null);
        ButterKnife.inject(this, view);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        noteField.setTypeface(typeface);
        if (!shouldShowOverlay) {
            noteField.requestFocus();
            // Focus is requested at once, but the keyboard is asked for 300 ms later.
            noteField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(noteField, 0);
                }
            }, 300);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and those of other requests leave the note unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ATTACH_PHOTO_TO_NOTE) {
            Uri selectedImageUri;
            String fileManagerString = null;
            String selectedImagePath = null;

            // A gallery pick returns a content URI. With no URI (a camera capture may send no
            // Intent, or one without data), the camera path is used once and then cleared.
            if (data != null && data.getData() != null) {
                selectedImageUri = data.getData();
                fileManagerString = selectedImageUri.getPath();
                selectedImagePath = getPath(selectedImageUri);
            } else if (cameraPath != null) {
                fileManagerString = cameraPath;
                cameraPath = null;
            }
            // Prefers the MediaStore file path; without one it falls back to the URI's own path or
            // the camera file path.
            attachBackgroundPhoto(selectedImagePath == null ? fileManagerString : selectedImagePath);
        }
    }

    /**
     * Returns the MediaStore DATA column of the first row, or null when the resolver returns no
     * cursor or no row. The cursor is always closed.
     */
    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * The note container is made transparent so the background photo shows through behind the
     * text.
     */
    private void attachBackgroundPhoto(String photoPath) {
        currentPhotoPath = photoPath;
        noteContainer.setBackgroundColor(resources.getColor(android.R.color.transparent));
        loadMaskedBitmapIntoView();
    }

    /**
     * Creates an ARGB_8888 bitmap the size of the photo, fills it white, then draws the photo over
     * it with the transparent_note_photo_white paint; the paint's alpha sets how much of the photo
     * shows over the white, and the result replaces the background image.
     */
    private void loadMaskedBitmapIntoView() {
        Bitmap originalBitmap = BitmapFactory.decodeFile(currentPhotoPath);
        Bitmap maskedBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(maskedBitmap);
        Paint whitePaint = new Paint();
        whitePaint.setColor(resources.getColor(R.color.White));
        Paint transparentPaint = new Paint();
        transparentPaint.setColor(resources.getColor(R.color.transparent_note_photo_white));
        Rect rect = new Rect();

        rect.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
        canvas.drawRect(rect, whitePaint);
        canvas.drawBitmap(originalBitmap, null, rect, transparentPaint);

        backgroundPhoto.setImageBitmap(maskedBitmap);
        hasAddedBackgroundImage = true;
    }

    /*
     * Returns the filename of the masked bitmap
     */
    private String saveMaskedBitmapToFile(){
        // Reads back the bitmap set by setImageBitmap in loadMaskedBitmapIntoView, so this only
        // works after a photo has been attached.
        Bitmap maskedBitmap = ((BitmapDrawable)backgroundPhoto.getDrawable()).getBitmap();

        // Takes the extension including the dot, for example "/a/b.png" gives ".png"; a path without
        // a dot is taken whole, so it is not PNG. The check is case-sensitive, so ".PNG" does not
        // count as PNG.
        String trimmedPhotoPath = currentPhotoPath.substring(Math.max(0, currentPhotoPath.lastIndexOf('.')));
        boolean isPng = trimmedPhotoPath.equals(PNG_EXTENSION);

        // Passed to Utils.writeBitmapToFile together with the PNG flag.
        float photoQuality = 80.f;

        return Utils.writeBitmapToFile(context, maskedBitmap, isPng, photoQuality);
    }

    /**
     * Writes the shown bitmap to a file, then decodes only its bounds (inJustDecodeBounds) to
     * learn width, height and MIME type without loading the pixels. The photo time is in whole
     * seconds, so 1500 ms becomes 1, and the note text rides along as overlay text in a
     * one-element set posted on the event bus.
     */
    private void savePhoto(String overlayText) {
        String filename = saveMaskedBitmapToFile();

        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, o);

        int originalWidth = o.outWidth;
        int originalHeight = o.outHeight;
        String mimeType = o.outMimeType;

        PhotoInformation photoInformation = new PhotoInformation();
        photoInformation.setOriginalAssetUrl(filename);
        photoInformation.setOriginalWidth(originalWidth);
        photoInformation.setOriginalHeight(originalHeight);
        photoInformation.setMimeType(mimeType);
        photoInformation.setPhotoTime(System.currentTimeMillis() / 1000);
        photoInformation.setOverlayText(overlayText);
        photoInformation.setOverlayFontSize(FONT_ASPECT_RATIO);
        photoInformation.setCameraPhoto(true);

        TreeSet<PhotoInformation> photosToUpload = new TreeSet<PhotoInformation>();
        photosToUpload.add(photoInformation);

        eventBus.post(new PhotosSelectedEvent(photosToUpload));
    }

    /**
     * An empty note only shows a toast; otherwise the text goes out as a photo when one is
     * attached or as a plain note, and the keyboard is hidden only after a post.
     */
    private void postNote() {
        String note = noteField.getText().toString();
        if (note != null && !note.isEmpty()) {
            if (hasAddedBackgroundImage) {
                savePhoto(note);
            } else {
                eventBus.post(new NotePostedEvent(note, FONT_ASPECT_RATIO));
            }
            hideKeyboard();
        } else {
            Toast.makeText(context, "Please enter a note to post.", Toast.LENGTH_SHORT).show();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the note field's window token, so views must already be bound, as they are after
        // initializeViews.
        imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
    }
}
