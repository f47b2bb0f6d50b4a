/*
 * Collects one text from the user and submits it. The text arrives by typing, by pasting from the
 * clipboard or from a shared plain-text intent. Once it is longer than ten characters, the user
 * can ask the server for near-duplicates. A reply freezes the text and either lists the duplicates
 * or opens the steps to pick one tag from the local database and one language from the server
 * list; accepting the terms then reveals and enables the upload. The fields tagsList,
 * selectedLanguages and smsID carry these choices into onClickUpload, startOver returns them to
 * their starting values, and dataLoadingUtils is swapped between loading containers as the steps
 * advance.
 */
package com.selnebex.SMSAddict.activities;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.MovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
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
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.adapters.TextAdapter;
import com.selnebex.SMSAddict.db.DBHelperFactory;
import com.selnebex.SMSAddict.entities.ParentTag;
import com.selnebex.SMSAddict.entities.TagState;
import com.selnebex.SMSAddict.entities.json.Language;
import com.selnebex.SMSAddict.entities.json.LanguageResponse;
import com.selnebex.SMSAddict.entities.json.SMSListResultJson;
import com.selnebex.SMSAddict.entities.json.Tag;
import com.selnebex.SMSAddict.entities.json.TextJson;
import com.selnebex.SMSAddict.interfaces.TextOnClick;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.GetLanguagesRequest;
import com.selnebex.SMSAddict.network.requests.GetSmsesRequest;
import com.selnebex.SMSAddict.network.requests.UploadTextRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

public class TextUploadActivity extends BaseActivity implements TextOnClick {

