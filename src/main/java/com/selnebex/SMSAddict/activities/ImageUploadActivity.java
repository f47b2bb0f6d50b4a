/*
 * Lets the user pick one image, either from a share intent or from the gallery picker, and
 * compresses it. The user then attaches tags from a catalogue the server sends, picks a language,
 * accepts the terms and uploads everything as a multipart POST. onCreate wires the views, takes in
 * a shared image and calls getTags, which fills parentTags, the help and terms texts and the tag
 * limit. The two chooser dialogs write tagsList and languagesList, and they show the upload and
 * terms rows only when both lists are non-empty. Checking the terms box enables the upload row.
 * UploadFileToServer then sends compressedImagePath, the caption, the source and the joined tag
 * ids on a worker thread, reporting progress through totalSize, and shows the server's alert.
 */
package com.selnebex.SMSAddict.activities;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.CommonImageFunctions;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.Utils;
import com.selnebex.SMSAddict.entities.AndroidMultiPartEntity;
import com.selnebex.SMSAddict.entities.TagState;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.json.ImageTag;
import com.selnebex.SMSAddict.entities.json.ImageTagListResult;
import com.selnebex.SMSAddict.entities.json.ParentImageTag;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetImagesTagsRequest;
import com.selnebex.SMSAddict.network.requests.UploadImageRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Holds the whole upload form as one screen. The fields below are shared state between the view
 * setup, the chooser dialogs and the upload task, so a change to one flow usually touches the
 * others.
 */
public class ImageUploadActivity extends BaseActivity {

    /**
     * These sections are switched between visible and gone by onCreate, onActivityResult, the
     * yes/no handlers and startOver. That switching moves the screen between the empty state, the
     * filled form and the duplicate notice.
     */
    private LinearLayout llSelectImage, llAssignTag, llAssignLanguages,
            llUpload, llBottomSection, llFoundDupli, llLoading, llTryAgain, llTextNum, llTerms;
    private RelativeLayout rlLoading;
    private FlexboxLayout llTags, llLanguages;
    private TextView tvTapToUpload, tvAssignTag, tvAssignLanguages, tvTapToRemove, tvNumTag, tvHelp, tvRightBracket, tvUpload, tvTerms;
    private ImageView ivAssignTag, ivAssignLanguages, ivImageIcon, ivStartOver, ivImage;
    /**
     * Holds the path returned by Utils.compressImage for a shared or picked image, and the upload
     * reads the file at this path. It is null until an image has been chosen, and a new pick
     * overwrites it.
     */
    private String compressedImagePath;
    private EditText etCaption, etSource;
    private ScrollView scrollView;
    /**
     * Request code that onActivityResult matches to recognise the gallery picker's result.
     */
    private static final int LOAD_IMAGE_CODE = 1;
    /**
     * Request code handed to CommonImageFunctions when storage permission has to be asked for.
     */
    private static final int RC_STORAGE_PERMISSION = 32;
    private DataLoadingUtils dataLoadingUtils;
    /**
     * Both texts are null until getTags has answered, so the help and terms dialogs have no text
     * before then.
     */
    private String helpText, termsText;

