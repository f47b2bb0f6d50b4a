/*
 * Sets up the queue icon in a toolbar, with a badge for new texts waiting in the moderation queue.
 * The constructor shows the entry only when GlobalVariables.isShowQueue holds, wires the click and
 * shows any stored count; show updates the badge later.
 */
package com.selnebex.SMSAddict.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.QueueActivity;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * The queue entry in the toolbar of tab 1, feed or tags: shown when GlobalVariables.isShowQueue,
 * it opens the moderation queue and carries the count of new texts there.
 */
class QueueEntry {
    private final Activity activity;
    private final RelativeLayout rlQueue;
    /**
     * Created by the first show and reused after that.
     */
    private Badge badge;

    QueueEntry(final Activity activity, View root) {
        this.activity = activity;
        rlQueue = (RelativeLayout) root.findViewById(R.id.rlQueue);
        ImageView ivQueue = (ImageView) root.findViewById(R.id.ivQueue);
        ivQueue.setImageDrawable(new IconDrawable(activity, Iconify.IconValue.fa_gavel).colorRes(R.color.white).actionBarSize());
        // Visibility is fixed here; show checks the setting again and adds no badge while the
        // queue is hidden.
        rlQueue.setVisibility(GlobalVariables.isShowQueue(activity) ? View.VISIBLE : View.GONE);
        rlQueue.setOnClickListener(v -> {
            if (badge != null) {
                badge.hide(true);
            }
            // The stored count is zeroed before the queue opens, so a toolbar built later starts
            // without the old badge.
            GlobalVariables.setQueueBadgeNum(0, activity);
            activity.startActivity(new Intent(activity, QueueActivity.class));
        });
        int count = GlobalVariables.getQueueBadgeNum(activity);
        if (count > 0) {
            show(count);
        }
    }

    void show(int count) {
        if (!GlobalVariables.isShowQueue(activity)) {
            return;
        }
        if (badge == null) {
            badge = new QBadgeView(activity).bindTarget(rlQueue)
                    .setBadgeGravity(Gravity.END | Gravity.TOP)
                    .setShowShadow(true);
        }
        badge.setBadgeNumber(count);
    }
}
