/*
 * Builds a new profile on each call from the presence text stored in the settings. It reflects the
 * setting at the moment of the call, and later changes do not affect a profile already built.
 */
package unique.packagename.features.profile;

import unique.packagename.VippieApplication;

/**
 * The logged-in user's own profile, read from the settings.
 */
public class UserProfileProvider {

    public static UserProfile getMyProfile() {
        return new UserProfile(VippieApplication.getSettings().getPresenceText());
    }

    public static class UserProfile {
        private final String mPresenceText;

        UserProfile(String presenceText) {
            mPresenceText = presenceText;
        }

        public String getPresenceText() {
            return mPresenceText;
        }
    }
}
