package com.selnebex.SMSAddict.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.db.managers.SearchHistoryDBManager;
import com.selnebex.SMSAddict.entities.SearchHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryDBManagerTest {

    @Test
    public void keepsTheNewestFivePerCategoryAndMovesARepeatToTheFront() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("SMSAddict", context.getString(R.string.app_name));
        SearchHistoryDBManager manager = new DatabaseHelper(context).getSearchHistoryDBManager();
        for (int i = 1; i <= 6; i++) {
            manager.createOrUpdate("q" + i, "@:");
        }
        manager.createOrUpdate("other", "#:");
        manager.createOrUpdate("q3", "@:");

        assertEquals(list("q3", "q6", "q5", "q4", "q2"), requests(manager.getAll("@:")));
        assertEquals(list("other"), requests(manager.getAll("#:")));
    }

    private static List<String> list(String... values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            result.add(value);
        }
        return result;
    }

    private static List<String> requests(List<SearchHistory> rows) {
        List<String> result = new ArrayList<>();
        for (SearchHistory row : rows) {
            result.add(row.getSearchRequest());
        }
        return result;
    }
}
