/*
 * Shows a bottom-sheet menu for sending an image to Facebook, to WhatsApp or to any app through a
 * chooser, or for saving it to the device's Pictures folder. showSaveSharePopup is the entry
 * point, and it refuses to open when storage write permission is missing; callers can use
 * haveStoragePermission and askForStoragePermission to obtain that permission first. Each menu
 * action also reports the image through the LikeImage interface on a new thread when the host
 * activity implements it. A SharedPreferences counter, shared by the WhatsApp and chooser paths,
 * decides when a text line is attached to shared images.
 */
package com.selnebex.SMSAddict;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.kennyc.bottomsheet.menu.BottomSheetMenu;
import com.selnebex.SMSAddict.activities.GalleryActivity;
import com.selnebex.SMSAddict.activities.ImageActivity;
import com.selnebex.SMSAddict.activities.ImagesActivity;
import com.selnebex.SMSAddict.activities.MainActivity;
import com.selnebex.SMSAddict.activities.MainGalleryActivity;
import com.selnebex.SMSAddict.interfaces.LikeImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CommonImageFunctions {
    private static final String SHARE_PREFERENCE       = "share_pref";
    private static final String SHARE_TRIGER_VALUE     = "share_triger";
    /**
     * Counter value at which canShareLabel starts returning true.
     */
    private static final int SHARE_TRIGER              = 4;

    /**
     * Counts calls in preferences and returns false, bumping the counter, until the stored value
     * equals SHARE_TRIGER. The first four calls read 0, 1, 2 and 3 and return false; the fifth
     * reads 4 and returns true. Because the counter is no longer bumped after that, every later
     * call also returns true.
     */
    private static boolean canShareLabel(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(SHARE_PREFERENCE, Activity.MODE_PRIVATE);
        int shareTriger = preferences.getInt(SHARE_TRIGER_VALUE, 0);
        SharedPreferences.Editor ed = preferences.edit();

        if (shareTriger == SHARE_TRIGER) {
            return true;
        } else {
            ed.putInt(SHARE_TRIGER_VALUE, shareTriger + 1);
            // apply writes to disk asynchronously, but the in-memory preferences hold the new
            // value at once, so the next call reads it.
            ed.apply();
            return false;
        }

    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult with the given id as the
     * request code.
     */
    public static void askForStoragePermission(Activity context, int id) {
        ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                id);
    }

    public static boolean haveStoragePermission(Activity context) {
        return (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns false without showing anything when write permission is missing, so the caller can
     * request it and try again; returns true once the sheet is shown. The chosen item is handled
     * later in the listener, after this method has returned. id appears in the sheet title and
     * names the saved file, and title becomes the MediaStore title.
     */
    public static boolean showSaveSharePopup(final Activity context, final Bitmap img, final String title, final String id, final boolean fromGallery) {
        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // The items come from R.menu.sheet_menu; each id looked up below must exist there, or
        // findItem returns null.
        final BottomSheetMenu menu = new BottomSheetMenu(context);
        new MenuInflater(context).inflate(R.menu.sheet_menu, menu);
        menu.findItem(R.id.save).setIcon(new IconDrawable(context, Iconify.IconValue.fa_download)
                .colorRes(R.color.darkgray)
                .sizeDp(35));
        menu.findItem(R.id.facebook).setIcon(new IconDrawable(context, Iconify.IconValue.fa_facebook_official)
                .colorRes(R.color.darkgray)
                .sizeDp(35));
        menu.findItem(R.id.whatsapp).setIcon(new IconDrawable(context, Iconify.IconValue.fa_whatsapp)
                .colorRes(R.color.darkgray)
                .sizeDp(35));
        menu.findItem(R.id.more).setIcon(new IconDrawable(context, Iconify.IconValue.fa_ellipsis_h)
                .colorRes(R.color.darkgray)
                .sizeDp(35));

        new BottomSheet.Builder(context).setMenu(menu).setTitle("Share Image #" + id + " to:").setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown() {
                // Called when the BottomSheet is visible.
            }

            @Override
            public void onSheetItemSelected(MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.facebook:
                        // The like call runs off the UI thread, so it can finish before, during or
                        // after the share dialog opens.
                        new Thread() {
                            public void run() {
                                if (context instanceof LikeImage)
                                    ((LikeImage) context).likeImage(id, context, false, true);
                            }
                        }.start();
                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(img)
                                .build();
                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .build();
                        // fromGallery chooses which set of activity types is checked for a
                        // Facebook message dialog. A context of any other type gets no dialog,
                        // although the like thread has already been started.
                        if (!fromGallery) {
                            if (context instanceof ImagesActivity)
                                ((ImagesActivity) context).getMessageDialog().show(content);
                            else if (context instanceof ImageActivity)
                                ((ImageActivity) context).getMessageDialog().show(content);
                            else if (context instanceof MainActivity)
                                ((MainActivity) context).getMessageDialog().show(content);
                        } else {
                            if (context instanceof GalleryActivity)
                                ((GalleryActivity) context).getMessageDialog().show(content);
                            else if (context instanceof MainGalleryActivity)
                                ((MainGalleryActivity) context).getMessageDialog().show(content);
                        }
                        break;
                    case R.id.more:
                        shareImage(context, img, title);
                        new Thread() {
                            public void run() {
                                if (context instanceof LikeImage)
                                    ((LikeImage) context).likeImage(id, context, false, true);
                            }
                        }.start();
                        break;
                    case R.id.save:
                        SaveImage(context, img, id);
                        new Thread() {
                            public void run() {
                                if (context instanceof LikeImage)
                                    ((LikeImage) context).likeImage(id, context, false, true);
                            }
                        }.start();
                        break;
                    case R.id.whatsapp:
                        try {
                            // Writes the bitmap as a full-quality JPEG into a new MediaStore row,
                            // so the receiving app can read it through a content URI.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, title);
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                            try {
                                OutputStream outstream;
                                outstream = context.getContentResolver().openOutputStream(uri);
                                img.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                                outstream.close();
                            } catch (Exception e) {
                                System.err.println(e.toString());
                            }

                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            // setPackage limits the send to WhatsApp. If WhatsApp is not
                            // installed, startActivity throws ActivityNotFoundException, which is
                            // caught below, and the like thread is never started.
                            share.setPackage("com.whatsapp");
                            if (canShareLabel(context))
                                share.putExtra(Intent.EXTRA_TEXT, "via share-site.example");
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType("image/jpeg");
                            // Grants the receiving app read access to the content URI in
                            // EXTRA_STREAM.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(share);

                            new Thread() {
                                public void run() {
                                    if (context instanceof LikeImage)
                                        ((LikeImage) context).likeImage(id, context, false, true);
                                }
                            }.start();
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "Whatsapp not found on this device.", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }

            @Override
            public void onSheetDismissed(int i) {

            }


        }).setNegativeButton(R.string.cancel).show();
        return true;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to Pictures/<app_name>/<id>.jpg, for example 17.jpg
     * for id "17", and replaces any earlier file with the same id. It then asks the media scanner
     * to index the file. Failures are only printed, and no success toast is shown in that case.
     */
    private static void SaveImage(Context context, Bitmap bitmap, String id) {
        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        File myDir = new File(root + "/"+
                context.getResources().getString(R.string.app_name));
        // mkdirs returns false when the folder already exists; the result is not checked because
        // FileOutputStream throws on its own if the folder is missing.
        myDir.mkdirs();
        String fname = id + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            Toast.makeText(context, "Image saved successfully", Toast.LENGTH_LONG).show();
            galleryAddPic(context, Uri.parse("file://" + file.getPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void galleryAddPic(Context context, Uri contentUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Performs the same MediaStore write as the WhatsApp path, but sends the intent through a
     * system chooser, so the user can pick any app that accepts images.
     */
    public static void shareImage(Activity context, Bitmap img, String title) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try {
            OutputStream outstream;
            outstream = context.getContentResolver().openOutputStream(uri);
            img.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
            outstream.close();
        } catch (Exception e) {
            System.err.println(e.toString());
        }

        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Each share through here also advances the shared counter until it reaches SHARE_TRIGER.
        if (canShareLabel(context))
            share.putExtra(Intent.EXTRA_TEXT, "via share-site.example");
        context.startActivity(Intent.createChooser(share, "Share Image"));
    }
}
