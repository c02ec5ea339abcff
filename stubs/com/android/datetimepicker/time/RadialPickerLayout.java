/*
 * Stand-in for the datetimepicker library's dial view, which no package registry serves. The time
 * stand-in shows the platform's picker instead, so listeners receive no dial view (null).
 */
package com.android.datetimepicker.time;

public class RadialPickerLayout {
}
