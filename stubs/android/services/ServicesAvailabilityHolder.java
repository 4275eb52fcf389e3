// Stand-in for Google Play services GoogleApiAvailability.getInstance(): the shared instance.
package services;

public final class ServicesAvailabilityHolder {
    public static final ServicesAvailability instance = new ServicesAvailability();
}
