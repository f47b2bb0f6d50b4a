/*
 * Checks the ordering, equality and Parcelable rules of entity classes without any screen.
 * ParentTag must work as a TreeMap key ordered by sort and then by name. ImageTag must be equal
 * and hash alike for equal fields and compare by numeric id, and TagsGroup must compare by numeric
 * sort. Image, TextJson and ImageEntity must come back from a Parcel with the fields Gson or the
 * setters put in. roundTrip writes a value, rewinds the parcel and reads it back through the
 * class's CREATOR.
 */
package com.selnebex.SMSAddict.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.entities.json.Image;
import com.selnebex.SMSAddict.entities.json.ImageTag;
import com.selnebex.SMSAddict.entities.json.ImagesResponse;
import com.selnebex.SMSAddict.entities.json.TextJson;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rules the tag choosers and the screen-to-screen extras rest on.
 */
@RunWith(AppTestRunner.class)
public class EntityRulesTest {

    @Test
    public void textTagChooserGroupsByParentInSortThenNameOrder() {
        // A TreeMap finds keys by compareTo alone, so two ParentTags with the same name and sort
        // must compare as 0 to share one list.
        Map<ParentTag, List<String>> map = new TreeMap<>();
        // Each row is parent name, sort and child; Love appears twice and must gather "a" and "c".
        String[][] tags = {{"Love", "2", "a"}, {"Fun", "1", "b"}, {"Love", "2", "c"}, {"Best", "2", "d"}};
        for (String[] tag : tags) {
            ParentTag parent = new ParentTag();
            parent.setName(tag[0]);
            parent.setSort(Integer.parseInt(tag[1]));
            if (!map.containsKey(parent)) map.put(parent, new ArrayList<String>());
            map.get(parent).add(tag[2]);
        }
        List<String> names = new ArrayList<>();
        for (ParentTag parent : map.keySet()) names.add(parent.getName());
        // Fun has sort 1 and comes first; Best and Love share sort 2 and fall back to name order.
        assertEquals(Arrays.asList("Fun", "Best", "Love"), names);
        ParentTag love = new ParentTag();
        love.setName("Love");
        love.setSort(2);
        // A new but equal key finds the same list, so lookup does not depend on object identity.
        assertEquals(Arrays.asList("a", "c"), map.get(love));
    }

    @Test
    public void imageTagsAreOneTagPerIdAndListedByNumericId() {
        ImageTag[] parsed = new Gson().fromJson(
                "[{\"tagid\":\"10\",\"name\":\"Cats\"},{\"tagid\":\"9\",\"name\":\"Dogs\"}]", ImageTag[].class);
        ImageTag chosenBefore = new Gson().fromJson("{\"tagid\":\"10\",\"name\":\"Cats\"}", ImageTag.class);
        List<ImageTag> children = new ArrayList<>(Arrays.asList(parsed));
        Collections.sort(children);
        assertEquals("9", children.get(0).getTagId());
        // A separately parsed tag with the same fields counts as contained, because contains uses
        // equals.
        assertTrue(Collections.singletonList(chosenBefore).contains(parsed[0]));
        // Equal objects must also hash alike to work in hash sets and maps.
        assertEquals(chosenBefore.hashCode(), parsed[0].hashCode());
    }

    @Test
    public void imageTagGroupsAndTagsAreSortedByNumericSort() {
        List<TagsGroup> groups = new ArrayList<>();
        // "10" is given before "9"; string order would keep that order, numeric order must swap
        // it.
        for (String sort : new String[]{"10", "9"}) {
            TagsGroup group = new TagsGroup();
            group.setSort(sort);
            groups.add(group);
        }
        Collections.sort(groups);
        assertEquals("9", groups.get(0).getSort());
    }

    @Test
    public void imageTravelsAsAnExtraWithItsTags() {
        // The JSON mixes strings and numbers (imgID "42", userNo 7, comments "3"); after the round
        // trip the getters return them all as numbers.
        ImagesResponse response = new Gson().fromJson("{\"success\":1,\"images\":[{\"imgID\":\"42\","
                + "\"imgtitle\":\"Sunset\",\"userNo\":7,\"comments\":\"3\",\"path\":\"a/b.jpg\",\"OS\":2,"
                + "\"tags\":[{\"tagid\":\"5\",\"name\":\"Sky\"}]}]}", ImagesResponse.class);
        // Passes the image through a Parcel, as when it is put into an Intent.
        Image image = roundTrip(response.getImageList().get(0), Image.CREATOR);
        assertEquals(42, image.getImgId());
        assertEquals("Sunset", image.getImageTitle());
        assertEquals(7, image.getUserNo());
        assertEquals(3, image.getCommentsNumber());
        assertEquals("a/b.jpg", image.getPath());
        assertEquals(2, image.getOS());
        assertEquals("Sky", image.getImageTags().get(0).getName());
    }

    @Test
    public void textAndImageEntityTravelAsExtras() {
        TextJson text = new Gson().fromJson("{\"smsID\":11,\"text\":\"Hi\",\"userNo\":3,\"userID\":\"bob\","
                + "\"likes\":4,\"dupliId\":9,\"qFeedback\":12}", TextJson.class);
        TextJson copy = roundTrip(text, TextJson.CREATOR);
        assertEquals(11, copy.getId());
        assertEquals("Hi", copy.getText());
        assertEquals("bob", copy.getUserId());
        assertEquals(4, copy.getLikes());
        assertEquals(9, copy.getDupliId());
        assertEquals(12, copy.getqFeedback());

        ImageEntity entity = new ImageEntity();
        entity.setId("42");
        entity.setUserNo("7");
        // ImageEntity uses the entities.ImageTag class, not the json one, and keeps its ids as
        // strings.
        entity.setTags(new ArrayList<>(Collections.singletonList(new com.selnebex.SMSAddict.entities.ImageTag("5", "Sky"))));
        ImageEntity entityCopy = roundTrip(entity, ImageEntity.CREATOR);
        assertEquals("42", entityCopy.getId());
        assertEquals("7", entityCopy.getUserNo());
        assertEquals("5", entityCopy.getTags().get(0).id);
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        // Parcel.obtain takes a parcel from a pool and recycle gives it back.
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Reading must start where writing started, so the position goes back to 0; without this,
        // createFromParcel would read from the end of the data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
