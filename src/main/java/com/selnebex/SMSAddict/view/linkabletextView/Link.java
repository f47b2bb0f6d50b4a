package com.selnebex.SMSAddict.view.linkabletextView;

import java.util.regex.Pattern;

/**
 * What LinkableTextView does with the parts of its text that a pattern finds: colour, style,
 * underline and a click listener that gets the matched text.
 */
public class Link {

    public enum TextStyle {
        NORMAL, BOLD
    }

    public interface OnClickListener {
        void onClick(String clickedText);
    }

    private final Pattern pattern;
    // 0 keeps the colour of the text view.
    private int textColor = 0;
    private boolean underlined = true;
    private TextStyle textStyle = TextStyle.NORMAL;
    private OnClickListener clickListener;

    public Link(Pattern pattern) {
        this.pattern = pattern;
    }

    public Link setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public Link setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    public Link setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
        return this;
    }

    public Link setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    Pattern getPattern() {
        return pattern;
    }

    int getTextColor() {
        return textColor;
    }

    boolean isUnderlined() {
        return underlined;
    }

    TextStyle getTextStyle() {
        return textStyle;
    }

    OnClickListener getClickListener() {
        return clickListener;
    }
}
