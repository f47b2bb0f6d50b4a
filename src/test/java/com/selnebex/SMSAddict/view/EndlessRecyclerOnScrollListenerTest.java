/*
 * Checks that EndlessRecyclerOnScrollListener asks for more rows only when the list is scrolled
 * near its end. A list of 30 rows, each 100 px high, is laid out 1000 px tall, so 10 rows are in
 * view. The test records the last page number passed to onLoadMore. Scrolling 500 px shows rows 5
 * to 14, which leaves many rows below, and no load is requested. A further 1000 px shows rows 15
 * to 24, leaving only 5 unseen, and the last call reports page 2.
 */
package com.selnebex.SMSAddict.view;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnebex.SMSAddict.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class EndlessRecyclerOnScrollListenerTest {

    @Test
    public void asksForMoreOnlyNearTheEndOfTheList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        // 30 rows of 100 px in a 1000 px list: 10 rows in view.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 30;
            }
        });
        // A one-element array lets the anonymous listener write a value that the test can read.
        final int[] pages = {0};
        list.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                pages[0] = current_page;
            }

            @Override
            public void onHide() {
            }

            @Override
            public void onShow() {
            }
        });
        activity.setContentView(list);
        // An explicit measure and layout give the list its 500 by 1000 px size, so that scrollBy
        // moves real rows in and out of view.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 1000);

        list.scrollBy(0, 500);
        assertEquals(0, pages[0]);

        list.scrollBy(0, 1000);
        assertEquals(2, pages[0]);
    }
}
