/*
 * Callback contract with separate methods for short and long home presses.
 */
package com.gallaza.moulinrouge;

public interface OnHomePressedListener {
    void onHomeLongPressed();

    void onHomePressed();
}
