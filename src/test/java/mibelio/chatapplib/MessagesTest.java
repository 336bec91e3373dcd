/*
 * Checks the conversation list on MainActivity's dashboard tab, fed by the entries under the
 * signed-in user's messages path. seed writes conversation c<i> with a name, text, unread flag and
 * date, under base, which must be set from Preferences.id before the first seed. The test keeps
 * one reference to the adapter's item list and asserts on it after further seeds, so the list is
 * updated in place. unread reads the visibility of a row's unread marker.
 */
package mibelio.chatapplib;

import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;

import hima.app.alpaga.mamatomo.Fixtures;
import hima.app.alpaga.mamatomo.MainActivity;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private String base;

    @Before
    public void setUp() {
        Fixtures.signedIn("me", "ママ");
    }

    @Test
    public void newestConversationsUnreadMarkedAndUpdatedInPlace() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.idle();
        // Built only after setup, once Preferences.id holds the signed-in id.
        base = "mamtomo/users/" + Preferences.id + "/messages/";
        // An entry without a date is left out.
        FirebaseDatabase.getInstance().getReference(base + "nodate")
                .setValue(Map.of("conversationName", "日付なし", "message", "?", "new", false));
        // Dates 1000 to 1023; only c23, the newest, is unread.
        for (int i = 0; i < 24; i++)
            seed(i, "メッセージ" + i, i == 23, 1000 + i);
        BottomNavigationView navigation = controller.get().findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_dashboard);
        Fixtures.idle();
        RecyclerView list = controller.get().getSupportFragmentManager().findFragmentById(R.id.content)
                .getView().findViewById(R.id.recyclerView);
        MessageRecyclerViewAdapter adapter = (MessageRecyclerViewAdapter) list.getAdapter();
        List<Message> items = adapter.getItems();
        // 24 dated entries show; the dateless one is missing.
        assertEquals(24, items.size());
        assertEquals("c23", items.get(0).getId());
        // The unread marker shows on c23's row and is hidden on c22's.
        assertEquals(View.VISIBLE, unread(list, 0));
        assertEquals(View.GONE, unread(list, 1));

        // Two more push the oldest out of the newest 25; an update replaces its row and moves it up.
        seed(24, "メッセージ24", false, 1024);
        seed(25, "メッセージ25", false, 1025);
        Fixtures.idle();
        assertEquals(25, items.size());
        assertEquals("c25", items.get(0).getId());
        // A Message whose id is c0 and other fields are null, for contains to compare against.
        assertFalse(items.contains(new Message("c0", null, null, true, null, null)));
        // Date 2000 moves c5 to the top while the count stays 25, and new=true shows it as unread.
        seed(5, "更新しました", true, 2000);
        Fixtures.idle();
        assertEquals(25, items.size());
        assertEquals("c5", items.get(0).getId());
        assertEquals("更新しました", items.get(0).getMessage());
        assertFalse(items.get(0).isRead());

        // The last message becomes a voice message: the updated row keeps its sound.
        FirebaseDatabase.getInstance().getReference(base + "c5").setValue(Map.of("conversationName", "名前5",
                "message", "音声", "new", true, "date", 2001L, "type", "sound", "sound", "sounds/c5.mp4"));
        Fixtures.idle();
        assertEquals("sound", items.get(0).type);
        assertEquals("sounds/c5.mp4", items.get(0).sound);

        // Back on the list from another tab, one listener feeds the new view: an update is one row.
        navigation.setSelectedItemId(R.id.navigation_home);
        Fixtures.idle();
        navigation.setSelectedItemId(R.id.navigation_dashboard);
        Fixtures.idle();
        RecyclerView again = controller.get().getSupportFragmentManager().findFragmentById(R.id.content)
                .getView().findViewById(R.id.recyclerView);
        // Counts rows reported as inserted on the new adapter.
        int[] inserted = {0};
        again.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        seed(6, "もう一度", true, 3000);
        Fixtures.idle();
        // One update must arrive as exactly one inserted row on the new view.
        assertEquals(1, inserted[0]);
        controller.pause().stop().destroy();
    }

    private void seed(int i, String text, boolean unread, long date) {
        FirebaseDatabase.getInstance().getReference(base + "c" + i).setValue(
                Map.of("conversationName", "名前" + i, "message", text, "new", unread, "date", date));
    }

    private static int unread(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives a holder only for laid-out rows; positions 0 and
        // 1 are on screen after idle.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.messageUnread).getVisibility();
    }
}