    private EditText etText;
    private LinearLayout lllCheckDuplicates, llPaste, llDuplicates, llAssignTag, llAssignLanguages, llTags, llUpload,
            llBottomSection, llLoading, llTryAgain, llFoundDupli, llText, llTerms;
    private FlexboxLayout llLanguages;
    private RelativeLayout rlLoading;
    private TextView tvPaste, tvCheckDuplicates, tvAnyDuplicates, tvYes, tvNo, tvAssignTag, tvAssignLanguages,
            tvTapToRemove, tvOneTag, tvUpload, tvTryAnother, tvExit, tvNoDuplicates, tvTerms;
    private ImageView ivAssignLanguages, ivAssignTag, ivStartOver;
    private RecyclerView rvDuplicates;
    private TextAdapter textAdapter;
    /**
     * Duplicates from the latest check. The same list object is handed to textAdapter in onCreate
     * and is only cleared and refilled later, never replaced, with notifyDataSetChanged called
     * after each refill. onClickItem indexes into it by grid position.
     */
    private List<TextJson> resultTexts = new ArrayList<>();
    /**
     * The chosen tag. A pick in the tag chooser clears the list before adding, so it holds at most
     * one entry, and onClickUpload sends only the first one's id.
     */
    private List<Tag> tagsList;
    /**
     * languages is the full list from the server. selectedLanguages, like tagsList, is cleared
     * before each add and so holds at most one language.
     */
    private List<Language> languages, selectedLanguages;
    private CheckBox cbTerms;
    private ScrollView scrollView;
    private LinearLayout llUploading;
    /**
     * Id of the first duplicate found by the last check, or -1 when none was recorded.
     * onClickUpload turns -1 into forced=0; any other value is sent as dupliMsgID with forced=1.
     * startOver puts it back to -1.
     */
    private long smsID = -1;
    /**
     * Drives the loading, result and error states. It is built over llLoading at creation and by
     * startOver, and rebuilt over rlLoading once the tag and language steps open (onClickNo, or a
     * reply with no duplicates), so later requests show their states in that container.
     */
    private DataLoadingUtils dataLoadingUtils;
    /**
     * Original movement method and key listener of etText. They are saved the first time a check
     * reply locks the field, and startOver restores them.
     */
    private MovementMethod movementMethod;
    private KeyListener keyListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_upload);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.text_upload));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // find views
        lllCheckDuplicates = findViewById(R.id.lllCheckDuplicates);
        llPaste = findViewById(R.id.llPaste);
        llDuplicates = findViewById(R.id.llDuplicates);
        llAssignTag = findViewById(R.id.llAssignTag);
        llAssignLanguages = findViewById(R.id.llAssignLanguages);
        llTags = findViewById(R.id.llTags);
        llUpload = findViewById(R.id.llUpload);
        // The upload row stays disabled until the terms box is checked through the else branch of
        // its listener.
        llUpload.setEnabled(false);
        llBottomSection = findViewById(R.id.llBottomSection);
        llLoading = findViewById(R.id.llLoading);
        // Each of these containers gets its own loading indicator. llLoading is the one that
        // dataLoadingUtils wraps at start.
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(this));
        llUploading = findViewById(R.id.llUploading);
        llUploading.addView(LoadingIndicatorManager.getLoadingIndicator(this));
        llTryAgain = findViewById(R.id.llTryAgain);
        llFoundDupli = findViewById(R.id.llFoundDupli);
        llText = findViewById(R.id.llText);
        llTerms = findViewById(R.id.llTerms);
        llLanguages = findViewById(R.id.llLanguages);
        rlLoading = findViewById(R.id.rlLoading);
        etText = findViewById(R.id.etText);
        etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The check button appears only for more than ten characters: 11 shows it, while
                // 10 hides it together with the duplicates list. The paste row comes back only
                // when the field is fully empty, so deleting down to a few characters leaves it as
                // it was.
                if (etText.getText().length() > 10) {
                    lllCheckDuplicates.setVisibility(View.VISIBLE);
                } else {
                    if (TextUtils.isEmpty(etText.getText())) {
                        llPaste.setVisibility(View.VISIBLE);
                    }
                    lllCheckDuplicates.setVisibility(View.GONE);
                    llDuplicates.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        selectedLanguages = new ArrayList<>();
        // Empty until the language request answers, so the chooser can open before that.
        languages = new ArrayList<>();

        // set typefaces to views
        tvPaste = findViewById(R.id.tvPaste);
        tvPaste.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvCheckDuplicates = findViewById(R.id.tvCheckDuplicates);
        tvCheckDuplicates.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvAnyDuplicates = findViewById(R.id.tvAnyDuplicates);
        tvAnyDuplicates.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvYes = findViewById(R.id.tvYes);
        tvYes.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvNo = findViewById(R.id.tvNo);
        tvNo.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvAssignTag = findViewById(R.id.tvAssignTag);
        tvAssignTag.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvAssignLanguages = findViewById(R.id.tvAssignLanguages);
        tvAssignLanguages.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvTapToRemove = findViewById(R.id.tvTapToRemove);
        tvTapToRemove.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvOneTag = findViewById(R.id.tvOneTag);
        tvOneTag.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvUpload = findViewById(R.id.tvUpload);
        tvUpload.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvExit = findViewById(R.id.tvExit);
        tvExit.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvTryAnother = findViewById(R.id.tvTryAnother);
        tvTryAnother.setTypeface(GlobalVariables.getSignikaTypeface(this));
        tvNoDuplicates = findViewById(R.id.tvNoDuplicates);
        tvNoDuplicates.setTypeface(GlobalVariables.getSignikaTypeface(this));
        cbTerms = findViewById(R.id.cbTerms);
        cbTerms.setTypeface(GlobalVariables.getSignikaTypeface(this));
        cbTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // While the terms are still due to be shown, a change opens them instead of taking
                // effect: the box is forced back to unchecked and the flag is cleared. Pressing OK
                // then checks the box. Because the flag is now off, that change runs the else
                // branch and enables the upload.
                if (GlobalVariables.isShowTextTerms(TextUploadActivity.this)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(TextUploadActivity.this).create();
                    alertDialog.setMessage(GlobalVariables.getTextTerms(TextUploadActivity.this));
                    alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cbTerms.setChecked(true);
                        }
                    });
                    alertDialog.show();
                    cbTerms.setChecked(false);
                    GlobalVariables.setShowTextTerms(false, TextUploadActivity.this);
                } else {
                    // From then on the box directly controls whether the upload row can be
                    // pressed.
                    llUpload.setEnabled(isChecked);
                }
            }
        });
        tvTerms = findViewById(R.id.tvTerms);
        tvTerms.setTypeface(GlobalVariables.getSignikaTypeface(this));
        // Adds the underline flag to the existing paint flags, so any flags already set stay set.
        tvTerms.setPaintFlags(tvTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(TextUploadActivity.this).create();
                alertDialog.setMessage(GlobalVariables.getTextTerms(TextUploadActivity.this));
                alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                alertDialog.show();
                // Reading the terms here also counts as having seen them, so checking the box
                // afterwards enables the upload at once.
                GlobalVariables.setShowTextTerms(false, TextUploadActivity.this);
            }
        });


        // set icons to image views
        ivAssignTag = findViewById(R.id.ivAssignTag);
        ivAssignTag.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_plus)
                .color(Color.GRAY));
        ivAssignLanguages = findViewById(R.id.ivAssignLanguages);
        ivAssignLanguages.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_plus)
                .color(Color.GRAY));
        ivStartOver = findViewById(R.id.ivStartOver);
        ivStartOver.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_repeat)
                .color(Color.WHITE).actionBarSize());
        ivStartOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOver();
            }
        });

        // init views
        scrollView = findViewById(R.id.scrollView);
        rvDuplicates = findViewById(R.id.rvDuplicates);
        // The grid has one column, so it lays the duplicates out as a vertical list.
        textAdapter = new TextAdapter(resultTexts, false, false, this, null);
        rvDuplicates.setLayoutManager(new GridLayoutManager(this, 1));
        textAdapter.setIsGrid(true);
        rvDuplicates.setAdapter(textAdapter);
        tagsList = new ArrayList<>();
        Intent sharedIntent = getIntent();
        String action = sharedIntent.getAction();
        String type = sharedIntent.getType();
        Log.d("myLogs", action + " " + type + " " + sharedIntent.getStringExtra(Intent.EXTRA_TEXT));
        // Only an ACTION_SEND of type text/plain with a non-null EXTRA_TEXT fills the field. The
        // text watcher is already attached, so setText runs it: a shared text of, say, 25
        // characters shows the check-duplicates button at once.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String text = sharedIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    etText.setText(text);
                }
            }
        }
        loadLanguages();
        // Volley delivers responses on the main thread, and that cannot happen before onCreate
        // returns. So this is assigned before the loadLanguages response calls updateState.
        dataLoadingUtils = new DataLoadingUtils(scrollView, llLoading, llTryAgain);
        initBaseViews();
    }

    public void onClickPaste(View view) {
        // Only the first item of the primary clip is used. It is appended after any text already
        // typed rather than replacing it. A paste hides the paste row; an empty clipboard only
        // shows a toast.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            ClipData.Item item = clipData.getItemAt(0);
            etText.append(item.getText());
            llPaste.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, getString(R.string.empty_clipboard), Toast.LENGTH_LONG).show();
        }
    }

    public void onClickCheckDuplicates(View view) {
        // Hides the keyboard, sends the duplicate check and shows the start-over icon at once,
        // before any reply arrives.
        hideKeyboard();
        getSMSes();
        ivStartOver.setVisibility(View.VISIBLE);
    }

    public void onClickYes(View view) {
        // Handles the user's answer that a duplicate exists. Yes is styled as the selected tab,
        // the tag, language and upload sections are hidden and the found-duplicate panel is shown.
        // The view then scrolls to the bottom over 800 ms.
        tvYes.setTextColor(ContextCompat.getColor(this, R.color.white));
        tvNo.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        setDrawable(tvYes, R.drawable.tab_selected_left);
        setDrawable(tvNo, R.drawable.tab_unselected_right_grey);
        llAssignTag.setVisibility(View.GONE);
        llAssignLanguages.setVisibility(View.GONE);
        llBottomSection.setVisibility(View.GONE);
        tvOneTag.setVisibility(View.GONE);
        llFoundDupli.setVisibility(View.VISIBLE);
        ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getBottom()).setDuration(800).start();
    }

    public void onClickNo(View view) {
        // The opposite of onClickYes: No is styled as selected and the tag, language and upload
        // sections are shown. dataLoadingUtils is rebuilt over rlLoading, so the upload's loading
        // and error states appear in that container rather than in llLoading.
        tvYes.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        tvNo.setTextColor(ContextCompat.getColor(this, R.color.white));
        setDrawable(tvYes, R.drawable.tab_unselected_left_grey);
        setDrawable(tvNo, R.drawable.tab_selected_right);
        llAssignTag.setVisibility(View.VISIBLE);
        llAssignLanguages.setVisibility(View.VISIBLE);
        llBottomSection.setVisibility(View.VISIBLE);
        tvOneTag.setVisibility(View.VISIBLE);
        llFoundDupli.setVisibility(View.GONE);
        dataLoadingUtils = new DataLoadingUtils(scrollView, rlLoading, llTryAgain);
        ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getBottom()).setDuration(800).start();
    }

    public void onClickAssignTag(View view) {
        try {
            // Groups every tag stored in the local database by its parent. A fresh ParentTag is
            // built for each tag and used as the lookup key. TreeMap finds keys with compareTo,
            // not identity, so tags whose parents compare equal share one list, and the groups
            // come out in ParentTag's sort order. A list is put into the map only the first time;
            // later tags are added to the stored list. If the database read fails, the error is
            // logged and no chooser opens.
            List<Tag> tagList = DBHelperFactory.getHelper().getTagDBManager().getAll();
            Map<ParentTag, List<Tag>> map = new TreeMap<>();
            for (Tag tag : tagList) {
                Log.d("myLogs",  tag.getParentSort() + " " + tag.getChildSort() + tag.getName() + " after");
                ParentTag parentTag = new ParentTag();
                parentTag.setName(tag.getParentName());
                parentTag.setSort(tag.getParentSort());
                List<Tag> list = map.get(parentTag);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(tag);
                if (!map.containsKey(parentTag)) {
                    map.put(parentTag, list);
                }
            }
            createOneTagsChooser(map);
        } catch (SQLException e) {
            Log.d("myLogs", e.getMessage());
            e.printStackTrace();
        }
    }

    public void onClickAssignLanguages(View view) {
        createLanguagesChooser();
    }


    public void onClickTryAnother(View view) {
        startOver();
    }

    public void onClickExit(View view) {
        // Asks before leaving. Yes finishes the activity; Cancel leaves everything as it is.
        AlertDialog alertDialog = new AlertDialog.Builder(TextUploadActivity.this).create();
        alertDialog.setTitle(getString(R.string.exit_page));
        alertDialog.setMessage(getString(R.string.exit_message));
        alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        alertDialog.show();
    }

    public void onClickDisabledText(View view) {
        // Goes to the same confirmed reset as the start-over icon and the try-another button.
        startOver();
    }

    private void startOver() {
        // Nothing is reset unless the user confirms. Cancel keeps the text, the choices and the
        // duplicate id as they were.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.start_over));
        alertDialog.setMessage(getString(R.string.start_over_message));
        alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ivStartOver.setVisibility(View.GONE);
                smsID = -1;
                // Clearing the text runs the text watcher, which shows the paste row and hides the
                // check button and the duplicates list, as the next lines also do.
                etText.setText("");
                lllCheckDuplicates.setVisibility(View.GONE);
                llDuplicates.setVisibility(View.GONE);
                ivStartOver.setVisibility(View.GONE);
                tvYes.setTextColor(ContextCompat.getColor(TextUploadActivity.this, R.color.primary_dark));
                tvNo.setTextColor(ContextCompat.getColor(TextUploadActivity.this, R.color.primary_dark));
                setDrawable(tvYes, R.drawable.tab_unselected_left_grey);
                setDrawable(tvNo, R.drawable.tab_unselected_right_grey);
                llBottomSection.setVisibility(View.GONE);

                tvNoDuplicates.setVisibility(View.GONE);
                // Undoes the lock that a check reply puts on the field, so the user can type
                // again.
                etText.setEnabled(true);
                // These restore what getSMSes saved when it locked the field; a field that was
                // never locked (no answer yet, or a failed check) keeps its own.
                if (movementMethod != null) etText.setMovementMethod(movementMethod);
                if (keyListener != null) etText.setKeyListener(keyListener);
                etText.setFocusableInTouchMode(true);
                llPaste.setVisibility(View.VISIBLE);
                // Once it is no longer clickable, the text area stops starting over on a tap,
                // although the listener set by getSMSes stays attached.
                llText.setClickable(false);
                // Drops both selections and their chips. The terms and upload rows go back to
                // hidden and disabled, so a new upload needs a new tag, a new language and a new
                // terms check.
                tagsList.clear();
                selectedLanguages.clear();
                llTags.removeAllViews();
                llLanguages.removeAllViews();
                tvTapToRemove.setVisibility(View.GONE);
                llTerms.setVisibility(View.GONE);
                llUpload.setVisibility(View.GONE);
                llUpload.setEnabled(false);
                // Unchecking runs the box's listener. When the terms are no longer due, that
                // listener just disables the upload again.
                cbTerms.setChecked(false);
                llFoundDupli.setVisibility(View.GONE);

                // Puts loading back on llLoading, as in onCreate, because the next step is again
                // the duplicate check.
                dataLoadingUtils = new DataLoadingUtils(scrollView, llLoading, llTryAgain);
            }
        });
        alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        alertDialog.show();
    }

    /**
     * Builds a dialog with one bold heading per parent group, in the map's order. Under each
     * heading is a wrapping row of that group's tags, sorted by Tag's natural order. Picking a tag
     * replaces any earlier pick, shows it as a chip in llTags and closes the dialog. Cancel closes
     * the dialog and keeps the earlier pick.
     */
    private void createOneTagsChooser(Map<ParentTag, List<Tag>> map) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_tags_chooser, null);
        builder.setView(view);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        // Hides the message and update views of the shared dialog layout, because a tap on a tag
        // applies it and closes the dialog straight away.
        tvMessage.setVisibility(View.GONE);
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        TextView tvUpdate = view.findViewById(R.id.tvUpdate);
        tvUpdate.setVisibility(View.GONE);
        tvTitle.setText(getString(R.string.choose_tag));
        final Typeface tfSignikaRegular = Typeface.createFromAsset(getAssets(), "fonts/Signika-Regular.ttf");
        tvTitle.setTypeface(tfSignikaRegular, Typeface.BOLD);
        tvCancel.setTypeface(tfSignikaRegular);
        LinearLayout content = view.findViewById(R.id.llContent);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are in pixels from dpToPx. Headings get 10 dp on every side except the bottom.
        int margin = dpToPx(10);
        lp.setMargins(margin, margin, margin, 0);
        // Maps each shown tag to its view and a checked flag, so that the click handler can
        // restyle the right entry. The map exists only for this dialog, so every tag starts
        // unchecked each time the chooser opens.
        final Map<Tag, TagState> tagStateMap = new HashMap<>();
        final AlertDialog alertDialog = builder.create();
        for (Map.Entry<ParentTag, List<Tag>> entry : map.entrySet()) {
            String inflaterService = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getBaseContext().getSystemService(inflaterService);
            View viewParent = li.inflate(R.layout.checkbox_tags_parent, null);
            TextView tvParent = viewParent.findViewById(R.id.tvText);
            tvParent.setTypeface(tfSignikaRegular, Typeface.BOLD);
            tvParent.setText(entry.getKey().getName());
            viewParent.setLayoutParams(lp);
            content.addView(viewParent);
            FlexboxLayout tagsLayout = new FlexboxLayout(this);
            tagsLayout.setFlexDirection(FlexDirection.ROW);
            tagsLayout.setFlexWrap(FlexWrap.WRAP);
            LinearLayout.LayoutParams lpFlex = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpFlex.setMargins(margin, dpToPx(5), margin, margin);
            tagsLayout.setLayoutParams(lpFlex);
            // Sorts the group's list in place inside the map before its views are made.
            Collections.sort(entry.getValue());
            for (final Tag tag : entry.getValue()) {
                li = (LayoutInflater) getBaseContext().getSystemService(inflaterService);
                View viewTag = li.inflate(R.layout.checkbox_tags, null);
                tagStateMap.put(tag, new TagState(false, viewTag));
                TextView tvTag = viewTag.findViewById(R.id.tvText);
                tvTag.setTypeface(tfSignikaRegular);
                tvTag.setText(tag.getName());
                LinearLayout llRoot = viewTag.findViewById(R.id.llRoot);
                llRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The view looked up here is the one stored for this tag, which is the
                        // entry this listener sits on. Its text and typeface are set again and its
                        // background switches to the checked drawable.
                        TagState tagState = tagStateMap.get(tag);
                        View viewTag = tagState.getView();
                        TextView tvText = viewTag.findViewById(R.id.tvText);
                        tvText.setTypeface(tfSignikaRegular);
                        tvText.setText(tag.getName());
                        LinearLayout llRoot = viewTag.findViewById(R.id.llRoot);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            llRoot.setBackgroundDrawable(
                                    ContextCompat.getDrawable(TextUploadActivity.this, R.drawable.cb_tags_child_checked_background));
                        } else {
                            llRoot.setBackground(
                                    ContextCompat.getDrawable(TextUploadActivity.this, R.drawable.cb_tags_child_checked_background));
                        }
                        tagState.setChecked(true);
                        // Replaces both the chip row and the list, so exactly one tag is chosen
                        // after any pick.
                        llTags.removeAllViews();
                        tagsList.clear();
                        tagsList.add(tag);

                        final LinearLayout linearLayout = new LinearLayout(TextUploadActivity.this);
                        linearLayout.setClickable(true);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            linearLayout.setBackgroundDrawable(ContextCompat.getDrawable(TextUploadActivity.this, R.drawable.btn_yellow_small));
                        } else {
                            linearLayout.setBackground(ContextCompat.getDrawable(TextUploadActivity.this, R.drawable.btn_yellow_small));
                        }
                        // Long-pressing the chip removes the tag and hides the terms and upload
                        // rows, because an upload needs a tag.
                        linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                tagsList.clear();
                                llTags.removeAllViews();
                                tvTapToRemove.setVisibility(View.GONE);
                                llUpload.setVisibility(View.GONE);
                                llTerms.setVisibility(View.GONE);
                                return true;
                            }
                        });
                        TextView textView = new TextView(TextUploadActivity.this);
                        textView.setText(tag.getName());
                        textView.setTypeface(GlobalVariables.getSignikaTypeface(TextUploadActivity.this));
                        textView.setTextColor(ContextCompat.getColor(TextUploadActivity.this, R.color.primary_dark));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                        linearLayout.addView(textView);
                        llTags.addView(linearLayout);
                        // The terms and upload rows show only when a tag and a language are both
                        // chosen. If the tag is picked first, they stay hidden until the language
                        // chooser shows them.
                        if (tagsList.size() > 0 && selectedLanguages.size() > 0) {
                            tvTapToRemove.setVisibility(View.VISIBLE);
                            tvOneTag.setVisibility(View.VISIBLE);
                            llUpload.setVisibility(View.VISIBLE);
                            llTerms.setVisibility(View.VISIBLE);
                        }
                        ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getBottom()).setDuration(800).start();
                        alertDialog.dismiss();
                    }
                });
                tagsLayout.addView(viewTag);
            }
            content.addView(tagsLayout);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the language dialog from the languages field: one heading, then a wrapping row with
     * one entry per language, each drawn unchecked. If the server list has not arrived, or its
     * request failed, the row is empty. A pick replaces the earlier language, adds a chip to
     * llLanguages and closes the dialog.
     */
    private void createLanguagesChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_langs_chooser, null);
        builder.setView(view);
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        TextView tvUpdate = view.findViewById(R.id.tvUpdate);
        tvUpdate.setVisibility(View.GONE);
        final Typeface tfSignikaRegular = Typeface.createFromAsset(getAssets(), "fonts/Signika-Regular.ttf");
        tvCancel.setTypeface(tfSignikaRegular);
        LinearLayout content = view.findViewById(R.id.llContent);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        int margin = dpToPx(10);
        lp.setMargins(margin, margin, margin, 0);

        final AlertDialog alertDialog = builder.create();
        String inflaterService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) getBaseContext().getSystemService(inflaterService);
        View viewParent = li.inflate(R.layout.checkbox_tags_parent, null);
        TextView tvParent = viewParent.findViewById(R.id.tvText);
        tvParent.setTypeface(tfSignikaRegular, Typeface.BOLD);
        tvParent.setText(getString(R.string.language));
        viewParent.setLayoutParams(lp);
        content.addView(viewParent);
        FlexboxLayout tagsLayout = new FlexboxLayout(this);
        tagsLayout.setFlexDirection(FlexDirection.ROW);
        tagsLayout.setFlexWrap(FlexWrap.WRAP);
        LinearLayout.LayoutParams lpFlex = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpFlex.setMargins(margin, dpToPx(5), margin, margin);
        tagsLayout.setLayoutParams(lpFlex);
        for (final Language language : languages) {
            li = (LayoutInflater) getBaseContext().getSystemService(inflaterService);
            View viewLanguage = li.inflate(R.layout.checkbox_tags, null);
            TextView tvText = viewLanguage.findViewById(R.id.tvText);
            final LinearLayout llRoot = viewLanguage.findViewById(R.id.llRoot);
            tvText.setTypeface(tfSignikaRegular);
            tvText.setText(language.getName());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                llRoot.setBackgroundDrawable(ContextCompat.getDrawable(TextUploadActivity.this,
                        R.drawable.cb_tags_child_unchecked_background));
            } else {
                llRoot.setBackground(
                        ContextCompat.getDrawable(TextUploadActivity.this, R.drawable.cb_tags_child_unchecked_background));
            }
            llRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is drawn as checked only in this dialog instance. The next time
                    // the chooser opens, every entry starts unchecked again.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        llRoot.setBackgroundDrawable(ContextCompat.getDrawable(TextUploadActivity.this, R.drawable.cb_tags_child_checked_background));
                    } else {
                        llRoot.setBackground(ContextCompat.getDrawable(TextUploadActivity.this, R.drawable.cb_tags_child_checked_background));
                    }

                    // Each pick replaces the shown chips and the selection with the picked
                    // language, so a cancelled chooser keeps the earlier choice.
                    llLanguages.removeAllViews();
                    selectedLanguages.clear();
                    selectedLanguages.add(language);
                    final LinearLayout linearLayout = new LinearLayout(TextUploadActivity.this);
                    linearLayout.setClickable(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        linearLayout.setBackgroundDrawable(ContextCompat.getDrawable(TextUploadActivity.this, R.drawable.btn_yellow_small));
                    } else {
                        linearLayout.setBackground(ContextCompat.getDrawable(TextUploadActivity.this, R.drawable.btn_yellow_small));
                    }
                    linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Here view is the long-pressed chip, so only that chip is removed.
                            // When no language is left, the terms and upload rows are hidden.
                            selectedLanguages.remove(language);
                            llLanguages.removeView(view);
                            if (selectedLanguages.size() == 0) {
                                llUpload.setVisibility(View.GONE);
                                llTerms.setVisibility(View.GONE);
                            }
                            return true;
                        }
                    });
                    FlexboxLayout.LayoutParams flexboxparams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT,
                            FlexboxLayout.LayoutParams.WRAP_CONTENT);
                    // Chips get a 10 dp gap to the right and below, so they stay apart when
                    // llLanguages wraps them.
                    flexboxparams.setMargins(0, 0, dpToPx(10), dpToPx(10));
                    linearLayout.setLayoutParams(flexboxparams);
                    TextView textView = new TextView(TextUploadActivity.this);
                    textView.setText(language.getName());
                    textView.setTypeface(GlobalVariables.getSignikaTypeface(TextUploadActivity.this));
                    textView.setTextColor(ContextCompat.getColor(TextUploadActivity.this, R.color.primary_dark));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                    linearLayout.addView(textView);
                    llLanguages.addView(linearLayout);
                    if (tagsList.size() > 0 && selectedLanguages.size() > 0) {
                        llUpload.setVisibility(View.VISIBLE);
                        llTerms.setVisibility(View.VISIBLE);
                    }
                    ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getBottom()).setDuration(800).start();
                    alertDialog.dismiss();
                }
            });
            tagsLayout.addView(viewLanguage);
        }
        content.addView(tagsLayout);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Chooses the background setter by API level. setBackground exists only from Jelly Bean on;
     * older versions use setBackgroundDrawable.
     */
    private void setDrawable(View view, int drawableId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(this, drawableId));
        } else {
            view.setBackground(ContextCompat.getDrawable(this, drawableId));
        }
    }

    /**
     * Scales by the screen's horizontal dpi against the 160 dpi baseline. For dp 10 with xdpi 320
     * the factor is 2.0 and the result is 20. xdpi is a float, so fractions survive the division,
     * and Math.round gives the nearest pixel: 10 at xdpi 240 gives 15.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public void onClickUpload(View view) {
        // Starts from the basic parameters, then sets the upload fields. Because those are put
        // later, they win over any basic parameter with the same name.
        Map<String, String> params = new HashMap<>();
        for (NameValuePair nameValuePair : GlobalVariables.getBasicParams(this)) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        params.put("sms", etText.getText().toString());
        // Only the first tag and the first language are sent. Both lists must be non-empty here;
        // the screen arranges this by showing the upload row only after each has an entry.
        params.put("catID", String.valueOf(tagsList.get(0).getId()));
        params.put("loginToken", GlobalVariables.getToken(this));
        params.put("language", String.valueOf(selectedLanguages.get(0).getId()));
        // A check that found duplicates leaves smsID at the first duplicate's id. In that case the
        // upload is sent as forced and names that message; with no duplicate it is sent unforced.
        if (smsID == -1) {
            params.put("forced", "0");
        } else {
            params.put("dupliMsgID", String.valueOf(this.smsID));
            params.put("forced", "1");
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // the login token is kept out of the log
            if ("loginToken".equals(entry.getKey())) {
                continue;
            }
            Log.d("myLogs", entry.getKey() + "/" + entry.getValue());
        }
        UploadTextRequest request = new UploadTextRequest(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("myLogs", result + " uploading result");
                // A null reply shows no dialog.
                if (result != null) {
                    // The reply is expected to hold at least three parts joined by "---": a
                    // status, a dialog title and a message. For "1---Saved---Thanks" the title is
                    // "Saved" and the message is "Thanks". OK closes the screen because the status
                    // is "1". Any other status leaves it open. A reply without them (a plain error
                    // text) is shown whole as the message.
                    final String[] parts = result.split("---");
                    AlertDialog alertDialog = new AlertDialog.Builder(TextUploadActivity.this).create();
                    alertDialog.setTitle(parts.length > 2 ? parts[1] : null);
                    alertDialog.setMessage(parts.length > 2 ? parts[2] : result);
                    alertDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // parts[0] always exists, because split returns at least one element.
                            // So this check runs for any reply, and a plain error text simply
                            // fails it.
                            if (parts[0].equals("1")) {
                                finish();
                            }
                        }
                    });
                    alertDialog.show();
                }
                // The result state is set whether or not the reply was null, so the loading
                // indicator is cleared in both cases.
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, TextUploadActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("myLogs", "error " + error.getMessage());
                // A network or server error switches to the error state of whichever container
                // dataLoadingUtils wraps at that moment.
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, TextUploadActivity.this);
            }
        });

        // The loading state is set before the request is queued, so it shows until one of the two
        // listeners replaces it.
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING_UNDER_RESULT, this);
        API.getInstance(this).addToRequestQueue(request);
    }

    private void getSMSes() {
        Map<String, String> params = new HashMap<>();
        // Asks for the first page (startIndex 0) in duplicate mode with the current text.
        // selectLang joins the app's stored language entries with commas, so two entries a and b
        // become "a,b". The basic parameters are added last, so on a name clash they replace these
        // values.
        params.put("startIndex", String.valueOf(0));
        params.put("sortBy", String.valueOf(1));
        params.put("mode", String.valueOf(GetSmsesRequest.Mode.DUPLICATES.getValue()));
        params.put("checkDupliText", etText.getText().toString());
        params.put("selectLang", TextUtils.join(",", GlobalVariables.getLanguages(this)));
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
        for (NameValuePair nameValuePair : basicParams) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        GetSmsesRequest request = new GetSmsesRequest<>(params, SMSListResultJson.class,  new DefaultResponseListener<SMSListResultJson>(this) {
            @Override
            public void onResponse(SMSListResultJson smsListResultJson) {
                // The result state is set first, so loading is cleared before the screen is
                // rearranged. A null reply only clears loading: the field stays editable and
                // nothing else changes.
                super.onResponse(smsListResultJson);
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, TextUploadActivity.this);
                if (smsListResultJson != null) {
                    resultTexts.clear();
                    // A null or empty list is taken as "no duplicates" and opens the tag and
                    // language steps.
                    if (smsListResultJson.getSmsJsonList() != null && !smsListResultJson.getSmsJsonList().isEmpty()) {
                        if (!smsListResultJson.getSmsJsonList().isEmpty()) {
                            // Only the first duplicate's id is kept for the upload, while every
                            // duplicate is shown in the grid.
                            smsID = smsListResultJson.getSmsJsonList().get(0).getId();
                            resultTexts.addAll(smsListResultJson.getSmsJsonList());
                            llDuplicates.setVisibility(View.VISIBLE);
                            tvNoDuplicates.setVisibility(View.GONE);
                        }
                    } else {
                        tvNoDuplicates.setVisibility(View.VISIBLE);
                        llDuplicates.setVisibility(View.GONE);
                        llAssignTag.setVisibility(View.VISIBLE);
                        llAssignLanguages.setVisibility(View.VISIBLE);
                        llBottomSection.setVisibility(View.VISIBLE);
                        tvOneTag.setVisibility(View.VISIBLE);
                        llFoundDupli.setVisibility(View.GONE);
                        // Makes the same switch to rlLoading as onClickNo, because the user goes
                        // straight to the tag and language steps.
                        dataLoadingUtils = new DataLoadingUtils(scrollView, rlLoading, llTryAgain);
                        ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getBottom()).setDuration(800).start();
                    }
                    // The text is frozen after any reply so it stays the text that was checked.
                    // The movement method and key listener are saved once, while the field still
                    // has them, so startOver can put them back. Tapping the text then offers to
                    // start over.
                    etText.setEnabled(false);
                    if (movementMethod == null) movementMethod = etText.getMovementMethod();
                    etText.setMovementMethod(null);
                    if (keyListener == null) keyListener = etText.getKeyListener();
                    etText.setKeyListener(null);
                    llPaste.setVisibility(View.GONE);
                    llText.setClickable(true);
                    llText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startOver();
                        }
                    });
                    // Refreshes after the list was either refilled or left empty by the clear
                    // above, so results from an earlier check do not linger.
                    textAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the field stays editable and the error state appears, so the check
                // can be run again.
                Log.d("myLogs", error.toString());
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, TextUploadActivity.this);
            }
        });

        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING_UNDER_RESULT, this);
        API.getInstance(this).addToRequestQueue(request);
    }

    public void loadLanguages() {
        // Sends only the basic parameters. A non-null reply replaces the languages list; a null
        // reply keeps the empty list from onCreate.
        Map<String, String> params = new HashMap<>();
        List<NameValuePair> basicParams = GlobalVariables.getBasicParams(this);
        for (NameValuePair nameValuePair : basicParams) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        GetLanguagesRequest request = new GetLanguagesRequest<>(params, LanguageResponse.class,  new DefaultResponseListener<LanguageResponse>(this) {
            @Override
            public void onResponse(LanguageResponse languageResponse) {
                super.onResponse(languageResponse);
                if (languageResponse != null) {
                    languages = languageResponse.getLanguages();
                }
                // Clears the loading state of llLoading, the container that dataLoadingUtils wraps
                // at startup.
                dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, TextUploadActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged. No error state is shown and languages stays
                // empty, so the chooser opens with no entries.
                Log.d("myLogs", error.toString());
            }
        });
        API.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onClickItem(View view, boolean openComments) { }

    @Override
    public void onClickItem(View view) {
        Intent intent = new Intent(this, SMSActivity.class);
        // The tapped view's layout position in the grid is used as the index into resultTexts.
        // That text is passed to SMSActivity as the "text" extra.
        int position = rvDuplicates.getChildLayoutPosition(view);
        intent.putExtra("text", resultTexts.get(position));
        startActivity(intent);
    }
}
