/* Stand-in for Google Play services (location, tasks), which needs the Play services app: only the members this app calls. */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
}
