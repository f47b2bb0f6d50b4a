/*
 * Renders a text feed with an extra header row at position 0, on top of the list, grid, ad,
 * progress and footer rows that TextAdapter already handles. onCreateViewHolder and
 * onBindViewHolder deal with the header themselves and pass every other row to the superclass.
 * Positions are shifted by one so that row n shows mDataset entry n - 1. The header holds four
 * buttons that open TextsActivity on a fixed tab. It also holds a horizontal strip of featured-tag
 * cards, which is rebuilt from featuredTags on every bind and can carry unread badges.
 * getItemViewType and getItemCount together keep the header, the data rows and the footer in step.
 */
package com.selnebex.SMSAddict.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.MainActivity;
import com.selnebex.SMSAddict.activities.TextsActivity;
import com.selnebex.SMSAddict.entities.json.Tag;
import com.selnebex.SMSAddict.entities.json.TextJson;
import com.selnebex.SMSAddict.network.requests.GetSmsesRequest;
import com.selnebex.SMSAddict.view.linkabletextView.Link;
import com.rey.material.widget.Button;

import java.util.List;
import java.util.regex.Pattern;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class MainTextAdapter extends TextAdapter {
    /**
     * Read afresh on every bind of row 0, so changes made to this list show the next time the
     * header is rebound; a null list throws there.
     */
    private List<Tag> featuredTags;

    /**
     * onCreateViewHolder and onBindViewHolder dispatch on this value, so it has to differ from
     * every view type the superclass returns.
     */
    private static final int VIEW_TYPE_HEADER = 6;

    public MainTextAdapter(List<TextJson> mDataset, List<Tag> featured, boolean showTag, Activity context, Fragment fragment) {
        super(mDataset, showTag, false, context, fragment);
        featuredTags = featured;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the header holder is built here; any other view type comes from TextAdapter.
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_text_main_header, parent, false);

            HeaderViewItem item = new HeaderViewItem(view);

            item.hScrollView = (HorizontalScrollView) view.findViewById(R.id.hScrollView);
            item.tvFeaturedTitle = (TextView) view.findViewById(R.id.tvFeaturedTitle);
            item.tvFeaturedTitle.setTypeface(GlobalVariables.getLatoTypeface(activity));

            item.ripple = (MaterialRippleLayout) view.findViewById(R.id.ripple);

            item.llChangeState = (LinearLayout) view.findViewById(R.id.llChangeState);

            Typeface latoBold = GlobalVariables.getLatoBoldTypeface(activity);
            item.btnTrending = (Button) view.findViewById(R.id.btnTrending);
            item.btnRecent = (Button) view.findViewById(R.id.btnRecent);
            item.btnLiked = (Button) view.findViewById(R.id.btnLiked);
            item.btnRandom = (Button) view.findViewById(R.id.btnRandom);
            item.btnTrending.setTypeface(latoBold);
            item.btnRecent.setTypeface(latoBold);
            item.btnLiked.setTypeface(latoBold);
            item.btnRandom.setTypeface(latoBold);
            // The four button listeners are identical except for defaultTab: 0 for trending, 1 for
            // recent, 2 for liked and 3 for random.
            item.btnTrending.setOnClickListener(v -> {
                Intent i = new Intent(activity, TextsActivity.class);
                // A tag built on the spot with id 0 and the all-combined name is sent along with
                // ALL_COMBINED mode, and the tag chooser is hidden.
                Tag tag = new Tag();
                tag.setId(0L);
                tag.setName(activity.getString(R.string.all_combined));
                i.putExtra("tag", tag);
                i.putExtra("showTagChooser", false);
                i.putExtra("mode", GetSmsesRequest.Mode.ALL_COMBINED);
                i.putExtra("defaultTab", 0);
                i.putExtra("showTags", true);
                activity.startActivity(i);
            });
            item.btnRecent.setOnClickListener(v -> {
                Intent i = new Intent(activity, TextsActivity.class);
                Tag tag = new Tag();
                tag.setId(0L);
                tag.setName(activity.getString(R.string.all_combined));
                i.putExtra("tag", tag);
                i.putExtra("showTagChooser", false);
                i.putExtra("mode", GetSmsesRequest.Mode.ALL_COMBINED);
                i.putExtra("defaultTab", 1);
                i.putExtra("showTags", true);
                activity.startActivity(i);
            });
            item.btnLiked.setOnClickListener(v -> {
                Intent i = new Intent(activity, TextsActivity.class);
                Tag tag = new Tag();
                tag.setId(0L);
                tag.setName(activity.getString(R.string.all_combined));
                i.putExtra("tag", tag);
                i.putExtra("showTagChooser", false);
                i.putExtra("mode", GetSmsesRequest.Mode.ALL_COMBINED);
                i.putExtra("defaultTab", 2);
                i.putExtra("showTags", true);
                activity.startActivity(i);
            });
            item.btnRandom.setOnClickListener(v -> {
                Intent i = new Intent(activity, TextsActivity.class);
                Tag tag = new Tag();
                tag.setId(0L);
                tag.setName(activity.getString(R.string.all_combined));
                i.putExtra("tag", tag);
                i.putExtra("showTagChooser", false);
                i.putExtra("mode", GetSmsesRequest.Mode.ALL_COMBINED);
                i.putExtra("defaultTab", 3);
                i.putExtra("showTags", true);
                activity.startActivity(i);
            });

            return item;
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header content is rebuilt on every bind instead of once at creation, so badge counts
        // and featuredTags changes are picked up again.
        if (holder.getItemViewType() == VIEW_TYPE_HEADER) {
            HeaderViewItem item = (HeaderViewItem) holder;

            Typeface signika = GlobalVariables.getSignikaTypeface(activity);

            // HorizontalScrollView accepts only one direct child, so the old wrapper must be
            // removed; without this, a rebind would add a second child and throw
            // IllegalStateException.
            item.hScrollView.removeAllViews();
            item.hScrollView.setHorizontalScrollBarEnabled(false);
            LinearLayout wrapperLayout = new LinearLayout(activity);
            wrapperLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (final Tag tag : featuredTags) {

                View featuredView = LayoutInflater.from(activity).inflate(R.layout.item_featured_tags, null, false);
                // Compat padding is applied only from Lollipop upward; older versions keep the
                // CardView default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CardView cardView = (CardView) featuredView.findViewById(R.id.cardView);
                    cardView.setUseCompatPadding(true);
                }

                String imageUrl = "http://www.smstube.example/SMSTube/" + tag.getThumbPath();

                ImageView background = (ImageView) (featuredView.findViewById(R.id.background));
                Glide.with(activity).load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.color.transparent)
                        .into(background);

                TextView text = (TextView) featuredView.findViewById(R.id.text);
                text.setTypeface(signika);
                text.setText(tag.getName());

                CardView cardView = (CardView) featuredView.findViewById(R.id.cardView);

                QBadgeView badgeView = null;
                // A badge is attached only when the tag has unread messages, for example
                // getNewMsgs() == 3 shows "3"; a count of 0 leaves badgeView null.
                if (tag.getNewMsgs() > 0) {
                    badgeView = (QBadgeView) new QBadgeView(activity).bindTarget(cardView);
                    badgeView.setBadgeGravity(Gravity.END | Gravity.TOP)
                            .setGravityOffset(0, 0, true)
                            .setShowShadow(true)
                            .setBadgeNumber(tag.getNewMsgs());
                }
                final Badge finalBadgeView = badgeView;
                View ripple = featuredView.findViewById(R.id.ripple);
                // On click the badge is hidden and the count is set to 0 on the shared Tag object,
                // so a later rebind does not recreate the badge; the tag alone is then passed to
                // TextsActivity.
                ripple.setOnClickListener(v -> {
                    if (finalBadgeView != null) {
                        finalBadgeView.hide(true);
                        tag.setNewMsgs(0);
                    }
                    Intent i = new Intent(activity, TextsActivity.class);
                    i.putExtra("tag", tag);
                    activity.startActivity(i);
                });

                wrapperLayout.addView(featuredView);
            }
            // The cast requires the hosting activity to be a MainActivity, otherwise this click
            // throws ClassCastException.
            item.llChangeState.setOnClickListener(v -> ((MainActivity) activity).changeTextsState());
            item.hScrollView.addView(wrapperLayout);
        } else if (holder.getItemViewType() == VIEW_TYPE_FOOTER) {
            // The footer takes the last row, the one that would otherwise show the final mDataset
            // entry.
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.bottomLayout.setVisibility(View.VISIBLE);
            Link link = new Link(Pattern.compile("Have no more texts")).setUnderlined(false)
                    .setTextColor(activity.getResources().getColor(R.color.primary_text))
                    .setTextStyle(Link.TextStyle.BOLD);

            // getItemCount() - 1 equals mDataset.size(), so a dataset of 10 entries prints "All 10
            // texts …"; the bold link styling applies to the fixed "Have no more texts" phrase.
            footerHolder.bottomTextView
                    .setText("All " + (getItemCount() - 1) + " texts for this tag displayed above, Have no more texts."
                    )
                    .addLink(link)
                    .build();
        } else {
            // Position 0 is the header, so row 3 binds mDataset.get(2) through the superclass.
            int newPos = position - 1;
            super.onBindViewHolder(holder, newPos);
        }
    }

    public int getItemViewType(int position) {
        // With header at 0, mDataset of size 4 gives 5 rows; row 4 is the footer when showFooter
        // is set, a null at row 4 otherwise means loading, and a null at rows 1 to 3 becomes an ad
        // of the current layout.
        if (position == 0) return VIEW_TYPE_HEADER;
        // footer
        if (position == getItemCount() - 1 && showFooter) return VIEW_TYPE_FOOTER;
        // A null entry anywhere but the last row is an ad slot. A null in the last row, when no
        // footer is shown, is the loading row.
        if (mDataset.get(position - 1) == null && position != getItemCount() - 1) {
            // ad slot, grid or list
            if (isGrid) return VIEW_TYPE_AD_GRID;
            else return VIEW_TYPE_AD_LIST;
        } else if (mDataset.get(position - 1) == null) return VIEW_TYPE_PROGRESS;
        // text item, grid or list
        if (isGrid) return VIEW_TYPE_GRID;
        return VIEW_TYPE_LIST;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; the footer and loading rows are not added here, they reuse
        // the last dataset slot.
        return mDataset.size() + 1;
    }

    /**
     * Its fields are filled in onCreateViewHolder and read when row 0 is bound.
     */
    public static class HeaderViewItem extends RecyclerView.ViewHolder {
        public HorizontalScrollView hScrollView;
        public TextView tvFeaturedTitle;
        public MaterialRippleLayout ripple;
        public android.widget.LinearLayout llChangeState;
        public Button btnTrending, btnRecent, btnLiked, btnRandom;

        public HeaderViewItem(View itemView) {
            super(itemView);
        }
    }
}
