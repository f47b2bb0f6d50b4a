// Stand-in for the TagView library's tag (me.kaede.tagview.Tag), which no registry serves: the
// text and look of one chip.
package me.kaede.tagview;

import android.graphics.Color;

public class Tag {
    public String text;
    public int tagTextColor = Color.WHITE;
    /** Text size in sp. */
    public float tagTextSize = 14f;
    public int layoutColor = Color.GRAY;
    /** Corner radius and border width in dp. */
    public float radius = 5f;
    public float layoutBorderSize = 0f;
    public boolean isDeletable;

    public Tag(String text) {
        this.text = text;
    }
}
