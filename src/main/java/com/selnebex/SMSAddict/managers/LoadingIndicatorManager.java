/*
 * Picks and builds the animated view shown while content loads. selectIndicator stores a random
 * index from 0 to 12 under "loading_indicator" in "myPref". getLoadingIndicator reads that index,
 * or 0 if none was stored, and prepareLoadingIndicator turns it into a view. Every branch except 0
 * creates a view in code and sets its layout params. Branches 2 to 12 and the default size the
 * view in dp, most also set colors, and each starts its animation before returning it. Index 0
 * instead inflates a layout resource, and index 1 returns a MetaballView with wrap-content params
 * and no animation call. Callers only need to add the returned view to a parent.
 */
package com.selnebex.SMSAddict.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ldoublem.loadingviewlib.LVCircular;
import com.ldoublem.loadingviewlib.LVCircularCD;
import com.ldoublem.loadingviewlib.view.LVBlazeWood;
import com.ldoublem.loadingviewlib.view.LVBlock;
import com.ldoublem.loadingviewlib.view.LVCircularJump;
import com.ldoublem.loadingviewlib.view.LVCircularRing;
import com.ldoublem.loadingviewlib.view.LVCircularSmile;
import com.ldoublem.loadingviewlib.view.LVCircularZoom;
import com.ldoublem.loadingviewlib.view.LVFinePoiStar;
import com.ldoublem.loadingviewlib.view.LVFunnyBar;
import com.ldoublem.loadingviewlib.view.LVGhost;
import com.ldoublem.loadingviewlib.view.LVPlayBall;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.view.MetaballView;

import java.util.Random;

public class LoadingIndicatorManager {
    /**
     * Select random loading indicator.
     */
    public static void selectIndicator(Context context){
        Random r = new Random();
        // nextInt(13) yields 0 to 12, one value per case in prepareLoadingIndicator. Raising the
        // bound without adding cases would send the new values to the default branch.
        int index = r.nextInt(13);
        Log.d("myLogs", index+" RAND VALUE");
        SharedPreferences.Editor editor = context.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit();
        editor.putInt("loading_indicator", index);
        // commit writes synchronously, so a getLoadingIndicator call made right after sees the new
        // index.
        editor.commit();
    }

    /**
     * Get selected loading indicator,
     * Prepare indicator style for display.
     * @param context current context
     */
    public static View getLoadingIndicator(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        // When no index was ever stored, this yields 0, the inflated classic layout.
        int num = sharedPref.getInt("loading_indicator", 0);
        return prepareLoadingIndicator(num, context);
    }

