/*
 * Shows the image passed in the intent full screen, fitted to the screen, in a view that can be
 * flicked away. Finishing a flick hides the view and runs the back path, which closes the screen
 * with no transition animation.
 */
package com.selnebex.SMSAddict.activities;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.entities.json.Image;
import com.selnebex.SMSAddict.view.flickableimage.FlickableImageView;
import com.selnebex.SMSAddict.view.flickableimage.ImageViewTouchBase;

public class ImageFullScreenActivity extends BaseActivity {

    private Image image;
    private FlickableImageView ivImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full_screen);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // From KitKat on, the window may lay out beyond the screen decorations, so the image
            // can use the whole display.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        image = getIntent().getParcelableExtra("image");

        ivImage = (FlickableImageView) findViewById(R.id.ivImage);
        ivImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        ivImage.setOnFlickListener(new FlickableImageView.OnFlickableImageViewFlickListener() {
            @Override
            public void onStartFlick() {

            }

            @Override
            public void onFinishFlick() {
                // Hidden before closing so the flicked image does not show again while the
                // activity finishes.
                ivImage.setVisibility(View.GONE);
                onBackPressed();
            }
        });

        // Backslashes are stripped, so an escaped "a\/b.jpg" becomes "a/b.jpg"; a path without
        // "http" is treated as relative and gets the media host prefixed.
        String path = image.getPath().replace("\\", "");

        if (!path.contains("http")) {
            path = "http://media.example/" + path;
        }

        Glide.with(this)
                .load(path)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new BitmapImageViewTarget(ivImage) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                        super.onResourceReady(bitmap, anim);
                    }
                });

        initBaseViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero animations close the screen at once, both after a flick and on a plain back press.
        overridePendingTransition(0, 0);
    }
}
