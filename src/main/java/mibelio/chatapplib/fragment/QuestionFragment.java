/*
 * Lets the user post a question with answer options to a shared wall node in the Firebase Realtime
 * Database, and lists the 35 newest questions from it. Answer fields are EditTexts kept in
 * textEditList. The send button reads and clears them, adds a fresh blank field, and passes the
 * question and the non-empty answers to sendMessage. sendMessage validates them and pushes a map
 * with the author data from Preferences and a server timestamp. A ChildEventListener on the wall
 * query adds incoming questions to the MessageRecyclerViewAdapter, skipping blocked or signaled
 * authors, and removes questions that leave the query.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Question;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.Restriction;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Show a page to write a question, and let other connected users respond.
 */
public class QuestionFragment extends Fragment {

  /**
   * Bundle key written by newInstance and read back in onCreate.
   */
  private static final String ARG_COLUMN_COUNT = "column-count";
  /**
   * Holds each answer field created so far, starting with the one from the layout; the send
   * handler walks them in this order.
   */
  private final List<EditText> textEditList = new ArrayList<>();
  /**
   * Starts at 1, may be set from the arguments, and is forced to 2 on large and extra-large
   * screens in onCreateView.
   */
  private int mColumnCount = 1;
  private LinearLayout responsesLayout;
  private EditText questionEdit;
  private ImageButton addResponsesButton;
  private DatabaseReference wallQuestionRef;
  private MessageRecyclerViewAdapter adapter;
  private ChildEventListener eventListener;
  private SwipeRefreshLayout mSwipe;

  public QuestionFragment() {
  }

  public static QuestionFragment newInstance(int columnCount) {
    QuestionFragment fragment = new QuestionFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_COLUMN_COUNT, columnCount);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    TextView textViewTitle = getActivity().findViewById(R.id.textViewTitle);
    if (textViewTitle != null) {
      textViewTitle.setText(R.string.title_question);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_question_list, container,
                                 false);
    setHasOptionsMenu(true);

    final Button sendButton = view.findViewById(R.id.wallSendButton);
    this.addResponsesButton = view.findViewById(R.id.addResponseButton);
    this.responsesLayout = view.findViewById(R.id.responseLayout);
    this.questionEdit = view.findViewById(R.id.questionTextEdit);
    final EditText responseEdit = view.findViewById(R.id.responseTextEdit);
    // The layout's own answer field is the first entry, so the form starts with one answer input.
    this.textEditList.add(responseEdit);
    mSwipe = view.findViewById(R.id.swipe);

