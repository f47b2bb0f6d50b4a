/*
 * Shows a user's profile counters (score, uploads, likes, trended and comments) and opens an
 * uploads list in TextsActivity when the uploads row is tapped. user and forUserNo come from
 * getInstance, which also stores them in the arguments. onCreateView reads them back from the
 * arguments when the fields are empty, then fills the views through updateInfo. An empty forUserNo
 * selects the my_uploads title and passes no user number on.
 */
package com.selnebex.SMSAddict.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.TextsActivity;
import com.selnebex.SMSAddict.entities.json.Tag;
import com.selnebex.SMSAddict.entities.xml.User;
import com.selnebex.SMSAddict.network.requests.GetSmsesRequest;

public class TextsProfileFragment extends Fragment {
    private TextView tvScoreLabel;
    private TextView tvScore;
    private TextView tvUploadsLabel;
    private TextView tvUploads;
    private TextView tvLikesLabel;
    private TextView tvLikes;
    private TextView tvTrended;
    private TextView tvTrendedLabel;
    private TextView tvComments;
    private TextView tvCommentsLabel;

    private LinearLayout llUploads;
    private ImageView ivUploads;

    private User user;
    private String forUserNo;

    /**
     * user and forUserNo are set here and kept in the arguments too, from which a fragment
     * recreated by the system takes them back.
     */
    public static TextsProfileFragment getInstance(User user, String forUserNo) {
        TextsProfileFragment textsProfileFragment = new TextsProfileFragment();
        textsProfileFragment.setUser(user);
        textsProfileFragment.setForUserNo(forUserNo);
        Bundle arguments = new Bundle();
        arguments.putString("user", new Gson().toJson(user));
        arguments.putString("forUserNo", forUserNo);
        textsProfileFragment.setArguments(arguments);

        return textsProfileFragment;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getForUserNo() {
        return forUserNo;
    }

    public void setForUserNo(String forUserNo) {
        this.forUserNo = forUserNo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_texts, container, false);
        // Only when user is empty, as in a fragment the system recreated, are user and forUserNo
        // decoded from the JSON and the string kept in the arguments.
        if (user == null && getArguments() != null) {
            user = new Gson().fromJson(getArguments().getString("user"), User.class);
            forUserNo = getArguments().getString("forUserNo");
        }

        tvScoreLabel = (TextView) rootView.findViewById(R.id.tvScoreLabel);
        tvScore = (TextView) rootView.findViewById(R.id.tvScore);

        tvUploadsLabel = (TextView) rootView.findViewById(R.id.tvUploadsLabel);
        tvUploads = (TextView) rootView.findViewById(R.id.tvUploads);

        tvLikesLabel = (TextView) rootView.findViewById(R.id.tvLikesLabel);
        tvLikes = (TextView) rootView.findViewById(R.id.tvLikes);

        tvTrended = (TextView) rootView.findViewById(R.id.tvTrended);
        tvTrendedLabel = (TextView) rootView.findViewById(R.id.tvTrendedLabel);

        tvComments = (TextView) rootView.findViewById(R.id.tvComments);
        tvCommentsLabel = (TextView) rootView.findViewById(R.id.tvCommentsLabel);

        llUploads = (LinearLayout) rootView.findViewById(R.id.llUploads);
        // The list opens with a tag whose id is 0, in mode MY_UPLOADS, and with showTagChooser set
        // in either case.
        llUploads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TextsActivity.class);

                Tag tag = new Tag();
                tag.setId(0L);

                // A null or empty forUserNo uses the my_uploads title and adds no forUserNo extra.
                // Otherwise the uploads_title is used and the number is sent along.
                if (TextUtils.isEmpty(forUserNo)) {
                    tag.setName(getString(R.string.my_uploads));
                } else {
                    tag.setName(getString(R.string.uploads_title));
                    intent.putExtra("forUserNo", forUserNo);
                }

                intent.putExtra("tag", tag);
                intent.putExtra("showTagChooser", true);
                intent.putExtra("mode", GetSmsesRequest.Mode.MY_UPLOADS);

                startActivity(intent);
            }
        });

        ivUploads = (ImageView) rootView.findViewById(R.id.ivUploads);
        ivUploads.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_external_link_square).color(ContextCompat.getColor(getActivity(), R.color.light_gray)).actionBarSize());

        // With no user, the counters keep whatever text the layout gives them.
        if (user != null) {
            updateInfo();
        }

        return rootView;
    }

    /**
     * Called only when user is set. Loads both Lato faces from assets on each call, sets the score
     * value in bold and every other label and value in regular, then writes five counts from user.
     * The likes value comes from getDownloads and the uploads value from getTotal.
     */
    private void updateInfo() {
        Typeface typefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        Typeface typefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LatoRegular.ttf");

        tvScoreLabel.setTypeface(typefaceRegular);
        tvScore.setTypeface(typefaceBold);

        tvUploadsLabel.setTypeface(typefaceRegular);
        tvUploads.setTypeface(typefaceRegular);

        tvLikesLabel.setTypeface(typefaceRegular);
        tvLikes.setTypeface(typefaceRegular);

        tvTrended.setTypeface(typefaceRegular);
        tvTrendedLabel.setTypeface(typefaceRegular);

        tvComments.setTypeface(typefaceRegular);
        tvCommentsLabel.setTypeface(typefaceRegular);

        tvScore.setText(String.valueOf(user.getPts()));
        tvUploads.setText(String.valueOf(user.getTotal()));
        tvLikes.setText(String.valueOf(user.getDownloads()));
        tvTrended.setText(String.valueOf(user.getTrend()));
        tvComments.setText(String.valueOf(user.getNumberOfComments()));
    }
}
