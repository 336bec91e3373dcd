package mibelio.chatapplib;

import mibelio.chatapplib.fragment.ChatbotFragment;

import androidx.fragment.app.Fragment;

/**
 * Hosts ChatbotFragment, the chat with the bot.
 */
public class ChatbotActivity extends HostActivity {

    @Override
    protected Fragment newFragment() {
        // A new fragment on each call. HostActivity adds it only on first creation.
        return new ChatbotFragment();
    }
}
