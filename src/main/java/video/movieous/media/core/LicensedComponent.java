/*
 * Gives subclasses a guard that compares the licence grade AuthManager reports with the grade a
 * feature needs.
 */
package video.movieous.media.core;

import video.movieous.media.base.auth.AuthManager;
import video.movieous.media.base.auth.LicenseGrade;

/**
 * Base of the components whose features need a licence grade.
 */
public abstract class LicensedComponent {
    /**
     * Throws unless the grade that AuthManager holds is at least {@code required}.
     */
    protected void checkLicense(LicenseGrade required) {
        LicenseGrade granted = AuthManager.getInstance().getGrade();
        // Grades compare by enum declaration order, so a later constant counts as higher; having
        // no grade at all always fails.
        if (granted == null || granted.ordinal() < required.ordinal()) {
            throw new IllegalStateException("This feature needs licence grade " + required
                    + ", granted: " + (granted == null ? "none" : granted));
        }
    }
}
