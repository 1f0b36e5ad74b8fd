// Stand-in for Google Play services' GoogleApiClient: an empty type for LoadProjectActivity's
// field, which nothing uses.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