    /**
     * Holds the tags committed with Update in the tag dialog, which lets at most
     * tagsUploadingLimit be ticked. Their ids come first in the "tags" upload field, and the
     * language ids follow.
     */
    private List<ImageTag> tagsList;
    /**
     * Holds the language picked in the language dialog. Each pick there clears the list first, so
     * the dialog leaves at most one entry.
     */
    private List<ImageTag> languagesList;
    /**
     * Tag catalogue from getTags. It stays null until a successful response, and while it is null
     * both choosers start a reload instead of opening.
     */
    private List<ParentImageTag> parentTags;
    /**
     * Limit on ticked tags in the tag dialog. It starts at 3, and getTags replaces it with the
     * server's value and refreshes tvNumTag.
     */
    private int tagsUploadingLimit = 3;
    private CheckBox cbTerms;
    private NumberProgressBar progressBar;
    /**
     * Byte length of the multipart body. uploadFile sets it before sending, and the progress
     * listener divides by it to get a percentage.
     */
    long totalSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_upload);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.image_upload));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        llSelectImage = (LinearLayout) findViewById(R.id.llSelectImage);
        llAssignTag = (LinearLayout) findViewById(R.id.llAssignTag);
        llAssignLanguages = (LinearLayout) findViewById(R.id.llAssignLanguages);
        llTags = (FlexboxLayout) findViewById(R.id.llTags);
        llLanguages = (FlexboxLayout) findViewById(R.id.llLanguages);
        llUpload = (LinearLayout) findViewById(R.id.llUpload);
        // The upload row starts disabled, and only the terms checkbox listener turns it on.
        llUpload.setEnabled(false);
        llBottomSection = (LinearLayout) findViewById(R.id.llBottomSection);
        llFoundDupli = (LinearLayout) findViewById(R.id.llFoundDupli);
        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        llTryAgain = (LinearLayout) findViewById(R.id.llTryAgain);
        llTextNum = (LinearLayout) findViewById(R.id.llTextNum);
        llTerms = (LinearLayout) findViewById(R.id.llTerms);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        etCaption = (EditText) findViewById(R.id.etCaption);
        etSource = (EditText) findViewById(R.id.etSource);
        progressBar = (NumberProgressBar) findViewById(R.id.progressBar);

        tvTapToUpload = (TextView) findViewById(R.id.tvTapToUpload);
        tvTapToUpload.setTypeface(GlobalVariables.getSignikaTypeface(this));

        tvAssignTag = (TextView) findViewById(R.id.tvAssignTag);
        tvAssignTag.setTypeface(GlobalVariables.getSignikaTypeface(this));

        tvAssignLanguages = (TextView) findViewById(R.id.tvAssignLanguages);
        tvAssignLanguages.setTypeface(GlobalVariables.getSignikaTypeface(this));

        tvTapToRemove = (TextView) findViewById(R.id.tvTapToRemove);
        tvTapToRemove.setTypeface(GlobalVariables.getSignikaTypeface(this));

        tvNumTag = (TextView) findViewById(R.id.tvNumTag);
        tvNumTag.setTypeface(GlobalVariables.getSignikaTypeface(this));
        // The limit text ends with " (". getTags rewrites this text the same way once the server's
        // limit is known.
        tvNumTag.setText(getResources().getString(R.string.tags_num, tagsUploadingLimit) + " (");

        tvHelp = (TextView) findViewById(R.id.tvHelp);
        tvHelp.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvHelp.setPaintFlags(tvHelp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Shows helpText in a dialog whose OK button only closes it.
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(ImageUploadActivity.this).create();
                alertDialog.setMessage(helpText);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });

        tvRightBracket = (TextView) findViewById(R.id.tvRightBracket);
        tvRightBracket.setTypeface(GlobalVariables.getSignikaTypeface(this));

        tvUpload = (TextView) findViewById(R.id.tvUpload);
        tvUpload.setTypeface(GlobalVariables.getSignikaTypeface(this));

        cbTerms = (CheckBox) findViewById(R.id.cbTerms);
        cbTerms.setTypeface(GlobalVariables.getSignikaTypeface(this));
        // While the show-terms flag is set, any change to the box opens the terms dialog instead
        // of enabling upload, and the box ends up unchecked. The dialog's OK button then checks
        // it; by then the flag is cleared, so that change goes through the else branch and enables
        // the upload row. Once the flag is cleared, checking or unchecking the box directly
        // enables or disables the upload row.
        cbTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (GlobalVariables.isShowImageTerms(ImageUploadActivity.this)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(ImageUploadActivity.this).create();
                    alertDialog.setMessage(termsText);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    cbTerms.setChecked(true);
                                }
                            });
                    alertDialog.show();
                    // The flag is cleared first, so the unchecking below takes the else branch.
                    GlobalVariables.setShowImageTerms(false, ImageUploadActivity.this);
                    cbTerms.setChecked(false);

                } else {
                    // Uploading is possible only while the terms box is ticked; unticking it
                    // disables the row again.
                    llUpload.setEnabled(isChecked);
                }
            }
        });

        tvTerms = (TextView) findViewById(R.id.tvTerms);
        tvTerms.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvTerms.setPaintFlags(tvTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Reading the terms through this link also clears the show-terms flag. After that, the
        // checkbox enables upload directly and does not show the dialog first.
        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(ImageUploadActivity.this).create();
                alertDialog.setMessage(termsText);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
                GlobalVariables.setShowImageTerms(false, ImageUploadActivity.this);
            }
        });

        ivAssignTag = (ImageView) findViewById(R.id.ivAssignTag);
        ivAssignTag.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_plus).color(Color.GRAY));

        ivAssignLanguages = (ImageView) findViewById(R.id.ivAssignLanguages);
        ivAssignLanguages.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_plus).color(Color.GRAY));

        ivImageIcon = (ImageView) findViewById(R.id.ivImageIcon);
        ivImageIcon.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_image)
                .color(ContextCompat.getColor(this, R.color.separator)));

        ivStartOver = (ImageView) findViewById(R.id.ivStartOver);
        ivStartOver.setImageDrawable(new IconDrawable(
                this, Iconify.IconValue.fa_repeat).color(Color.WHITE).actionBarSize());
        ivStartOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startOver asks for confirmation before clearing anything.
                startOver();
            }
        });

        ivImage = (ImageView) findViewById(R.id.ivImage);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // Both lists exist before getTags or any chooser can run, because the choosers and the
        // upload read them.
        tagsList = new ArrayList<>();
        languagesList = new ArrayList<>();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only an ACTION_SEND intent whose MIME type starts with "image/" and that carries a
        // stream URI is handled. Any other launch opens the empty form.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri inputUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (inputUri != null) {
                    // Compression runs on the main thread before the preview appears. Glide then
                    // loads the compressed file, so the preview shows the same file that will be
                    // uploaded.
                    compressedImagePath = Utils.compressImage(inputUri, this);

                    llSelectImage.setVisibility(View.GONE);

                    ivImage.setVisibility(View.VISIBLE);
                    Glide.with(this)
                            .load(compressedImagePath)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.color.transparent)
                            .into(ivImage);

                    // Reveals the same form sections that onActivityResult reveals for a picked
                    // image.
                    etCaption.setVisibility(View.VISIBLE);
                    etSource.setVisibility(View.VISIBLE);
                    llAssignTag.setVisibility(View.VISIBLE);
                    llAssignLanguages.setVisibility(View.VISIBLE);
                    llBottomSection.setVisibility(View.VISIBLE);
                    llTextNum.setVisibility(View.VISIBLE);
                    ivStartOver.setVisibility(View.VISIBLE);
                }
            }
        }

        // DataLoadingUtils switches between the scroll view, the loading view and the try-again
        // view. getTags' callbacks and the choosers call its updateState, so it has to be built
        // before getTags is called.
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(this));
        dataLoadingUtils = new DataLoadingUtils(scrollView, llLoading, llTryAgain);

        getTags();
        initBaseViews();
    }

    /**
     * If storage permission is missing, this tap only requests it and does not open the picker.
     * Otherwise it opens the gallery picker, whose result arrives in onActivityResult under
     * LOAD_IMAGE_CODE.
     */
    public void onClickSelectImage(View view) {
        if (!CommonImageFunctions.haveStoragePermission(this)) {
            CommonImageFunctions.askForStoragePermission(this, RC_STORAGE_PERMISSION);
        } else {

            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/* ");
            startActivityForResult(photoPickerIntent, LOAD_IMAGE_CODE);
        }
    }

    /**
     * Same steps as onClickSelectImage. A new pick replaces the compressed path and the preview
     * but keeps the caption, source, tags and language already entered.
     */
    public void onClickChangeImage(View view) {
        if (!CommonImageFunctions.haveStoragePermission(this)) {
            CommonImageFunctions.askForStoragePermission(this, RC_STORAGE_PERMISSION);
        } else {

            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/* ");
            startActivityForResult(photoPickerIntent, LOAD_IMAGE_CODE);
        }
    }

    /**
     * Stops the preview from reacting to clicks, shows the start-over button and scrolls down to
     * the rest of the form.
     */
    public void onClickCheckDuplicates(View view) {

        ivImage.setClickable(false);
        ivStartOver.setVisibility(View.VISIBLE);
        // Animates the ScrollView's scrollY property from its current value to
        // scrollView.getBottom() over 800 ms. The same scroll is repeated after each yes/no answer
        // and after each chooser commits.
        ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getBottom());
        animator.setDuration(800);
        animator.start();
    }

    /**
     * Hides the tagging form and the upload section and shows the duplicate-found section instead.
     */
    public void onClickYes(View view) {

        llAssignTag.setVisibility(View.GONE);
        llAssignLanguages.setVisibility(View.GONE);
        llBottomSection.setVisibility(View.GONE);
        llTextNum.setVisibility(View.GONE);
        llFoundDupli.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofInt(
                scrollView, "scrollY", scrollView.getBottom());
        animator.setDuration(800);
        animator.start();
    }


    /**
     * Reverses onClickYes: the tagging form and the upload section come back and the duplicate
     * section is hidden.
     */
    public void onClickNo(View view) {

        llAssignTag.setVisibility(View.VISIBLE);
        llAssignLanguages.setVisibility(View.VISIBLE);
        llBottomSection.setVisibility(View.VISIBLE);
        llTextNum.setVisibility(View.VISIBLE);
        llFoundDupli.setVisibility(View.GONE);

        ObjectAnimator animator = ObjectAnimator.ofInt(
                scrollView, "scrollY", scrollView.getBottom());
        animator.setDuration(800);
        animator.start();
    }


    public void onClickTryAnother(View view) {
        startOver();
    }

    /**
     * Asks for confirmation; only the positive button finishes the activity, and Cancel just
     * closes the dialog.
     */
    public void onClickExit(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.exit_page));
        alertDialog.setMessage(getString(R.string.exit_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }


    /**
     * Nothing is cleared until the user confirms. The positive button restores the empty form:
     * preview, caption, source, both tag lists and their chips, the terms box and the upload and
     * terms rows. parentTags and compressedImagePath are left as they are, so the catalogue is not
     * fetched again.
     */
    private void startOver() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.start_over));
        alertDialog.setMessage(getString(R.string.start_over_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ivStartOver.setVisibility(View.GONE);
                        ivImage.setImageDrawable(null);
                        ivImage.setClickable(true);
                        ivImage.setVisibility(View.GONE);
                        llSelectImage.setVisibility(View.VISIBLE);
                        ivStartOver.setVisibility(View.GONE);
                        llBottomSection.setVisibility(View.GONE);
                        etCaption.setText("");
                        etCaption.setVisibility(View.GONE);
                        etSource.setText("");
                        etSource.setVisibility(View.GONE);
                        tagsList.clear();
                        languagesList.clear();
                        llTags.removeAllViews();
                        llLanguages.removeAllViews();
                        tvTapToRemove.setVisibility(View.GONE);
                        // If the box was ticked, this change runs the checkbox listener, which
                        // disables the upload row. The explicit setEnabled(false) below also
                        // covers the case where the box was already unticked and no listener runs.
                        cbTerms.setChecked(false);
                        llUpload.setVisibility(View.GONE);
                        llUpload.setEnabled(false);
                        llTerms.setVisibility(View.GONE);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a LOAD_IMAGE_CODE result with RESULT_OK and non-null data is used. A cancelled pick
        // leaves the form as it was.
        if (requestCode == LOAD_IMAGE_CODE && resultCode == RESULT_OK && null != data) {

            // Same sequence as the share-intent path in onCreate: compress, hide the picker
            // prompt, preview the compressed file, then show the form.
            compressedImagePath = Utils.compressImage(data.getData(), this);

            llSelectImage.setVisibility(View.GONE);
            ivImage.setVisibility(View.VISIBLE);

            Glide.with(this)
                    .load(compressedImagePath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.color.transparent)
                    .into(ivImage);

            etCaption.setVisibility(View.VISIBLE);
            etSource.setVisibility(View.VISIBLE);
            llAssignTag.setVisibility(View.VISIBLE);
            llAssignLanguages.setVisibility(View.VISIBLE);
            llBottomSection.setVisibility(View.VISIBLE);
            llTextNum.setVisibility(View.VISIBLE);
            ivStartOver.setVisibility(View.VISIBLE);
        }
    }

    public void onClickAssignTag(View view) {
        createTagsChooser();
    }

    public void onClickAssignLanguages(View view) {
        createLanguagesChooser();
    }

    private void createTagsChooser() {
        // While the catalogue has not loaded, this tap shows the loading state and requests it
        // again instead of opening the dialog. The user has to tap again once getTags has
        // answered.
        if (parentTags == null) {
            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);
            getTags();
        } else {

            // Sorts in place by the natural order of ParentImageTag, on every opening of the
            // dialog.
            Collections.sort(parentTags);

            // Working copy of the selection, so ticks reach tagsList only through Update. Cancel
            // dismisses the dialog and leaves tagsList and the chips unchanged.
            final List<ImageTag> localTagsList = new ArrayList<>();
            localTagsList.addAll(tagsList);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();

            View view = inflater.inflate(R.layout.dialog_tags_chooser, null);
            builder.setView(view);

            final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
            tvMessage.setVisibility(View.GONE);
            final TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
            TextView tvUpdate = (TextView) view.findViewById(R.id.tvUpdate);

            tvTitle.setText(getString(R.string.choose_image_tags));

            Typeface tfSignikaRegular = Typeface.createFromAsset(getAssets(), "fonts/Signika-Regular.ttf");

            tvTitle.setTypeface(tfSignikaRegular, Typeface.BOLD);

            tvCancel.setTypeface(tfSignikaRegular);

            tvUpdate.setTypeface(tfSignikaRegular);

            LinearLayout llContent = (LinearLayout) view.findViewById(R.id.llContent);

            // Maps each child tag to its ticked flag and its chip view. The click handler reads it
            // to decide whether a tap ticks or unticks the chip.
            final Map<ImageTag, TagState> tagStates = new HashMap<>();

            LinearLayout.LayoutParams tvParentParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Ten dp converted with dpToPx; see there for an example of the arithmetic.
            int padding = dpToPx(10);
            tvParentParams.setMargins(padding, padding, padding, 0);

            final AlertDialog alertDialog = builder.create();

            for (final ParentImageTag parentTag : parentTags) {

                // The parent named "Language" is left out of this dialog, so its children can't be
                // ticked here.
                if (parentTag.getName().equals("Language")) {
                    continue;
                }

                LayoutInflater inflater2 = (LayoutInflater) getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View tvParent = inflater2.inflate(R.layout.checkbox_tags_parent, null);
                TextView tvText = (TextView) tvParent.findViewById(R.id.tvText);
                tvText.setTypeface(tfSignikaRegular, Typeface.BOLD);
                tvText.setText(parentTag.getName());
                // The layout was inflated with a null parent, so its root gets no layout params
                // from XML; they are set here explicitly.
                tvParent.setLayoutParams(tvParentParams);

                llContent.addView(tvParent);

                FlexboxLayout flexboxLayout = new FlexboxLayout(this);
                flexboxLayout.setFlexDirection(FlexDirection.ROW);
                flexboxLayout.setFlexWrap(FlexWrap.WRAP);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(padding, dpToPx(5), padding, padding);
                flexboxLayout.setLayoutParams(layoutParams);

                // Children are sorted in place by their natural order, which also changes their
                // order inside the cached catalogue.
                Collections.sort(parentTag.getChildTags());

                for (final ImageTag category : parentTag.getChildTags()) {
                    LayoutInflater inflater3 = (LayoutInflater) getBaseContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View checkbox = inflater3.inflate(R.layout.checkbox_tags, null);

                    TagState state;

                    // A chip starts ticked when tagsList already holds an equal tag, so reopening
                    // the dialog shows the committed selection.
                    if (tagsList.contains(category)) {
                        state = new TagState(true, checkbox);
                    } else {
                        state = new TagState(false, checkbox);
                    }

                    tagStates.put(category, state);
                    final TextView tvTag = (TextView) checkbox.findViewById(R.id.tvText);
                    final LinearLayout llRoot = (LinearLayout) checkbox.findViewById(R.id.llRoot);

                    if (state.isChecked()) {
                        tvTag.setTypeface(tfSignikaRegular);
                        tvTag.setText(category.getName());

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            llRoot.setBackgroundDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.cb_tags_child_checked_background));
                        } else {
                            llRoot.setBackground(
                                    ContextCompat.getDrawable(this, R.drawable.cb_tags_child_checked_background));
                        }
                    } else {
                        tvTag.setTypeface(tfSignikaRegular);
                        tvTag.setText(category.getName());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            llRoot.setBackgroundDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.cb_tags_child_unchecked_background));
                        } else {
                            llRoot.setBackground(
                                    ContextCompat.getDrawable(this, R.drawable.cb_tags_child_unchecked_background));
                        }
                    }

                    // Unticking is always allowed. Ticking is allowed only while localTagsList
                    // holds fewer than tagsUploadingLimit tags. Both branches swap the chip
                    // background and update the state and the working list together.
                    llRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The state is looked up in the map on each tap rather than captured
                            // when the chip is built, so repeated taps see the latest flag.
                            TagState state = tagStates.get(category);

                            if (state.isChecked()) {
                                View v2 = state.getView();

                                TextView tvTag = (TextView) v2.findViewById(R.id.tvText);
                                tvTag.setTypeface(tfSignikaRegular);
                                tvTag.setText(category.getName());

                                LinearLayout llRoot = (LinearLayout) v2.findViewById(R.id.llRoot);

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    llRoot.setBackgroundDrawable(ContextCompat.getDrawable(ImageUploadActivity.this,
                                            R.drawable.cb_tags_child_unchecked_background));
                                } else {
                                    llRoot.setBackground(ContextCompat.getDrawable(ImageUploadActivity.this,
                                            R.drawable.cb_tags_child_unchecked_background));
                                }

                                state.setChecked(false);
                                localTagsList.remove(category);
                            } else {
                                // For example, with a limit of 3 and three chips ticked, 3 < 3 is
                                // false. The fourth tap only shows the limit toast and nothing is
                                // ticked.
                                if (localTagsList.size() < tagsUploadingLimit) {
                                    View v2 = state.getView();

                                    TextView tvTag = (TextView) v2.findViewById(R.id.tvText);
                                    tvTag.setTypeface(tfSignikaRegular);
                                    tvTag.setText(category.getName());

                                    LinearLayout llRoot = (LinearLayout) v2.findViewById(R.id.llRoot);

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        llRoot.setBackgroundDrawable(ContextCompat.getDrawable(ImageUploadActivity.this,
                                                R.drawable.cb_tags_child_checked_background));
                                    } else {
                                        llRoot.setBackground(ContextCompat.getDrawable(ImageUploadActivity.this,
                                                R.drawable.cb_tags_child_checked_background));
                                    }

                                    state.setChecked(true);
                                    localTagsList.add(category);

                                } else {
                                    Toast.makeText(ImageUploadActivity.this,
                                            getResources().getString(R.string.tags_num, tagsUploadingLimit),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    flexboxLayout.addView(checkbox);
                }

                llContent.addView(flexboxLayout);
            }

            // Update commits the working copy into tagsList and rebuilds the chip row from it.
            tvUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chip row is emptied first so that committing twice does not show a tag
                    // twice.
                    llTags.removeAllViews();

                    tagsList.clear();
                    tagsList.addAll(localTagsList);

                    for (final ImageTag tag : tagsList) {
                        LinearLayout tagLayout = new LinearLayout(ImageUploadActivity.this);
                        tagLayout.setClickable(true);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            tagLayout.setBackgroundDrawable(
                                    ContextCompat.getDrawable(ImageUploadActivity.this,
                                            R.drawable.btn_yellow_small));
                        } else {
                            tagLayout.setBackground(
                                    ContextCompat.getDrawable(ImageUploadActivity.this,
                                            R.drawable.btn_yellow_small));
                        }
                        // A long press removes this chip's tag from tagsList and drops the chip.
                        // When the list becomes empty, the remove hint and the upload and terms
                        // rows are hidden.
                        tagLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                tagsList.remove(tag);
                                llTags.removeView(view);

                                if (tagsList.size() == 0) {
                                    tvTapToRemove.setVisibility(View.GONE);
                                    llUpload.setVisibility(View.GONE);
                                    llTerms.setVisibility(View.GONE);
                                }

                                return true;
                            }
                        });

                        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, dpToPx(10), dpToPx(10));
                        tagLayout.setLayoutParams(params);

                        TextView tvTag = new TextView(ImageUploadActivity.this);
                        tvTag.setText(tag.getName());
                        tvTag.setTypeface(GlobalVariables.getSignikaTypeface(ImageUploadActivity.this));
                        tvTag.setTextColor(ContextCompat.getColor(ImageUploadActivity.this, R.color.primary_dark));
                        tvTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        tagLayout.addView(tvTag);
                        llTags.addView(tagLayout);
                    }

                    tvTapToRemove.setVisibility(View.VISIBLE);

                    // The upload and terms rows appear only when at least one tag and one language
                    // are chosen. The language dialog checks the same condition.
                    if (tagsList.size() > 0 && languagesList.size() > 0) {
                        llUpload.setVisibility(View.VISIBLE);
                        llTerms.setVisibility(View.VISIBLE);
                    }

                    ObjectAnimator animator = ObjectAnimator.ofInt(
                            scrollView, "scrollY", scrollView.getBottom());
                    animator.setDuration(800);
                    animator.start();

                    alertDialog.dismiss();
                }
            });


            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    private void createLanguagesChooser() {
        // As with tags, a missing catalogue triggers a reload instead of opening the dialog.
        if (parentTags == null) {
            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, this);
            getTags();
        } else {

            Collections.sort(parentTags);

            // The language choice is replaced each time: a tap empties the list and adds its
            // entry, so Cancel keeps the choice shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();

            View view = inflater.inflate(R.layout.dialog_langs_chooser, null);
            builder.setView(view);

            final TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
            TextView tvUpdate = (TextView) view.findViewById(R.id.tvUpdate);
            // This dialog has no Update step, because tapping an entry commits it at once and
            // closes the dialog.
            tvUpdate.setVisibility(View.GONE);

            Typeface tfSignikaRegular = Typeface.createFromAsset(getAssets(), "fonts/Signika-Regular.ttf");

            tvCancel.setTypeface(tfSignikaRegular);

            LinearLayout llContent = (LinearLayout) view.findViewById(R.id.llContent);

            LinearLayout.LayoutParams tvParentParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding = dpToPx(10);
            tvParentParams.setMargins(padding, padding, padding, 0);

            final AlertDialog alertDialog = builder.create();

            for (final ParentImageTag parentTag : parentTags) {

                // Only the parent whose id equals 8 is listed here; every other parent is skipped.
                if (parentTag.getId() != 8) {
                    continue;
                }

                LayoutInflater inflater2 = (LayoutInflater) getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View tvParent = inflater2.inflate(R.layout.checkbox_tags_parent, null);
                TextView tvText = (TextView) tvParent.findViewById(R.id.tvText);
                tvText.setTypeface(tfSignikaRegular, Typeface.BOLD);
                tvText.setText(parentTag.getName());
                tvParent.setLayoutParams(tvParentParams);

                llContent.addView(tvParent);

                FlexboxLayout flexboxLayout = new FlexboxLayout(this);
                flexboxLayout.setFlexDirection(FlexDirection.ROW);
                flexboxLayout.setFlexWrap(FlexWrap.WRAP);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(padding, dpToPx(5), padding, padding);
                flexboxLayout.setLayoutParams(layoutParams);

                Collections.sort(parentTag.getChildTags());

                for (final ImageTag category : parentTag.getChildTags()) {
                    LayoutInflater inflater3 = (LayoutInflater) getBaseContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View checkbox = inflater3.inflate(R.layout.checkbox_tags, null);

                    final TextView tvTag = (TextView) checkbox.findViewById(R.id.tvText);
                    final LinearLayout llRoot = (LinearLayout) checkbox.findViewById(R.id.llRoot);

                    tvTag.setTypeface(tfSignikaRegular);
                    tvTag.setText(category.getName());

                    // Every entry starts with the unchecked background, so the dialog does not
                    // mark the language picked earlier.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        llRoot.setBackgroundDrawable(
                                ContextCompat.getDrawable(this, R.drawable.cb_tags_child_unchecked_background));
                    } else {
                        llRoot.setBackground(
                                ContextCompat.getDrawable(this, R.drawable.cb_tags_child_unchecked_background));
                    }

                    // A tap shows this entry as checked, replaces the chosen language with it,
                    // builds its chip, shows the upload row if tags exist too, scrolls down and
                    // closes the dialog.
                    llRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                llRoot.setBackgroundDrawable(
                                        ContextCompat.getDrawable(ImageUploadActivity.this,
                                                R.drawable.cb_tags_child_checked_background));
                            } else {
                                llRoot.setBackground(
                                        ContextCompat.getDrawable(ImageUploadActivity.this,
                                                R.drawable.cb_tags_child_checked_background));
                            }

                            // One language chip at a time: the row and the list are cleared before
                            // the new chip is added.
                            llLanguages.removeAllViews();
                            languagesList.clear();

                            languagesList.add(category);

                            LinearLayout tagLayout = new LinearLayout(ImageUploadActivity.this);
                            tagLayout.setClickable(true);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                tagLayout.setBackgroundDrawable(
                                        ContextCompat.getDrawable(ImageUploadActivity.this,
                                                R.drawable.btn_yellow_small));
                            } else {
                                tagLayout.setBackground(
                                        ContextCompat.getDrawable(ImageUploadActivity.this,
                                                R.drawable.btn_yellow_small));
                            }
                            // A long press removes the language chip. An empty list hides the
                            // upload and terms rows, while the tap-to-remove hint keeps its state.
                            tagLayout.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    languagesList.remove(category);
                                    llLanguages.removeView(view);

                                    if (languagesList.size() == 0) {
                                        llUpload.setVisibility(View.GONE);
                                        llTerms.setVisibility(View.GONE);
                                    }

                                    return true;
                                }
                            });

                            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, dpToPx(10), dpToPx(10));
                            tagLayout.setLayoutParams(params);

                            TextView tvTag = new TextView(ImageUploadActivity.this);
                            tvTag.setText(category.getName());
                            tvTag.setTypeface(GlobalVariables.getSignikaTypeface(ImageUploadActivity.this));
                            tvTag.setTextColor(ContextCompat.getColor(ImageUploadActivity.this, R.color.primary_dark));
                            tvTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                            tagLayout.addView(tvTag);
                            llLanguages.addView(tagLayout);

                            if (tagsList.size() > 0 && languagesList.size() > 0) {
                                llUpload.setVisibility(View.VISIBLE);
                                llTerms.setVisibility(View.VISIBLE);
                            }

                            ObjectAnimator animator = ObjectAnimator.ofInt(
                                    scrollView, "scrollY", scrollView.getBottom());
                            animator.setDuration(800);
                            animator.start();

                            alertDialog.dismiss();
                        }
                    });

                    flexboxLayout.addView(checkbox);
                }

                llContent.addView(flexboxLayout);
            }

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Sets a background drawable with the call that matches the API level: setBackgroundDrawable
     * below Jelly Bean (API 16) and setBackground from there on.
     */
    private void setDrawable(View view, int drawableId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(this, drawableId));
        } else {
            view.setBackground(ContextCompat.getDrawable(this, drawableId));
        }
    }

    /**
     * Scales dp by the horizontal dpi divided by 160 and rounds to the nearest pixel. For example,
     * with an xdpi of 320 the factor is 2, so dpToPx(10) returns 20. With an xdpi of 240,
     * dpToPx(10) returns 15.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public void onClickUpload(View view) {
        // Each tap starts a new upload task; the loading overlay shown in onPreExecute covers the
        // screen while it runs.
        new UploadFileToServer().execute();
    }

    /**
     * The callbacks onPreExecute, onProgressUpdate and onPostExecute run on the main thread, and
     * doInBackground runs on a worker thread. That split is why the network call sits in
     * uploadFile while all view changes stay in the other callbacks.
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            // setting progress bar to zero
            progressBar.setProgress(0);
            // The overlay stays up until onPostExecute hides it, whatever the result.
            rlLoading.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Making progress bar visible
            progressBar.setVisibility(View.VISIBLE);

            // updating progress bar value
            progressBar.setProgress(progress[0]);
            // progress[0] is the percentage computed in the entity's transfer listener below.
            Log.d("myLogs", progress[0] + "%");
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        /**
         * Builds the multipart body and sends it synchronously on the worker thread. It returns
         * the body text on HTTP 200. Otherwise it returns a text naming the status code or the
         * exception, and onPostExecute shows that text as an error.
         */
        private String uploadFile() {
            String responseString = null;

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(
                    String.format("%simageDupli/uploadImageSimple.php", "https://upload-server.example/"));

            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                Log.d("myLogs", "num " + num);
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                File sourceFile = new File(compressedImagePath);

                String tags = "";
                int i = 0;

                // Tag ids come first and the language id follows, so both go out in the single
                // "tags" field.
                List<ImageTag> chosenTags = new ArrayList<>();
                chosenTags.addAll(tagsList);
                chosenTags.addAll(languagesList);

                // Joins the ids with commas only between them: ids 4, 9 and 12 give "4,9,12". A
                // single id gives just that id, and an empty list gives "".
                for (ImageTag tag : chosenTags) {
                    if (i < chosenTags.size() - 1) {
                        tags = tags + tag.getTagId() + ",";
                    } else {
                        tags = tags + tag.getTagId();
                    }
                    i++;
                }

                Log.d("myLogs", tags);

                // Each basic parameter from GlobalVariables becomes its own plain-text part, ahead
                // of the tags, caption, source and file parts.
                for (NameValuePair param : GlobalVariables.getBasicParams(ImageUploadActivity.this)) {
                    entity.addPart(param.getName(), new StringBody(param.getValue(), ContentType.TEXT_PLAIN));
                }

                entity.addPart("tags", new StringBody(tags, ContentType.TEXT_PLAIN));

                entity.addPart("imageCaption", new StringBody(etCaption.getText().toString(), ContentType.TEXT_PLAIN));

                entity.addPart("source", new StringBody(etSource.getText().toString(), ContentType.TEXT_PLAIN));

                // Reads the whole file only to log its size in whole kilobytes; integer division
                // makes 1023 bytes log as 0.
                long imageSize = Utils.fullyReadFileToBytes(new File(compressedImagePath)).length / 1024;
                Log.d("myLogs", "size " + imageSize);


                entity.addPart("uploadedfile", new FileBody(sourceFile));


                // The length is read after every part has been added and before the request runs.
                // That way the progress percentages are relative to the complete body.
                totalSize = entity.getContentLength();

                Log.d("myLogs", "total size " + totalSize);

                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity responseEntity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // Only status 200 keeps the server's body. Any other code becomes an error text,
                // which later fails to parse as the response array.
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(responseEntity);
                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            }

            Log.d("myLogs", "responseString: " + responseString);

            return responseString;
        }

        /**
         * The result text is the server body, the status-code message or the exception text from
         * uploadFile.
         */
        @Override
        protected void onPostExecute(String result) {

            // The server answers with a JSON array; only the first element is read. A failed
            // upload passes the status code or the exception text instead, shown as an error.
            DefaultResponse[] response = null;
            try {
                response = new Gson().fromJson(result, DefaultResponse[].class);
            } catch (JsonParseException e) {
                // Not the JSON array: response stays null and the text is shown below.
            }

            if (response == null || response.length == 0) {
                if (!isFinishing()) {
                    showErrorPopup(getString(R.string.error), result);
                }
            } else if (response[0].getSuccess() == 1) {
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(ImageUploadActivity.this).create();
                alertDialog.setTitle(response[0].getAlertTitle());
                alertDialog.setMessage(response[0].getAlertMessage());
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                // The dialog is shown only while the activity is not finishing, since the task can
                // complete after the user has left.
                if (!isFinishing()) {
                    alertDialog.show();
                }

            } else {

                // Any other success value shows the server's alert with an OK button that only
                // closes it, so the form stays filled for another try.
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(ImageUploadActivity.this).create();
                alertDialog.setTitle(response[0].getAlertTitle());
                alertDialog.setMessage(response[0].getAlertMessage());
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                if (!isFinishing()) {
                    alertDialog.show();
                }
            }

            Log.d("myLogs", "Response from server: " + result);

            // The overlay is hidden in every branch once the result has been handled.
            rlLoading.setVisibility(View.GONE);

            super.onPostExecute(result);
        }

    }


    /**
     * Sends the upload through a Volley request instead of the AsyncTask. The "tags" field here
     * joins only tagsList, without the language. The image bytes are read fully into memory and
     * sent as a ByteArrayBody named "name.jpg", while a ProgressDialog is shown.
     */
    private void uploadImage(String imagePath) throws IOException {

        int i = 0;
        String tags = "";

        // Same comma join as in uploadFile, but over tagsList alone.
        for (ImageTag tag : tagsList) {
            if (i < tagsList.size() - 1) {
                tags += tag.getTagId() + ",";
            } else {
                tags += tag.getTagId();
            }
            i++;
        }

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

        List<NameValuePair> nameValuePairs = GlobalVariables.getBasicParams(ImageUploadActivity.this);

        for (NameValuePair param : nameValuePairs) {
            entityBuilder.addPart(param.getName(), new StringBody(param.getValue(), ContentType.TEXT_PLAIN));
        }

        entityBuilder.addPart("tags", new StringBody(tags, ContentType.TEXT_PLAIN));
        entityBuilder.addPart("imageCaption", new StringBody(etCaption.getText().toString(), ContentType.TEXT_PLAIN));
        entityBuilder.addPart("source", new StringBody(etSource.getText().toString(), ContentType.TEXT_PLAIN));


        byte[] imageBytes = Utils.fullyReadFileToBytes(new File(imagePath));

        long imageSize = imageBytes.length / 1024;

        Log.d("myLogs", "size " + imageSize);

        ByteArrayBody imageBody = new ByteArrayBody(imageBytes, "name.jpg");

        entityBuilder.addPart("uploadedfile", imageBody);

        // The progress dialog is shown before the request is queued; the response and error
        // listeners below dismiss it.
        final ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setMessage("Uploading...");
        progDialog.show();

        final String url = String.format("%simageDupli/uploadImageSimple.php", "https://upload-server.example/");

        UploadImageRequest<DefaultResponse[]> request = new UploadImageRequest(
                entityBuilder.build(),
                DefaultResponse[].class,
                url,
                new DefaultResponseListener<DefaultResponse[]>(this) {
                    @Override
                    public void onResponse(DefaultResponse[] response) {
                        super.onResponse(response);

                        // Only a non-empty array is read, and only its first element decides
                        // between the success alert and the error popup.
                        if (response != null && response.length > 0) {
                            Log.d("myLogs", response[0].getAlertMessage() + " " + response[0].getAlertTitle());
                            progDialog.dismiss();

                            // A success value of 1 shows the server's alert, whose OK finishes the
                            // activity; any other value goes to showErrorPopup with the server's
                            // title and message.
                            if (response[0].getSuccess() == 1) {
                                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(ImageUploadActivity.this).create();
                                alertDialog.setTitle(response[0].getAlertTitle());
                                alertDialog.setMessage(response[0].getAlertMessage());
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ImageUploadActivity.this.finish();
                                            }
                                        });
                                alertDialog.show();
                                progDialog.setOnDismissListener(DialogInterface::cancel);
                                progDialog.show();
                            } else {
                                showErrorPopup(response[0].getAlertTitle(), response[0].getAlertMessage());
                            }
                        }
                        // The loading state returns to the result view after any response, whether
                        // or not an alert was shown.
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, ImageUploadActivity.this);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure shows a fixed error popup, dismisses the progress
                        // dialog and switches to the error state.
                        showErrorPopup("error", "error");

                        progDialog.dismiss();
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, ImageUploadActivity.this);
                    }
                });

        // The loading view is shown under the current result just before the request is queued.
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING_UNDER_RESULT, this);
        API.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Requests the tag catalogue. It is called from onCreate and again from either chooser while
     * parentTags is still null.
     */
    public void getTags() {

        Map<String, String> params = new HashMap<>();

        // The basic parameters are copied into a map, so a name that appears twice keeps only its
        // last value.
        for (NameValuePair nvp : GlobalVariables.getBasicParams(this)) {
            params.put(nvp.getName(), nvp.getValue());
        }

        GetImagesTagsRequest<ImageTagListResult[]> request = new GetImagesTagsRequest<>(
                params,
                ImageTagListResult[].class,
                new DefaultResponseListener<ImageTagListResult[]>(this) {
                    @Override
                    public void onResponse(ImageTagListResult[] response) {
                        super.onResponse(response);

                        // Only the first element of the response array is read. It supplies the
                        // catalogue, the help and terms texts and the tag limit.
                        if (response != null) {
                            Log.d("myLogs", response[0].getTagsList().size() + " size");
                            parentTags = response[0].getTagsList();
                            helpText = response[0].getHelpText();
                            termsText = response[0].getUploadTerms();
                            // The server's limit replaces the starting value of 3; the tag dialog
                            // checks ticks against this new value.
                            tagsUploadingLimit = response[0].getUploadTagsLimit();
                            tvNumTag.setText(getResources().getString(R.string.tags_num, tagsUploadingLimit) + " (");

                            Log.d("myLogs", response[0].getHelpText() + " " + response[0].getUploadTagsLimit());
                        }
                        // Both the success path and the error path return to the result state,
                        // which ends the loading view a chooser tap started. After a failure
                        // parentTags stays null, so the next chooser tap retries the request.
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, ImageUploadActivity.this);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("myLogs", error.toString());
                        // On failure the user sees a short network-error toast, and the catalogue
                        // stays unloaded.
                        Toast.makeText(ImageUploadActivity.this,
                                getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, ImageUploadActivity.this);
                    }
                }
        );

        API.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Shows a title and message with a single "ok" button that cancels the dialog; the error paths
     * of both upload routes use it.
     */
    private void showErrorPopup(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("ok", (dialogInterface, i) -> dialogInterface.cancel());

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(DialogInterface::cancel);
        alertDialog.show();
    }
}
