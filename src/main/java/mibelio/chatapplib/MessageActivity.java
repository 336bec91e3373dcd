package mibelio.chatapplib;

import mibelio.chatapplib.fragment.MessageFragment;

import androidx.fragment.app.Fragment;

/**
 * Hosts MessageFragment, the chat with one user (extras user, userName, question_response).
 */
public class MessageActivity extends HostActivity {

    @Override
    protected Fragment newFragment() {
        // A new fragment on each call. HostActivity adds it only on first creation.
        return new MessageFragment();
    }
}
