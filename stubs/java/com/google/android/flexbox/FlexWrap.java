// Stand-in for the flexbox-layout library's wrap constants (com.google.android.flexbox.FlexWrap).
package com.google.android.flexbox;

public interface FlexWrap {
    int NOWRAP = 0;
    int WRAP = 1;
}
