/*
 * Shows one native ad inside a fragment. The ad comes in through newInstance and is kept only in a
 * field, while the arguments Bundle stays empty. onCreateView inflates the layout and passes the
 * ad and its NativeAdView to populateAd. When there is an ad, populateAd fills the title,
 * description, rating, call-to-action, provider, icon and media views, registers each one with the
 * NativeAdView, then shows the ad layout and hides the spinner. With no ad, it hides the ad layout
 * and spins a circular progress view instead.
 */
package com.selnebex.SMSAddict.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeIconView;
import com.appodeal.ads.NativeMediaView;
import com.selnebex.SMSAddict.R;

public class ImageAdFragment extends Fragment {

    /**
     * The ad to render. If it is null, populateAd shows the spinner instead of the ad layout.
     */
    private NativeAd nativeAd;

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * The ad may be null, which leads to the loading-spinner branch in populateAd.
     */
    public static ImageAdFragment newInstance(NativeAd nativeAd) {

        ImageAdFragment fragment = new ImageAdFragment();
        fragment.setNativeAd(nativeAd);
        // An empty Bundle is attached, so getArguments() is non-null but carries no ad data.
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_ad, container, false);

        final NativeAdView nativeAdView = (NativeAdView) view.findViewById(R.id.nativeAdView);

        populateAd(nativeAd, nativeAdView);

        return view;
    }

    private void populateAd(NativeAd nativeAd, final NativeAdView nativeAdView) {

        // Both getProviderView and ContextCompat.getColor below need a Context, so a detached
        // fragment populates nothing.
        if (getContext() == null) {
            return;
        }
        final CircleProgressView progressBar = (CircleProgressView) nativeAdView.findViewById(R.id.progressBar);
        final LinearLayout llAd = (LinearLayout) nativeAdView.findViewById(R.id.llAd);

        if (nativeAd != null) {

            final TextView tvTitle = (TextView) nativeAdView.findViewById(R.id.tvTitle);
            tvTitle.setText(nativeAd.getTitle());
            nativeAdView.setTitleView(tvTitle);

            final TextView tvDescription = (TextView) nativeAdView.findViewById(R.id.tvDescription);
            tvDescription.setText(nativeAd.getDescription());
            nativeAdView.setDescriptionView(tvDescription);

            final RatingBar rbRating = (RatingBar) nativeAdView.findViewById(R.id.rbRating);
            // A rating of exactly 0 counts as no rating. The bar is then INVISIBLE, so it keeps
            // its space in the layout, and it is still registered below.
            if (nativeAd.getRating()==0){
                rbRating.setVisibility(View.INVISIBLE);
            } else {
                rbRating.setVisibility(View.VISIBLE);
                rbRating.setRating(nativeAd.getRating());
                // A 0.1 step lets fractional ratings such as 4.3 fill partial stars instead of
                // snapping to the default half-star step.
                rbRating.setStepSize(0.1f);
            }
            nativeAdView.setRatingView(rbRating);

            final TextView tvAction = (TextView) nativeAdView.findViewById(R.id.tvAction);
            tvAction.setText(nativeAd.getCallToAction());
            nativeAdView.setCallToActionView(tvAction);

            final View providerView = nativeAd.getProviderView(getContext());
            if (providerView != null) {
                // A provider view that already has a parent must be detached first, because
                // addView throws when the child already has a parent.
                if (providerView.getParent() != null && providerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) providerView.getParent()).removeView(providerView);
                }
                final FrameLayout adProvider = (FrameLayout) nativeAdView.findViewById(R.id.flAdProvider);
                adProvider.addView(providerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            nativeAdView.setProviderView(providerView);

            nativeAdView.setNativeIconView((NativeIconView) nativeAdView.findViewById(R.id.nivIcon));
            nativeAdView.setNativeMediaView((NativeMediaView) nativeAdView.findViewById(R.id.nmvMedia));
            // This is called after every component view has been assigned to the ad view.
            nativeAdView.registerView(nativeAd);

            llAd.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        } else {
            llAd.setVisibility(View.GONE);

            // Transparent text plus setShowUnit(false) hides any value and unit in the circle,
            // leaving only the spinning arc.
            progressBar.setTextColor(ContextCompat.getColor(getContext(), R.color.transparentColor));
            progressBar.setShowUnit(false);
            // Raises the spinner above its siblings so it is drawn on top of the hidden ad
            // content.
            progressBar.bringToFront();
            progressBar.spin();

            progressBar.setVisibility(View.VISIBLE);
        }

    }

}
