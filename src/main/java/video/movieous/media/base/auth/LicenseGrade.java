/*
 * License tiers; the customergrade text in a response must match one of these names exactly.
 */
package video.movieous.media.base.auth;

public enum LicenseGrade {
    free,
    basic,
    pro,
    proplus,
}
