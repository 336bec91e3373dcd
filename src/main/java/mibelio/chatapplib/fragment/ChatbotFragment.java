/*
 * Runs a chat screen with a bot over a TaiwaSocket and keeps the conversation in Firebase Realtime
 * Database. Text the user sends goes both to the socket and to the user's send path. Bot replies
 * that come back through receiveMessage are written to the bot's send path. Two child listeners on
 * those paths, limited to the last 40 entries by date, feed every message into one adapter. Each
 * write also overwrites a summary for each side under messages. onResume opens a socket for
 * currentLang through reInit, onPause stops it and onDestroy detaches the listeners.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.chatbot.Receiver;
import mibelio.chatapplib.chatbot.TagConverter;
import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.StampRecyclerViewAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * reInit passes this fragment to TaiwaSocket.createTaiwaSocket as the Receiver. The socket then
 * arrives through init, and bot replies arrive through receiveMessage.
 */
public class ChatbotFragment extends Fragment implements Receiver {
    private MessageRecyclerViewAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private AlertDialog alertDialog;
    /**
     * Fixed id "robot" of the bot; it names the bot side in every database path used here.
     */
    private String coid;
    private String coidName;
    private FirebaseDatabase database;
    private SearchView search;
    private ChildEventListener sendListener, receiveListener;
    private DatabaseReference sendRef, receiveRef;
    /**
     * Set only by init; it is stopped on pause and replaced when the language changes.
     */
    private TaiwaSocket socket;
    /**
     * Overwritten by R.string.default_lang in onCreateView and by the language buttons; only
     * reInit reads it.
     */
    private String currentLang = "ja";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_message_card_bot, container, false);
        coid = "robot";
        coidName = getString(R.string.chatbot_name);
        currentLang = getString(R.string.default_lang);
        getActivity().setTitle(coidName);
        setHasOptionsMenu(true);
        mSwipeLayout = v.findViewById(R.id.swipe);
        mRecyclerView = v.findViewById(R.id.recyclerViewA);
        Button sendButton = v.findViewById(R.id.sendButton);
        search = v.findViewById(R.id.messageWrite);
        Button langJaButton = v.findViewById(R.id.buttonLangJa);
        Button langKoButton = v.findViewById(R.id.buttonLangKo);
        Button langEnButton = v.findViewById(R.id.buttonLangEn);
        Button langFrButton = v.findViewById(R.id.buttonLangFr);
        Button langZhButton = v.findViewById(R.id.buttonLangZh);
        // Each language button switches currentLang and reconnects, so later messages go to a bot
        // socket for that language.
        langJaButton.setOnClickListener(x -> {
            currentLang = "ja";
            reInit();
        });
        langKoButton.setOnClickListener(x -> {
            currentLang = "ko";
            reInit();
        });
        langEnButton.setOnClickListener(x -> {
            currentLang = "en";
            reInit();
        });
        langFrButton.setOnClickListener(x -> {
            currentLang = "fr";
            reInit();
        });
        langZhButton.setOnClickListener(x -> {
            currentLang = "zh";
            reInit();
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new MessageRecyclerViewAdapter(getActivity());
        mAdapter.setClickable(false);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);

        // Pulling to refresh only redraws what the adapter already holds and stops the spinner;
        // nothing is fetched again.
        mSwipeLayout.setOnRefreshListener(() -> {
            Toast.makeText(getContext(), getString(R.string.refresh), Toast.LENGTH_SHORT).show();
            mAdapter.notifyDataSetChanged();
            mSwipeLayout.setRefreshing(false);
        });

        // Enter sends the typed text as it is, while the send button below trims it first. Both
        // clear the field after sending.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (s == null || s.equals("")) {
                    return false;
                }
                sendMessage(s, coid, coidName);
                search.setQuery("", false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        sendButton.setOnClickListener(x -> {
            String s = search.getQuery().toString().trim();
            if (s.isEmpty()) {
                return;
            }
            sendMessage(s, coid, coidName);
            search.setQuery("", false);
        });

        database = FirebaseDatabase.getInstance();

        //相手の発言を表示する処理
        receiveRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/send/" + Preferences.id);
        // Shows the bot's messages to this user, read from
        // APPBASENAME/users/robot/send/<Preferences.id>, where receiveMessage writes them.
        receiveListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.d("Database", "getValue (userMessage):" + dataSnapshot);
                String conversationId = dataSnapshot.getKey();
                String userId = dataSnapshot.child("user").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String messageData = dataSnapshot.child("message").getValue(String.class);
                Long time = dataSnapshot.child("date").getValue(Long.class);
                Date date = new Date(time);
                Boolean newMess = dataSnapshot.child("new").getValue(Boolean.class);
                // A missing "new" flag counts as read; otherwise read is the inverse of "new".
                boolean read = true;
                if (newMess != null) {
                    read = !newMess;
                }
                Message message = new Message(
                        conversationId,
                        userId,
                        userName,
                        read,
                        messageData,
                        date
                );
                mAdapter.addItem(message);
                mRecyclerView.scrollToPosition(0);
                // A message still flagged new is shown once and then flagged false in the
                // database, so on a later load it arrives as read.
                if (!read) {
                    dataSnapshot.getRef().child("new").setValue(false);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        // Only the 40 newest entries by "date" are delivered at the start; entries added later
        // still arrive through onChildAdded.
        receiveRef.orderByChild("date").limitToLast(40).addChildEventListener(receiveListener);

        //自分の発言を表示する処理
        sendRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/send/" + coid);
        // Shows this user's own messages from the send path that sendMessage pushes to. Nothing
        // here clears the "new" flag; sendMessage already writes it as false.
        sendListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.d("Database", "getValue (userMessage):" + dataSnapshot);
                String conversationId = dataSnapshot.getKey();
                String userId = dataSnapshot.child("user").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String messageData = dataSnapshot.child("message").getValue(String.class);
                Long time = dataSnapshot.child("date").getValue(Long.class);
                Date date = new Date(time);
                Boolean newMess = dataSnapshot.child("new").getValue(Boolean.class);
                boolean read = true;
                if (newMess != null) {
                    read = !newMess;
                }
                Message message = new Message(
                        conversationId,
                        userId,
                        userName,
                        read,
                        messageData,
                        date
                );
                mAdapter.addItem(message);
                mRecyclerView.scrollToPosition(0);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        sendRef.orderByChild("date").limitToLast(40).addChildEventListener(sendListener);
        // The stamp picker is built once here and kept in alertDialog, which the menu shows.
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_stamp, v.findViewById(R.id.layout_root));
        RecyclerView stampListView = popupView.findViewById(R.id.recycleView);
        // Two rows that scroll sideways.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(popupView.getContext(), 2, GridLayoutManager.HORIZONTAL, false);
        StampRecyclerViewAdapter stampRecyclerViewAdapter = new StampRecyclerViewAdapter(getContext(), index -> {
            // A stamp is sent as an ordinary message, "STAMP:" followed by the stamp index, so it
            // also goes to the bot.
            sendMessage("STAMP:" + index, coid, coidName);
            // hide keeps the dialog for the next menu press.
            alertDialog.hide();
        });
        stampListView.setAdapter(stampRecyclerViewAdapter);
        stampListView.setLayoutManager(gridLayoutManager);
        stampListView.setHasFixedSize(true);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(popupView);
        alertDialog = dialogBuilder.create();

        return v;
    }

    /**
     * Sends one message to the bot and records it. It goes to the socket first, then is pushed
     * under the user's send path, which sendListener shows. The same fields then overwrite the
     * latest-message summary on both sides. Empty text does nothing.
     */
    private void sendMessage(String message, String receiveUser, String receiveUserName) {
        if (message.isEmpty()) {
            return;
        }
        sendMessageToBot(message);
        Map<String, Object> send_message = new HashMap<>();
        send_message.put("user", Preferences.id);
        send_message.put("userName", Preferences.userName);
        send_message.put("receiveUser", receiveUser);
        send_message.put("receiveUserName", receiveUserName);
        send_message.put("message", message);
        send_message.put("new", false);
        // The server fills in its own time on write, and the listeners' orderByChild("date") sorts
        // by that time.
        send_message.put("date", ServerValue.TIMESTAMP);
        // push() adds a new child with a generated key, so every message is kept. The summaries
        // below use setValue on a fixed path and keep only the latest message.
        database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/send/" + receiveUser).push().setValue(send_message);

        DatabaseReference myMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages/" + receiveUser);
        // Each side's summary names the other party: the bot's name for the user, and the user's
        // name for the bot.
        send_message.put("conversationName", receiveUserName);
        myMessageRef.setValue(send_message);

        DatabaseReference anotherMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + receiveUser + "/messages/" + Preferences.id);
        send_message.put("conversationName", Preferences.userName);
        anotherMessageRef.setValue(send_message);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.chatbot_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles the two menu items, the stamp picker and deleting the conversation; other items go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menuStamp) {
            alertDialog.show();
            return true;
        } else if (item.getItemId() == R.id.menuRemove) {
            remove();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation, then removes this user's summary and sent messages for the bot and
     * leaves the screen through onBackPressed.
     */
    private void remove() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.convRemove));
        builder.setTitle(getString(R.string.remove));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages/" + coid).removeValue();
            FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/send/" + coid).removeValue();
            dialog.dismiss();
            getActivity().onBackPressed();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Only the socket gets the text here; sendMessage writes the database copy.
     */
    private void sendMessageToBot(String message) {
        if (message.equals("")) {
            return;
        }
        if (socket != null) {
            socket.sendAsync(message);
        } else {
            Log.d(getClass().getCanonicalName(), "socket is null");
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the socket handed over after reInit and starts reading, so that replies reach
     * receiveMessage; a null socket only shows an error. In both cases the refresh spinner that
     * reInit started is stopped on the UI thread.
     */
    @Override
    public void init(TaiwaSocket taiwaSocket) {
        if (taiwaSocket != null) {
            socket = taiwaSocket;
            socket.readAsync();
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
            }
        }
        // getActivity is null once the fragment is detached, so nothing is touched then.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> mSwipeLayout.setRefreshing(false));
        }
    }

    @Override
    public void receiveData(String data) {

    }

    /**
     * Writes a bot reply into the database as sent by "robot". The reply then appears through
     * receiveListener rather than being added to the adapter here. Null text, empty text or a
     * detached fragment drop the reply.
     */
    @Override
    public void receiveMessage(String message) {
        if (message == null) {
            return;
        }
        if (message.isEmpty()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            // TagConverter.convertToMessage turns the raw socket text into the text to store; a
            // null result means nothing is stored.
            String data = TagConverter.convertToMessage(message, getActivity());

            if (data == null) {
                return;
            }


            Map<String, Object> send_message = new HashMap<>();
            send_message.put("user", "robot");
            send_message.put("userName", getString(R.string.chatbot_name));
            send_message.put("receiveUser", Preferences.id);
            send_message.put("receiveUserName", Preferences.userName);
            send_message.put("message", data);
            send_message.put("new", false);
            send_message.put("date", ServerValue.TIMESTAMP);
            // Pushed under the bot's send path to this user, the path that receiveListener
            // watches.
            database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/send/" + Preferences.id).push().setValue(send_message);

            DatabaseReference anotherMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/messages/" + Preferences.id);
            // The summaries mirror sendMessage's: the bot's summary names the user, and the user's
            // summary names the bot.
            send_message.put("conversationName", Preferences.userName);
            anotherMessageRef.setValue(send_message);

            DatabaseReference myMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages/" + coid);
            send_message.put("conversationName", getString(R.string.chatbot_name));
            myMessageRef.setValue(send_message);
        });
    }

    /**
     * Stops any open socket before asking for a new one in currentLang. socket stays null until
     * init delivers the new one, so sends meanwhile show an error.
     */
    private void reInit() {
        mSwipeLayout.setRefreshing(true);
        if (socket != null) {
            socket.stop();
            socket = null;
        }
        TaiwaSocket.createTaiwaSocket(currentLang, Preferences.APPBASENAME, this);
    }

    @Override
    public void onResume() {
        // A new socket is requested on every resume, because onPause stops the current one.
        reInit();
        super.onResume();
    }

    @Override
    public void onPause() {
        // The stopped socket stays in the field; reInit on the next resume stops it and replaces
        // it.
        if (socket != null) {
            socket.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The listeners stay attached from onCreateView until here, across pauses.
        if (sendRef != null && sendListener != null) {
            sendRef.removeEventListener(sendListener);
        }
        if (receiveRef != null && receiveListener != null) {
            receiveRef.removeEventListener(receiveListener);
        }
        super.onDestroy();
    }
}
