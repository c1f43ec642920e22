// Stand-in for Google Play services' API client (a sign-in service, not rebuilt): a signed-in player's handle.
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
