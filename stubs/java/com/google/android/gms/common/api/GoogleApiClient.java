// Stand-in: Google Play services API client (no registry serves Play services); the built client is an f.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
