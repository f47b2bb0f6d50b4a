/*
 * Saves one tag whose parent is Featured through DBHelperFactory's helper and expects it back as
 * the first featured tag. createOrUpdate and getFeaturedTags must therefore reach the same
 * database, which the application has opened before the test runs.
 */
package com.selnebex.SMSAddict.db;

import static org.junit.Assert.assertEquals;

import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.entities.json.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

/**
 * The application opens the database helper that every screen reaches through DBHelperFactory.
 */
@RunWith(AppTestRunner.class)
public class DBHelperFactoryTest {

    @Test
    public void appSetsUpTheHelperScreensUse() throws Exception {
        Tag tag = new Tag();
        tag.setId(5);
        tag.setName("Love");
        tag.setParentName("Featured");
        DBHelperFactory.getHelper().getTagDBManager().createOrUpdate(Collections.singletonList(tag));

        // The only stored tag, so it is the first one returned.
        assertEquals("Love", DBHelperFactory.getHelper().getTagDBManager().getFeaturedTags().get(0).getName());
    }
}
