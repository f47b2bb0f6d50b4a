/*
 * Turns the stored text into a SpannableString and hands it to the TextView. Each Link's pattern
 * is run over the text, and every non-empty match gets colour, bold, underline or click spans.
 * Links are added between setText and build, and the next setText empties the list, so build only
 * sees the links added since then. A LinkMovementMethod is set only when some match got a click
 * listener, because the TextView does not pass taps to ClickableSpans without one.
 */
package com.selnebex.SMSAddict.view.linkabletextView;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A TextView that styles every match of its links' patterns and makes it clickable. Usage:
 * setText(text).addLink(link).build(); setText drops the links of the previous text.
 */
public class LinkableTextView extends AppCompatTextView {

    private String text = "";
    private final List<Link> links = new ArrayList<>();

    public LinkableTextView(Context context) {
        super(context);
    }

    public LinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkableTextView setText(String text) {
        // Null becomes "" so the Matcher in build always gets a string. The plain text shows at
        // once and has no spans until build runs.
        this.text = text == null ? "" : text;
        links.clear();
        super.setText(this.text);
        return this;
    }

    public LinkableTextView addLink(Link link) {
        links.add(link);
        return this;
    }

    public void build() {
        SpannableString spannable = new SpannableString(text);
        boolean clickable = false;
        for (final Link link : links) {
            Matcher matcher = link.getPattern().matcher(text);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                // A pattern that can match nothing at all, such as "x*", finds zero-length matches
                // at positions without an x. A span there would cover no characters, so these
                // matches are skipped.
                if (start == end) continue;
                // When the colour is 0, no span is set, so the view's own text colour stays.
                if (link.getTextColor() != 0) {
                    spannable.setSpan(new ForegroundColorSpan(link.getTextColor()), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (link.getTextStyle() == Link.TextStyle.BOLD) {
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (link.getClickListener() != null) {
                    // The text is captured now because the matcher moves on. Each span's listener
                    // therefore gets the text of its own match, not the last one.
                    final String clickedText = matcher.group();
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            link.getClickListener().onClick(clickedText);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Keeps the colour set above (or the view's) instead of the link
                            // colour.
                            ds.setUnderlineText(link.isUnderlined());
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    clickable = true;
                } else if (link.isUnderlined()) {
                    spannable.setSpan(new UnderlineSpan(), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        super.setText(spannable);
        // Set only after some span is clickable, so text without listeners keeps the view's normal
        // movement method.
        if (clickable) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
