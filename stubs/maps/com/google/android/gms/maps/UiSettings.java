// Stand-in for the Google Maps SDK, which renders only through Google Play services that no machine here has.
package com.google.android.gms.maps;

/** The app only fetches it; the plain view has no gestures or controls to switch. */
public final class UiSettings {
    UiSettings() {
    }
}
