/*
 * Binds a list of UserJson entries to item_user rows: the name in the GlobalVariables font and the
 * user's colour, the picture loaded by Glide over a grey placeholder, and a tap that starts
 * ProfileActivity. The adapter holds the list and activity it is given by reference, not a copy.
 */
package com.selnebex.SMSAddict.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.entities.json.UserJson;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A strip of users: picture and name in the user's colour; a tap opens the user's profile.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {
    private List<UserJson> users;
    private Activity activity;

    public UsersAdapter(List<UserJson> users, Activity activity) {
        this.users = users;
        this.activity = activity;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Views are looked up once here and kept in the holder, so binding a recycled row does no
        // findViewById; the font is set here because it is the same for every user.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        UserViewHolder holder = new UserViewHolder(view);
        holder.ivUserPic = (CircleImageView) view.findViewById(R.id.ivUserPic);
        holder.tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        holder.tvUserName.setTypeface(GlobalVariables.getSignikaTypeface(activity));
        return holder;
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        final UserJson user = users.get(position);
        holder.tvUserName.setText(user.getUserName());
        // the same fallback colour as the other user names in the app
        String color = user.getUserColor();
        // An empty value and the literal text "null" both take the fallback.
        if (TextUtils.isEmpty(color) || color.equals("null")) {
            color = "F62DAE";
        }
        // Color.parseColor needs a leading '#', so one is added only when missing: "3A7BD5"
        // becomes "#3A7BD5", while "#3A7BD5" is kept as is.
        holder.tvUserName.setTextColor(Color.parseColor(color.startsWith("#") ? color : "#" + color));
        Glide.with(activity).load(user.getUserPicPath())
                .placeholder(R.color.light_gray)
                .diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate()
                .into(holder.ivUserPic);
        // The listener is set again on every bind because a recycled row may now show another
        // user; the lambda captures the user bound here.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, ProfileActivity.class);
            // The number is sent as a String extra.
            intent.putExtra("userNo", String.valueOf(user.getUserNo()));
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivUserPic;
        TextView tvUserName;

        UserViewHolder(View itemView) {
            super(itemView);
        }
    }
}
