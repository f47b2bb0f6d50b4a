/*
 * Displays a user's image statistics (score, uploads, likes, selection rating and comment count)
 * and opens the uploads list when the uploads row is tapped. getInstance stores the User and
 * forUserNo both in fields and in the arguments Bundle, the User as a Gson JSON string.
 * onCreateView reads them back from the Bundle when the fields are empty, as happens after the
 * system recreates the fragment. onCreateView binds every view first and only then calls
 * updateInfo, which needs those view fields and a non-null user.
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
import com.selnebex.SMSAddict.activities.ImagesActivity;
import com.selnebex.SMSAddict.entities.xml.User;
import com.selnebex.SMSAddict.network.requests.GetImagesRequest;

public class ImagesProfileFragment extends Fragment {

    private TextView tvScoreLabel;
    private TextView tvScore;
    private TextView tvUploadsLabel;
    private TextView tvUploads;
    private TextView tvLikesLabel;
    private TextView tvLikes;
    private TextView tvSelectionRating;
    private TextView tvSelectionRatingLabel;
    private TextView tvComments;
    private TextView tvCommentsLabel;
    private LinearLayout llUploads;
    private ImageView ivUploads;
    /**
     * The profile whose image stats are shown. It is set by getInstance or restored from the
     * "user" argument.
     */
    private User user;
    /**
     * Number of the user whose uploads the row opens. If it is null or empty, no forUserNo extra
     * is sent.
     */
    private String forUserNo;

    public static ImagesProfileFragment getInstance(User user, String forUserNo) {
        final ImagesProfileFragment fragment = new ImagesProfileFragment();
        fragment.setUser(user);
        fragment.setForUserNo(forUserNo);
        Bundle arguments = new Bundle();
        // The User is serialized to JSON so it survives fragment recreation, when the fields set
        // above are lost.
        arguments.putString("user", new Gson().toJson(user));
        arguments.putString("forUserNo", forUserNo);
        fragment.setArguments(arguments);
        return fragment;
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

        final View view = inflater.inflate(R.layout.fragment_profile_images, container, false);
        // The fields are null after the system re-creates the fragment through its empty
        // constructor, so the JSON argument is parsed back. If the "user" string is missing, Gson
        // yields null for null input and updateInfo is skipped.
        if (user == null && getArguments() != null) {
            user = new Gson().fromJson(getArguments().getString("user"), User.class);
            forUserNo = getArguments().getString("forUserNo");
        }

        tvScoreLabel = (TextView) view.findViewById(R.id.tvScoreLabel);
        tvScore = (TextView) view.findViewById(R.id.tvScore);

        tvUploadsLabel = (TextView) view.findViewById(R.id.tvUploadsLabel);
        tvUploads = (TextView) view.findViewById(R.id.tvUploads);

        tvLikesLabel = (TextView) view.findViewById(R.id.tvLikesLabel);
        tvLikes = (TextView) view.findViewById(R.id.tvLikes);

        tvSelectionRating = (TextView) view.findViewById(R.id.tvSelectionRating);
        tvSelectionRatingLabel = (TextView) view.findViewById(R.id.tvSelectionRatingLabel);

        tvComments = (TextView) view.findViewById(R.id.tvComments);
        tvCommentsLabel = (TextView) view.findViewById(R.id.tvCommentsLabel);

        llUploads = (LinearLayout) view.findViewById(R.id.llUploads);
        // The listener reads forUserNo at click time, so it sees the value restored above.
        llUploads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), ImagesActivity.class);
                // MY_UPLOADS mode is sent in both branches; only the forUserNo extra and the title
                // string differ.
                intent.putExtra("mode", GetImagesRequest.Mode.MY_UPLOADS);
                // TextUtils.isEmpty treats null and the empty string alike. Either one opens the
                // list without a forUserNo extra and with the my-uploads title.
                if (TextUtils.isEmpty(forUserNo)) {
                    intent.putExtra("tagname", getString(R.string.my_uploads_menu));
                }
                else {
                    intent.putExtra("forUserNo", forUserNo);
                    intent.putExtra("tagname", getString(R.string.uploads_title));
                }
                startActivity(intent);
            }
        });

        ivUploads = (ImageView) view.findViewById(R.id.ivUploads);
        // Draws a Font Awesome external-link icon in light gray at action-bar icon size.
        ivUploads.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_external_link_square)
                .color(ContextCompat.getColor(getActivity(), R.color.light_gray)).actionBarSize());

        // Stats are filled only when there is a user. Otherwise the text views keep whatever the
        // layout gives them.
        if (user != null) {
            updateInfo();
        }

        return view;
    }

    /**
     * Depends on the view fields bound in onCreateView and on a non-null user. Both fonts are
     * loaded from assets on every call. The score value is bold, and every other label and value
     * uses the regular font.
     */
    private void updateInfo() {
        final Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        final Typeface regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LatoRegular.ttf");

        tvScoreLabel.setTypeface(regularTypeface);
        tvScore.setTypeface(boldTypeface);

        tvUploadsLabel.setTypeface(regularTypeface);
        tvUploads.setTypeface(regularTypeface);

        tvLikesLabel.setTypeface(regularTypeface);
        tvLikes.setTypeface(regularTypeface);

        tvSelectionRatingLabel.setTypeface(regularTypeface);
        tvSelectionRating.setTypeface(regularTypeface);

        tvComments.setTypeface(regularTypeface);
        tvCommentsLabel.setTypeface(regularTypeface);

        // Each value is shown through String.valueOf with no formatting, so a score of 1500
        // appears as 1500.
        tvScore.setText(String.valueOf(user.getImgScore()));
        tvUploads.setText(String.valueOf(user.getImgUploads()));
        tvLikes.setText(String.valueOf(user.getImgLikes()));
        tvSelectionRating.setText(String.valueOf(user.getTagRating()));
        tvComments.setText(String.valueOf(user.getNumberOfImageComments()));
    }

}