    /**
     * Prepare selected loading indicator.
     * @param index num of indicator
     * @param context current context
     */
    private static View prepareLoadingIndicator(int index, Context context){
        /*
    0-CLASSIC
    1-METABALL
    2-CD
    3-RING
    4-STAR
    5-SMILE
    6-JUMP
    7-ZOOM
    8-BALL
    9-BLOCK
    10-BAR
    11-GHOST
    12-BLAZE WOOD*/
        switch(index) {
            case 0:
                // The view is inflated with a null root, so the layout_ attributes on the XML root
                // are not applied until a parent sets layout params.
                return ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_view, null);
            case 1:
                // The only custom view here that gets wrap-content params and no size, color or
                // startAnim call.
                MetaballView metaballView = new MetaballView(context);
                metaballView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                return metaballView;
            case 2:
                LVCircularCD lvCircularCD = new LVCircularCD(context);
                // 75 dp converted to pixels for both width and height gives a square indicator;
                // branches 3 to 5 and the default use the same size.
                lvCircularCD.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(75, context), GlobalVariables.getValueDP(75, context)));
                lvCircularCD.setViewColor(ContextCompat.getColor(context, R.color.primary_dark));
                lvCircularCD.startAnim();
                return lvCircularCD;
            case 3:
                LVCircularRing lvCircularRing = new LVCircularRing(context);
                lvCircularRing.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(75, context), GlobalVariables.getValueDP(75, context)));
                lvCircularRing.setViewColor(ContextCompat.getColor(context, R.color.primary_dark));
                lvCircularRing.setBarColor(ContextCompat.getColor(context, R.color.accent));
                lvCircularRing.startAnim();
                return lvCircularRing;
            case 4:
                LVFinePoiStar lvFinePoiStar = new LVFinePoiStar(context);
                lvFinePoiStar.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(75, context), GlobalVariables.getValueDP(75, context)));
                lvFinePoiStar.setViewColor(ContextCompat.getColor(context, R.color.primary_dark));
                lvFinePoiStar.setCircleColor(ContextCompat.getColor(context, R.color.accent));
                // This star and the smile in branch 5 pass 1000 to startAnim, while the other
                // views call it with no argument.
                lvFinePoiStar.startAnim(1000);
                return lvFinePoiStar;
            case 5:
                LVCircularSmile lvCircularSmile = new LVCircularSmile(context);
                lvCircularSmile.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(75, context), GlobalVariables.getValueDP(75, context)));
                lvCircularSmile.setViewColor(ContextCompat.getColor(context, R.color.primary_dark));
                lvCircularSmile.startAnim(1000);
                return lvCircularSmile;
            case 6:
                LVCircularJump lvCircularJump = new LVCircularJump(context);
                // The jump and zoom variants use a larger 120 dp square.
                lvCircularJump.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(120, context), GlobalVariables.getValueDP(120, context)));
                lvCircularJump.setViewColor(ContextCompat.getColor(context, R.color.primary_dark));
                lvCircularJump.startAnim();
                return lvCircularJump;
            case 7:
                LVCircularZoom lvCircularZoom = new LVCircularZoom(context);
                lvCircularZoom.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(120, context), GlobalVariables.getValueDP(120, context)));
                lvCircularZoom.setViewColor(ContextCompat.getColor(context, R.color.primary_dark));
                lvCircularZoom.startAnim();
                return lvCircularZoom;
            case 8:
                LVPlayBall lvPlayBall = new LVPlayBall(context);
                // Branches 8 to 12 use a 100 dp square.
                lvPlayBall.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(100, context), GlobalVariables.getValueDP(100, context)));
                lvPlayBall.setViewColor(ContextCompat.getColor(context, R.color.primary_dark));
                lvPlayBall.setBallColor(ContextCompat.getColor(context, R.color.accent));
                lvPlayBall.startAnim();
                return lvPlayBall;
            case 9:
                LVBlock lvBlock = new LVBlock(context);
                lvBlock.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(100, context), GlobalVariables.getValueDP(100, context)));
                lvBlock.setViewColor(ContextCompat.getColor(context, R.color.accent));
                // Only the block variant turns on isShadow before its animation starts.
                lvBlock.isShadow(true);
                lvBlock.startAnim();
                return lvBlock;
            case 10:
                LVFunnyBar lvFunnyBar = new LVFunnyBar(context);
                lvFunnyBar.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(100, context), GlobalVariables.getValueDP(100, context)));
                lvFunnyBar.setViewColor(ContextCompat.getColor(context, R.color.accent));
                lvFunnyBar.startAnim();
                return lvFunnyBar;
            case 11:
                LVGhost lvGhost = new LVGhost(context);
                lvGhost.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(100, context), GlobalVariables.getValueDP(100, context)));
                // No color is set for the ghost or the blaze wood, so they keep the library's own
                // colors.
                lvGhost.startAnim();
                return lvGhost;
            case 12:
                LVBlazeWood lvBlazeWood = new LVBlazeWood(context);
                lvBlazeWood.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(100, context), GlobalVariables.getValueDP(100, context)));
                lvBlazeWood.startAnim();
                return lvBlazeWood;
            default:
                // Reached by any index outside 0 to 12, such as -1 or 13. It gives a 75 dp
                // circular view in the accent color.
                LVCircular lvCircular = new LVCircular(context);
                lvCircular.setLayoutParams(new LinearLayout.LayoutParams(GlobalVariables.getValueDP(75, context), GlobalVariables.getValueDP(75, context)));
                lvCircular.setViewColor(ContextCompat.getColor(context, R.color.accent));
                lvCircular.setRoundColor(ContextCompat.getColor(context, R.color.accent));
                lvCircular.startAnim();
                return lvCircular;
        }
    }
}
