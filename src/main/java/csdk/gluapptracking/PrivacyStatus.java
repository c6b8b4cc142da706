/*
 * An immutable set of seven privacy flags fixed at construction; holders read the public final
 * fields directly and build a new instance for any change.
 */
package csdk.gluapptracking;

/**
 * The user's privacy flags, as read from the custom properties.
 */
public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean hasConsent;
    public final boolean ccpaApplies;
    public final boolean ccpaOptOut;
    public final boolean underAgeUser;
    public final boolean teen;
    public final boolean eaTargetedMarketing;

    /**
     * The arguments come in the same order as the fields, and all seven are required.
     */
    public PrivacyStatus(boolean gdprApplies, boolean hasConsent, boolean ccpaApplies, boolean ccpaOptOut, boolean underAgeUser, boolean teen, boolean eaTargetedMarketing) {
        this.gdprApplies = gdprApplies;
        this.hasConsent = hasConsent;
        this.ccpaApplies = ccpaApplies;
        this.ccpaOptOut = ccpaOptOut;
        this.underAgeUser = underAgeUser;
        this.teen = teen;
        this.eaTargetedMarketing = eaTargetedMarketing;
    }
}
