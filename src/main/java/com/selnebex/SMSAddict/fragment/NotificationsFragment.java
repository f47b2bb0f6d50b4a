/*
 * Shows the signed-in user's notifications in a plain list, with a badge of unread news on the
 * title. getNotifications runs on creation, from the retry icon and on reload. Signed out, it
 * clears the list and shows a sign-in text without any request; signed in, it asks the server with
 * the basic parameters and replaces the whole list with the answer. showNewsBadge may be called
 * before the view exists, so onCreateView shows the stored count itself.
 */
package com.selnebex.SMSAddict.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.MainActivity;
import com.selnebex.SMSAddict.activities.NotificationsSettingsActivity;
import com.selnebex.SMSAddict.adapters.NotificationsAdapter;
import com.selnebex.SMSAddict.entities.json.Notification;
import com.selnebex.SMSAddict.interfaces.ReloadMainActivity;
import com.selnebex.SMSAddict.managers.LoadingIndicatorManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.requests.GetNotificationsRequest;
import com.selnebex.SMSAddict.utils.DataLoadingUtils;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * Main screen tab 0: the signed-in user's notifications. Signed out, it asks to sign in instead.
 */
public class NotificationsFragment extends Fragment implements ReloadMainActivity {
    /**
     * Shared with NotificationsAdapter by reference; each answer clears and refills it.
     */
    private final List<Notification> notifications = new ArrayList<>();
    private NotificationsAdapter adapter;
    private RecyclerView rvNotifications;
    /**
     * One text view serves both empty states: the sign-in prompt and the no-notifications text.
     */
    private TextView tvEmpty;
    private TextView tvTitle;
    private DataLoadingUtils dataLoadingUtils;
    /**
     * Created on first use and bound to the title.
     */
    private Badge newsBadge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.notifications_title));
        tvTitle.setTypeface(GlobalVariables.getSignikaBoldTypeface(getActivity()));
        // a count that came before this view was made
        showNewsBadge(GlobalVariables.getNewsBadgeNum(getActivity()));
        // its own button: the pages share one action bar, the toolbar of the page made last
        ImageView ivSettings = (ImageView) view.findViewById(R.id.ivSettings);
        ivSettings.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_cog).colorRes(R.color.white).actionBarSize());
        ivSettings.setOnClickListener(v -> startActivity(new Intent(getActivity(), NotificationsSettingsActivity.class)));

        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        tvEmpty.setTypeface(GlobalVariables.getSignikaTypeface(getActivity()));
        rvNotifications = (RecyclerView) view.findViewById(R.id.rvNotifications);
        rvNotifications.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new NotificationsAdapter(notifications, getActivity());
        rvNotifications.setAdapter(adapter);

        LinearLayout llLoading = (LinearLayout) view.findViewById(R.id.llLoading);
        llLoading.addView(LoadingIndicatorManager.getLoadingIndicator(getActivity()));
        LinearLayout llTryAgain = (LinearLayout) view.findViewById(R.id.llTryAgain);
        ImageView ivRefresh = (ImageView) view.findViewById(R.id.ivRefresh);
        ivRefresh.setImageDrawable(new IconDrawable(getActivity(), Iconify.IconValue.fa_refresh).color(Color.BLACK).actionBarSize());
        ivRefresh.setOnClickListener(v -> getNotifications());
        // Here the list itself is the result view.
        dataLoadingUtils = new DataLoadingUtils(rvNotifications, llLoading, llTryAgain);

        getNotifications();
        return view;
    }

    private void getNotifications() {
        // Checked on every call, so reload picks up a sign-in or sign-out since the last load.
        if (TextUtils.isEmpty(GlobalVariables.getUserId(getActivity()))) {
            notifications.clear();
            adapter.notifyDataSetChanged();
            tvEmpty.setText(getString(R.string.notifications_sign_in));
            tvEmpty.setVisibility(View.VISIBLE);
            // SHOW_RESULT keeps the loading and retry views hidden while the prompt shows.
            dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (NameValuePair param : GlobalVariables.getBasicParams(getActivity())) {
            params.put(param.getName(), param.getValue());
        }
        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_LOADING, getActivity());
        GetNotificationsRequest<Notification[]> request = new GetNotificationsRequest<>(params, Notification[].class,
                response -> {
                    // An answer that arrives after the fragment was detached is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    notifications.clear();
                    // A null answer counts as no notifications.
                    if (response != null) {
                        notifications.addAll(Arrays.asList(response));
                    }
                    adapter.notifyDataSetChanged();
                    // The text is reset on each answer, since an earlier signed-out call may have
                    // left the sign-in prompt in it.
                    tvEmpty.setText(getString(R.string.no_notifications));
                    tvEmpty.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
                    dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_RESULT, getActivity());
                }, error -> {
                    Log.d("myLogs", error.toString());
                    // The retry icon then calls getNotifications again.
                    if (isAdded()) {
                        dataLoadingUtils.updateState(DataLoadingUtils.State.SHOW_ERROR, getActivity());
                    }
                });
        API.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Shows the count of unread news on the tab's title; zero hides it.
     */
    public void showNewsBadge(int count) {
        // Null before onCreateView; such a call is ignored.
        if (tvTitle == null) {
            return;
        }
        // One badge per fragment, made at the first call with a title and reused after that.
        if (newsBadge == null) {
            newsBadge = new QBadgeView(getActivity()).bindTarget(tvTitle)
                    .setBadgeGravity(Gravity.END | Gravity.TOP)
                    .setShowShadow(true);
        }
        // A count of zero or less hides the badge.
        if (count > 0) {
            newsBadge.setBadgeNumber(count);
        } else {
            newsBadge.hide(true);
        }
    }

    @Override
    public void reload() {
        getNotifications();
    }
}
