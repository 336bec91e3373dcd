/*
 * Hosts QuestionFragment in a bare AppCompatActivity and walks one question from asking to
 * answering. A send with no answer choices is refused, while a send with two choices adds a
 * Question row whose buttons open a chat with the asker. That chat, opened again as a second user,
 * shows the answer message; Preferences.id is switched between the two halves to play both users.
 */
package mibelio.chatapplib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import hima.app.alpaga.mamatomo.Fixtures;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Question;
import mibelio.chatapplib.fragment.QuestionFragment;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** QuestionFragment, which the app does not host, in a plain AppCompatActivity. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    @Test
    public void asksAndAnswers() {
        Fixtures.signedIn("me9", "ママ");
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity a = c.get();
        // commitNow adds the fragment at once, so its views can be looked up on the next lines.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new QuestionFragment()).commitNow();
        Fixtures.idle();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        MessageRecyclerViewAdapter adapter = (MessageRecyclerViewAdapter) list.getAdapter();
        EditText question = a.findViewById(R.id.questionTextEdit);

        // A question with no answer is refused.
        question.setText("好きな果物は？");
        a.findViewById(R.id.wallSendButton).performClick();
        Fixtures.idle();
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, adapter.getItemCount());

        question.setText("好きな果物は？");
        ViewGroup answers = a.findViewById(R.id.responseLayout);
        ((EditText) answers.getChildAt(0)).setText("りんご");
        // The add button appends a second answer field, read back as child 1 of the response
        // layout.
        a.findViewById(R.id.addResponseButton).performClick();
        ((EditText) answers.getChildAt(1)).setText("みかん");
        a.findViewById(R.id.wallSendButton).performClick();
        Fixtures.idle();
        Question q = (Question) adapter.getItems().get(0);
        assertEquals("好きな果物は？", q.getMessage());
        assertEquals(Arrays.asList("りんご", "みかん"), q.getResponses());
        // After a successful send the answer fields shrink back to a single one.
        assertEquals(1, answers.getChildCount());

        ViewGroup buttons = list.getChildAt(0).findViewById(R.id.messageResponses);
        assertEquals(2, buttons.getChildCount());
        // Each answer gets one button in the row; tapping the second opens MessageActivity to the
        // asker me9, with question_response set to true.
        buttons.getChildAt(1).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("me9", chat.getStringExtra("user"));
        assertTrue(chat.getBooleanExtra("question_response", false));
        c.pause().stop().destroy();

        // Another mother answers: her chat with the asker shows the answer message's text.
        Preferences.id = "other9";
        ActivityController<MessageActivity> m = Robolectric.buildActivity(MessageActivity.class, chat).setup();
        Fixtures.idle();
        RecyclerView rows = m.get().findViewById(R.id.recyclerViewA);
        assertEquals(a.getString(R.string.response_success),
                ((TextView) rows.getChildAt(0).findViewById(R.id.messageContent)).getText().toString());
        m.pause().stop().destroy();
    }
}
