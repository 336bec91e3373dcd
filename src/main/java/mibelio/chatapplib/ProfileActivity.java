package mibelio.chatapplib;

import mibelio.chatapplib.fragment.ProfileFragment;

import androidx.fragment.app.Fragment;

/**
 * Hosts ProfileFragment, another user's profile (extras user, userName).
 */
public class ProfileActivity extends HostActivity {

    @Override
    protected Fragment newFragment() {
        // A new fragment on each call. HostActivity adds it only on first creation.
        return new ProfileFragment();
    }
}
