/*
 * Shows a horizontal strip of users in a RecyclerView. setUserList keeps the list in a field and
 * also as JSON in the arguments. onCreateView decodes it from the arguments when the field is
 * empty, as after the system recreates the fragment.
 */
package com.selnebex.SMSAddict.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.adapters.UsersAdapter;
import com.selnebex.SMSAddict.entities.json.UserJson;

import java.util.ArrayList;
import java.util.List;

public class UsersListFragment extends Fragment {
    private List<UserJson> userList;
    private RecyclerView rvUsers;

    public static UsersListFragment getInstance(List<UserJson> userList) {
        UsersListFragment usersListFragment = new UsersListFragment();
        usersListFragment.setUserList(userList);

        return usersListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users_list, container, false);
        // The TypeToken keeps the element type, so Gson builds UserJson objects rather than
        // generic maps.
        if (userList == null && getArguments() != null) {
            userList = new Gson().fromJson(getArguments().getString("userList"), new TypeToken<List<UserJson>>() {}.getType());
        }

        rvUsers = (RecyclerView) rootView.findViewById(R.id.rvUsers);

        // userList comes from setUserList, or from the arguments it fills when the system recreates
        // the fragment; a sub-section the server sent without a user list shows an empty strip.
        UsersAdapter usersAdapter = new UsersAdapter(userList != null ? userList : new ArrayList<UserJson>(), getActivity());

        rvUsers.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rvUsers.setAdapter(usersAdapter);

        return rootView;
    }

    /**
     * Each call replaces the whole arguments bundle. The support library throws if arguments are
     * set on an already active fragment, so call this before the fragment is added.
     */
    public void setUserList(List<UserJson> userList) {
        this.userList = userList;
        Bundle arguments = new Bundle();
        arguments.putString("userList", new Gson().toJson(userList));
        setArguments(arguments);
    }
}