    // Set the adapter
    RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
    this.wallQuestionRef =
        FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME +
                                                    "/wall/questions");
    sendButton.setOnClickListener(v -> {
      // The question field is cleared here, before sendMessage validates the text.
      String msg = questionEdit.getText().toString().trim();
      questionEdit.setText("");

      // Blank answers are dropped. For example, fields holding "Yes", "" and " No " give the list
      // ["Yes", "No"].
      List<String> responseList = new ArrayList<>();
      for (EditText editText : QuestionFragment.this.textEditList) {
        String response = editText.getText().toString().trim();
        responsesLayout.removeView(editText);
        editText.setText("");
        if (response.isEmpty()) {
          continue;
        }
        responseList.add(response);
      }

      // Adds one new blank answer field, so the form still has an input after the old ones were
      // removed above.
      addResponsesButton.callOnClick();
      sendMessage(msg, responseList);
    });
    // Each click appends one single-line EditText to both the layout and textEditList.
    addResponsesButton.setOnClickListener(v -> {
      EditText editText = new EditText(getActivity());
      editText.setHint(R.string.response_waited);
      editText.setSingleLine();
      responsesLayout.addView(editText);
      textEditList.add(editText);
    });

    // The screen-size bucket overrides the argument. For example, an argument of 3 becomes 2 on a
    // large screen but stays 3, and so gives a 3-column grid, on a normal screen.
    if ((getResources().getConfiguration().screenLayout &
         Configuration.SCREENLAYOUT_SIZE_MASK) ==
        Configuration.SCREENLAYOUT_SIZE_XLARGE) {
      mColumnCount = 2;
    } else if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
               Configuration.SCREENLAYOUT_SIZE_LARGE) {
      mColumnCount = 2;
    }
    // A count of 1 or less gives a single-column list.
    if (mColumnCount <= 1) {
      recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    } else {
      recyclerView.setLayoutManager(
          new GridLayoutManager(getContext(), mColumnCount));
    }
    // bind an adapter to display elements taken from the database
    // in the recycler view
    adapter = new MessageRecyclerViewAdapter(getActivity());
    recyclerView.setAdapter(adapter);
    recyclerView.setHasFixedSize(true);

    //When a question is added or removed
    eventListener = new ChildEventListener() {

      @Override
      public void onChildAdded(DataSnapshot dataSnapshot,
                               String previousChildKey) {
        Log.i("Database", "getValue:" + dataSnapshot);
        // The author id is read before filtering so that questions from blocked or signaled users
        // never reach the adapter.
        String key = dataSnapshot.getKey();
        String userFireID =
            dataSnapshot.child("userFireID").getValue(String.class);
        String username = dataSnapshot.child("userName").getValue(String.class);
        String question = dataSnapshot.child("question").getValue(String.class);
        if (!Preferences.blockedUsers.contains(userFireID)&&
        !Preferences.signaledUsers.contains(userFireID)) {
          GenericTypeIndicator<List<String>> t =
              new GenericTypeIndicator<List<String>>() {};
          List<String> responses = dataSnapshot.child("responses").getValue(t);
          // The date is the epoch-millisecond value the server wrote for ServerValue.TIMESTAMP.
          Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
          Question q = new Question(key, userFireID, username, question,
                                    responses, date);
          adapter.addItem(q);
        }

      }

      @Override
      public void onChildChanged(DataSnapshot dataSnapshot,
                                 String previousChildKey) {

      }

      // Rebuilds a Question from the removed snapshot with the same fields as onChildAdded and
      // hands it to adapter.remove; no block filter is applied on this path.
      @Override
      public void onChildRemoved(DataSnapshot dataSnapshot) {
        Log.d("Database", "getValue:" + dataSnapshot);
        String key = dataSnapshot.getKey();
        String userFireID =
            dataSnapshot.child("userFireID").getValue(String.class);
        String username = dataSnapshot.child("userName").getValue(String.class);
        String question = dataSnapshot.child("question").getValue(String.class);

        GenericTypeIndicator<List<String>> t =
            new GenericTypeIndicator<List<String>>() {};
        List<String> responses = dataSnapshot.child("responses").getValue(t);
        Date date = new Date(dataSnapshot.child("date").getValue(Long.class));

        Question q = new Question(key, userFireID, username, question, responses,
                                  date);
        adapter.remove(q);
      }

      @Override
      public void onChildMoved(DataSnapshot dataSnapshot,
                               String previousChildKey) {

      }

      @Override
      public void onCancelled(DatabaseError error) {
      }
    };
    // Only the 35 children with the highest date are delivered. When a newer question arrives, the
    // oldest one leaves the window and is reported through onChildRemoved.
    this.wallQuestionRef.orderByChild("date").limitToLast(35).addChildEventListener(eventListener);
    // A refresh only rebinds the items the adapter already holds; it starts no new database query.
    mSwipe.setOnRefreshListener(() -> {
      adapter.notifyDataSetChanged();
      mSwipe.setRefreshing(false);
    });
    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.question_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menuHelp) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.question);
      builder.setMessage(R.string.question_explanation);
      builder.create().show();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Checks run in a fixed order: presence and length, the strict restriction on the question, the
   * date restriction, then the answers. For example, the question "a" fails the length check of at
   * least 2 characters. Preferences.saveDate runs before the answers are checked, so the date is
   * stored even when an answer is then rejected.
   */
  private boolean sendMessage(String question, List<String> responses) {
    boolean error = question == null || question.length() < 2 ||
                    responses == null || responses.isEmpty();
    if (error) {
      Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
      return false;
    }
    if (Restriction.isNotAcceptedStrict(question)) {
      Toast.makeText(getContext(), R.string.restrictionError,
                     Toast.LENGTH_SHORT).show();
      return false;
    }
    // A true result from Restriction.checkDate blocks the post with dateError.
    if (Restriction.checkDate()) {
      Toast.makeText(getContext(), R.string.dateError, Toast.LENGTH_SHORT)
          .show();
      return false;
    }
    Preferences.saveDate(getActivity());

    // Answers from the send handler are already non-empty, so in practice this loop applies the
    // restriction check to each answer.
    boolean empty = true;
    for (String resp : responses) {
      if (!resp.isEmpty()) {
        empty = false;
      }
      if (Restriction.isNotAcceptedStrict(resp)) {
        Toast.makeText(getContext(), R.string.restrictionError,
                       Toast.LENGTH_SHORT).show();
        return false;
      }
    }
    if (empty) {
      Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
      return false;
    }
    Map<String, Object> data = new HashMap<>();
    data.put("userFireID", Preferences.id);
    data.put("userName", Preferences.userName);
    data.put("userPlace", Preferences.userPlace);
    data.put("userAge", Preferences.userAge);
    data.put("sex", Preferences.userSex);
    data.put("question", question);
    data.put("responses", responses);
    data.put("lang", Locale.getDefault().getLanguage());
    // The server replaces this placeholder with its own epoch-millisecond time; it is the field
    // the wall query orders by and onChildAdded turns into a Date.
    data.put("date", ServerValue.TIMESTAMP);
    // push creates a new child with a unique key, so each question is stored as a separate entry.
    wallQuestionRef.push().setValue(data);
    return true;
  }

  @Override
  public void onDestroy() {
    if (wallQuestionRef != null && eventListener != null) {
      wallQuestionRef.removeEventListener(eventListener);
    }
    super.onDestroy();
  }


}
