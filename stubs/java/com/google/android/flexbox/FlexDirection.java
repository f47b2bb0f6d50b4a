// Stand-in for the flexbox-layout library's direction constants (com.google.android.flexbox.FlexDirection).
package com.google.android.flexbox;

public interface FlexDirection {
    int ROW = 0;
    int ROW_REVERSE = 1;
}
