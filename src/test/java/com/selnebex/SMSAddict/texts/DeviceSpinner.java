package com.selnebex.SMSAddict.texts;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Spinners as on a device: Robolectric's own shadow calls the selection listener at once inside
 * setSelection (before the pager's fragments have views); a device calls it after the next layout.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinner extends ShadowAdapterView {
}
