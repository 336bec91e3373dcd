/*
 * Lists the current user's conversations, each with its last message, from a Firebase Realtime
 * Database path built from Preferences. onCreate reads the column count, and onCreateView builds
 * the list, picks a linear or grid layout and attaches a child listener to the 25 most recent
 * entries by date. That listener turns each snapshot into a Message and passes it to the adapter.
 * The reference and listener are kept in fields so a recreated view or onDestroy can detach the
 * same listener. onResume clears the pending notification and sets the toolbar title.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.Date;

public class MessagesFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the column count and onCreate reads it back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when no arguments were set, which gives a single-column linear list.
     */
    private int mColumnCount = 1;

    private ChildEventListener mChildEventListener;
    private DatabaseReference mDatabase;
    private MessageRecyclerViewAdapter adapter;
    private SwipeRefreshLayout mSwipe;

    
    /**
     * Fragment arguments are restored when the system recreates the fragment, so the column count
     * outlives a plain field; newInstance(2) gives a two-column grid.
     */
    public static MessagesFragment newInstance(int columnCount) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment created through the no-argument constructor has no arguments and keeps the
        // default of 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages_list, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        mSwipe = view.findViewById(R.id.swipe);
        // A view created again, e.g. on return from the back stack, replaces the listener of the
        // previous one.
        if (mDatabase != null && mChildEventListener != null) {
            mDatabase.removeEventListener(mChildEventListener);
        }
        // Preferences.APPBASENAME and Preferences.id are read each time a view is created, so the
        // path follows their values at that moment.
        mDatabase = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/users/"+Preferences.id+"/messages");

        Context context = view.getContext();
        // Zero or negative counts also fall back to the linear list; a count of 3 gives a grid of
        // three columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        
        // Each view gets a new, empty adapter; it is filled again by the onChildAdded calls that
        // come when the listener is attached.
        adapter= new MessageRecyclerViewAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        
        mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                try {
                    Log.d("Database", "getValue:" + dataSnapshot);
                    String conversationId = dataSnapshot.getKey();
                    String name = dataSnapshot.child("conversationName").getValue(String.class);
                    String memo = dataSnapshot.child("message").getValue(String.class);
                    // "new" means unread, so the Message flag receives !isNew. An absent "new" counts
                    // as read.
                    Boolean isNew = dataSnapshot.child("new").getValue(Boolean.class);
                    // Entries without a date are skipped; a date that is not a number makes
                    // getValue or the unboxing throw, and the catch prints the trace and drops
                    // that entry.
                    if (!dataSnapshot.hasChild("date"))
                        return;
                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));

                    Message message;
                    // The eight-argument constructor is used only when both type and sound are
                    // present; a type without sound goes through the six-argument constructor, as
                    // an entry without a type does.
                    if (dataSnapshot.hasChild("type")) {
                        String typeMessage = dataSnapshot.child("type").getValue(String.class); //type of the last message
                        if (dataSnapshot.hasChild("sound")) {
                            String soundName = dataSnapshot.child("sound").getValue(String.class);
                            message = new Message(conversationId, conversationId, name, !Boolean.TRUE.equals(isNew), memo, date, typeMessage, soundName);
                            adapter.addItem(message);
                        } else {
                            message = new Message(conversationId, conversationId, name, !Boolean.TRUE.equals(isNew), memo, date);
                            adapter.addItem(message);
                        }
                    }else {
                        message = new Message(conversationId, conversationId, name, !Boolean.TRUE.equals(isNew), memo, date);
                        adapter.addItem(message);
                    }

                } catch (Exception e) { e.printStackTrace(); }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                try {
                    String conversationId = dataSnapshot.getKey();
                    String name = dataSnapshot.child("conversationName").getValue(String.class);
                    String memo = dataSnapshot.child("message").getValue(String.class);
                    Boolean isNew = dataSnapshot.child("new").getValue(Boolean.class);
                    if (!dataSnapshot.hasChild("date"))
                        return;
                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    // An update keeps the type and sound of the last message, as onChildAdded does.
                    Message message = new Message(conversationId, conversationId, name, !Boolean.TRUE.equals(isNew), memo, date,
                            dataSnapshot.child("type").getValue(String.class), dataSnapshot.child("sound").getValue(String.class));
                    adapter.addItem(message);

                } catch (Exception e) { e.printStackTrace(); }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d("Database", "removeValue:" + dataSnapshot);
                String conversationId = dataSnapshot.getKey();
                Message message = new Message(conversationId, conversationId, "", true, conversationId, null);
                
                adapter.remove(message);
            }
                    
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) { }
            
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        
        // Children are sorted by their date value in ascending order, and only the last 25, the
        // most recent, are delivered; when a newer entry joins, the oldest leaves the window and
        // onChildRemoved fires for it.
        mDatabase
                .orderByChild("date")
                .limitToLast(25)
                .addChildEventListener(mChildEventListener);

        
        // Pull-to-refresh makes no new query; it only redraws the adapter's current items and
        // stops the spinner at once.
        mSwipe.setOnRefreshListener(() -> {
            Toast.makeText(getContext(),getString(R.string.refresh),Toast.LENGTH_SHORT).show();
            adapter.notifyDataSetChanged();
            mSwipe.setRefreshing(false);
        });

        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //cancel notification
        NotificationManager notificationManager = (NotificationManager)
        getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with the id held in Preferences, so opening this list clears
        // it.
        notificationManager.cancel(Preferences.notificationID);

        TextView textOnToolbar = getActivity().findViewById(R.id.textViewTitle);
        // The title view belongs to the host activity, which may not have one.
        if(textOnToolbar!=null) {
            textOnToolbar.setText(R.string.title_activity_message);
        }
    }

    
    @Override
    public void onDestroy() {
        // Detaching stops callbacks into an adapter that is no longer shown; the null checks cover
        // a fragment destroyed before any view was created.
        if (mDatabase!=null && mChildEventListener!=null) {
            mDatabase.removeEventListener(mChildEventListener);
        }
        super.onDestroy();
    }
}
