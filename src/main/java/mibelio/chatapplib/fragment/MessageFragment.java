/*
 * Runs a one-to-one chat screen on Firebase Realtime Database and Storage, with the partner's id
 * and name taken from the activity intent or the fragment arguments. onCreateView attaches all
 * listeners. Two child listeners feed one adapter with the 40 most recent messages each side has
 * pushed under users/<sender>/send/<receiver>. Value listeners keep the two block flags and the
 * partner's notification setting in fields, which the send and menu paths read. Text, stamps,
 * voice, images and the question response all go through sendMessage. It pushes the message,
 * overwrites both conversation summaries, then either schedules a fake reply or sends a push
 * notification. onDestroy removes the listeners that onCreateView registered.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fake.FakeTools;
import mibelio.chatapplib.fake.ResponseGenerator;
import mibelio.chatapplib.link2app.Link2App;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.ImageTool;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.RestrictionImage;
import mibelio.chatapplib.tool.StampRecyclerViewAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * メッセージフラグメント
 */
public class MessageFragment extends Fragment{
    //ユーザ情報
    private String coid;
    /**
     * Partner display name. It is shown as the title and stored as conversationName in the local
     * user's own summary node.
     */
    private String coidName;
    /**
     * Starts true, so notifications are sent until the partner's notification/<coid>/accept value
     * first arrives. userNotificationListener updates it and sendMessage reads it.
     */
    private Boolean coidAcceptNotification = true;

    //DB情報
    private FirebaseDatabase database;
    /**
     * Partner's send list addressed to the local user, so it holds received messages. The field is
     * kept so onDestroy can detach myRefListener.
     */
    private DatabaseReference myRef;
    private ChildEventListener myRefListener;
    /**
     * Local user's own send list to the partner. It is the same node that the partner's fragment
     * reads as its received list.
     */
    private DatabaseReference myRefSend;
    private ChildEventListener myRefSendListener;

    /**
     * True once block/<coid>/<me> reads true, meaning the partner blocked the local user. It gates
     * sendMessage and the image, stamp and voice menu actions.
     */
    private Boolean blocked = false;
    private DatabaseReference blockRef;
    private ValueEventListener blockListener;
    private DatabaseReference blockedRef;
    private ValueEventListener blockedListener;
    /**
     * Mirrors block/<me>/<coid>, the local user's own block of the partner. blockUser writes its
     * negation to toggle it.
     */
    private Boolean block = false;

    //レイアウト
    private MessageRecyclerViewAdapter mAdapter;
    private SearchView search;
    /**
     * Image progress dialog built once in onCreateView. Its message is replaced step by step while
     * an image is checked and uploaded.
     */
    private AlertDialog alertDialog;
    /**
     * Stamp picker dialog built once in onCreateView. A stamp click hides it again.
     */
    private AlertDialog stampsAlertDialog;
    private SwipeRefreshLayout mSwipeLayout;

    private DatabaseReference userNotification;
    private ValueEventListener userNotificationListener;

    /**
     * Static, so every instance shares it along with its single background thread. Delayed fake
     * replies run on that thread and can fire after the fragment is gone.
     */
    private static final Timer timer = new Timer();

    /**
     * 生成
     * @param inflater Inflater
     * @param container ビュー
     * @param savedInstanceState bundle
     * @return　ビュー
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.activity_message_card, container, false);

        database = FirebaseDatabase.getInstance();
        // Intent extras win. The fragment arguments are used only when the intent has no extras or
        // no "user" string.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle == null || bundle.getString("user") == null){
            bundle = getArguments();
        }
        // These defaults stay only when neither the intent nor the arguments give a bundle. All
        // database paths below are then built with "0".
        this.coid = "0";
        this.coidName = "";
        if (bundle != null) {
            this.coid = bundle.getString("user");
            this.coidName = bundle.getString("userName");

            // The title view belongs to the activity's layout, not to v.
            TextView textViewTitle = getActivity().findViewById(R.id.textViewTitle);
            textViewTitle.setText(coidName);

            // This runs before the block listeners are attached, so `blocked` is still false here
            // and the automatic reply is never refused. It needs `database`, which is set above.
            // A view restored after rotation has the same intent and does not send it again.
            if (savedInstanceState == null && bundle.getBoolean("question_response")){
                sendMessage("QUESTION_RESPONSE", this.coid, this.coidName, null);
            }
        }

        // Logs the partner id, partner name and own id at error level, so they show under the
        // default log filter.
        Log.e(getClass().getCanonicalName(), "COID:" + coid);
        Log.e(getClass().getCanonicalName(), "COName:" + coidName);
        Log.e(getClass().getCanonicalName(), "MyID:" + Preferences.id);

        // The two paths are mirror images: block/<me>/<coid> holds the local user's choice, and
        // block/<coid>/<me> holds the partner's.
        blockRef = database.getReference(Preferences.APPBASENAME + "/block/" + Preferences.id + "/" + coid);
        blockedRef = database.getReference(Preferences.APPBASENAME + "/block/" + coid + "/" + Preferences.id);

        blockListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing node leaves the flag at its last value. It is not reset to false, so
                // deleting the node after a true keeps the flag true in this fragment.
                if (!snapshot.exists()) {
                    return;
                }
                block = snapshot.getValue(Boolean.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        blockedListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    return;
                }
                blocked = snapshot.getValue(Boolean.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        // Both callbacks are asynchronous. Until the first ones arrive, block and blocked keep
        // their false defaults.
        blockRef.addValueEventListener(blockListener);
        blockedRef.addValueEventListener(blockedListener);

        getActivity().setTitle(coidName);

        // リスト部分の設定
        setHasOptionsMenu(true);
        mSwipeLayout = v.findViewById(R.id.swipeA);
        RecyclerView mListView = v.findViewById(R.id.recyclerViewA);
        Button sendButton = v.findViewById(R.id.sendButton);
        search = v.findViewById(R.id.messageWrite);

        //レイアウトマネージャー登録
        mListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // リストビューの作成
        mAdapter = new MessageRecyclerViewAdapter(getActivity());
        mAdapter.setClickable(false);
        // ビューにアダプターを登録
        mListView.setAdapter(mAdapter);
        // Tells RecyclerView that the view's own size does not change when items are added or
        // removed, so it can skip full relayouts.
        mListView.setHasFixedSize(true);


        // リフレッシュの動き
        mSwipeLayout.setOnRefreshListener(() -> {
            Toast.makeText(getContext(), getString(R.string.refresh), Toast.LENGTH_SHORT).show();
            mAdapter.notifyDataSetChanged();
            mSwipeLayout.setRefreshing(false);
        });

        //検索ボタンが押された時の挙動を設定
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            /**
             * 検索ボタンを押した時の挙動
             */
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Leading and trailing blanks are trimmed, so "  hi " is sent as "hi". Input that
                // is only blanks returns false and sends nothing.
                if (text == null) {
                    return false;
                }
                text = text.trim();
                //空文字Submit禁止ポリシー
                if (text.equals("")) {
                    return false;
                }

                sendMessage(text, coid, coidName, null);
                // The second argument false clears the field without firing onQueryTextSubmit
                // again.
                search.setQuery("", false);

                return true;
            }

            /**
             * 検索文字を打ち込んでいる時の挙動
             */
            @Override
            public boolean onQueryTextChange(String text) {
                // Returning false leaves typing to the SearchView's default handling.
                return false;
            }
        }
        );
        // The button repeats the submit path, so both ways to send apply the same trim and empty
        // check.
        sendButton.setOnClickListener(view -> {
            String text = search.getQuery().toString().trim();
            if (text.equals("")) {
                return;
            }

            sendMessage(text, coid, coidName, null);
            search.setQuery("", false);
        });

        // Messages the partner pushed to the local user, read from users/<coid>/send/<me>.
        myRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/send/" + Preferences.id);
        myRefListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // Any parse failure is logged and only that child is skipped. A missing date, for
                // example, gives a null Long, and unboxing it in new Date throws.
                try {
                    Log.d("Database", "getValue (userMessage):" + snapshot);
                    //DBからデータを回収して，画面に出す．
                    String userMessageId = snapshot.getKey();
                    String userid = snapshot.child("user").getValue(String.class);
                    String userName = snapshot.child("userName").getValue(String.class);
                    String content = snapshot.child("message").getValue(String.class);
                    Date date = new Date(snapshot.child("date").getValue(Long.class));
                    // The stored flag is inverted before it is handed to Message. Stored true
                    // gives false, stored false gives true, and a missing flag gives true.
                    Boolean isNew = snapshot.child("new").getValue(Boolean.class);
                    if (isNew != null) {
                        isNew = !isNew;
                    } else {
                        isNew = true;
                    }
                    Message message = new Message(userMessageId, userid, userName, isNew, content, date);

                    // type and sound are copied only when both children exist. A type without a
                    // sound is ignored.
                    if (snapshot.hasChild("type")) {
                        String type = snapshot.child("type").getValue(String.class);
                        if (snapshot.hasChild("sound")) {
                            String sound = snapshot.child("sound").getValue(String.class);
                            message.type = type;
                            message.sound = sound;
                        }
                    }

                    mAdapter.addItem(message);
                    // A local false means the stored flag was true. The node is then written back
                    // as new=false, so a received message is marked read the first time it is
                    // shown here.
                    if (!isNew){
                        snapshot.getRef().child("new").setValue(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                Log.d("Database", "removeValue:" + snapshot);
                //該当メッセージを画面から外す．
                String userMessageId = snapshot.getKey();
                // Only the key is known for a removed child, so the other fields are filled with
                // the key, an empty name, true or null.
                Message message = new Message(userMessageId, userMessageId, "", true, userMessageId, null);
                mAdapter.remove(message);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        // With orderByChild("date").limitToLast(40), children arrive oldest first. When a newer
        // child pushes one out of the 40-item window, that one is reported through onChildRemoved
        // and leaves the list.
        myRef.orderByChild("date").limitToLast(40).addChildEventListener(myRefListener);

        // Sent messages use the same parsing but never write the read flag back. The partner's
        // fragment flips "new" on this node when it shows the message.
        myRefSend = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/send/" + coid);
        myRefSendListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                try {
                    Log.d("Database", "getValue (userMessage):" + snapshot);
                    //DBからデータを回収して，画面に出す．
                    String userMessageId = snapshot.getKey();
                    String userid = snapshot.child("user").getValue(String.class);
                    String userName = snapshot.child("userName").getValue(String.class);
                    String content = snapshot.child("message").getValue(String.class);
                    Date date = new Date(snapshot.child("date").getValue(Long.class));
                    Boolean isNew = snapshot.child("new").getValue(Boolean.class);
                    if (isNew != null) {
                        isNew = !isNew;
                    } else {
                        isNew = true;
                    }
                    Message message = new Message(userMessageId, userid, userName, isNew, content, date);

                    if (snapshot.hasChild("type")) {
                        String type = snapshot.child("type").getValue(String.class);
                        if (snapshot.hasChild("sound")) {
                            String sound = snapshot.child("sound").getValue(String.class);
                            message.type = type;
                            message.sound = sound;
                        }
                    }

                    mAdapter.addItem(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                Log.d("Database", "removeValue:" + snapshot);
                //該当メッセージを画面から外す．
                String userMessageId = snapshot.getKey();
                Message message = new Message(userMessageId, userMessageId, "", true, userMessageId, null);
                mAdapter.remove(message);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        myRefSend.orderByChild("date").limitToLast(40).addChildEventListener(myRefSendListener);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_stamp, v.findViewById(R.id.layout_root));
        RecyclerView recycleView = popupView.findViewById(R.id.recycleView);
        // The stamp grid has two rows and scrolls horizontally.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(popupView.getContext(), 2, RecyclerView.HORIZONTAL, false);
        // A click sends "STAMP:<index>", for example "STAMP:3". stampsAlertDialog is assigned
        // below, before any click can reach this lambda.
        StampRecyclerViewAdapter stampRecyclerViewAdapter = new StampRecyclerViewAdapter(getContext(), index -> {
            sendMessage("STAMP:" + index, coid, coidName, null);
            stampsAlertDialog.hide();
        });
        recycleView.setAdapter(stampRecyclerViewAdapter);
        recycleView.setLayoutManager(gridLayoutManager);
        recycleView.setHasFixedSize(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(popupView);
        stampsAlertDialog = builder.create();

        // Reads notification/<coid>. Only an existing accept child changes coidAcceptNotification,
        // so a partner with no setting keeps receiving notifications.
        userNotification = database.getReference(Preferences.APPBASENAME + "/notification/" + coid);
        userNotificationListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    if (snapshot.hasChild("accept")){
                        coidAcceptNotification = snapshot.child("accept").getValue(Boolean.class);
                    }
                }catch (Exception | Error e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        userNotification.addValueEventListener(userNotificationListener);

        //画像処理
        AlertDialog.Builder imageDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sendImage)
                .setMessage("loadImage");
        // 表示
        alertDialog = imageDialogBuilder.create();

        return v;
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, not only the first, so returning from another app
        // also marks the conversation read.
        super.onResume();

        //既読処理
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted with tag coid for this conversation.
        manager.cancel(coid, Preferences.notificationID);

        // Clears "new" on the local user's summary for this partner, the node that sendMessage and
        // sendFake overwrite.
        DatabaseReference myReadRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages/" + coid);
        myReadRef.child("new").setValue(false);

        // Null-checked because the host activity's layout may not contain this view at this point.
        TextView textViewTitle = getActivity().findViewById(R.id.textViewTitle);
        if (textViewTitle != null)
            textViewTitle.setText(coidName);
    }


    /**
     * メッセージ送信
     *
     * @param text メッセージ
     */
    private void sendMessage(String text, String coid, String coidName, String sound) {
        //空文字は許さない
        if (text.isEmpty()) {
            // Empty text sends nothing. Callers trim first, so blank input never gets here from
            // the text box.
            return;
        }

        //ブロックされてたら送れない
        if (blocked){
            // A partner's block refuses the send with a toast before anything is written.
            Toast.makeText(getContext(),R.string.blocked, Toast.LENGTH_LONG).show();
            return;
        }

        Log.e("SendMessage", text);

        // One map serves three writes and is changed between them. First it is pushed unchanged to
        // the local send list. Then conversationName is set to the local name for the partner's
        // summary. Finally conversationName becomes the partner name and new becomes false for the
        // local summary. Each write is issued before the next put changes the map.
        Map<String, Object> notificationMessage = new HashMap<String, Object>();
        notificationMessage.put("user", Preferences.id);
        notificationMessage.put("userName", Preferences.userName);
        notificationMessage.put("receiveUser", coid);
        notificationMessage.put("receiveUserName", coidName);
        notificationMessage.put("message", text);
        //fake用
        if (coid.equals("fake")) {
            notificationMessage.put("new", false);
        }else{
            notificationMessage.put("new", true);
        }
        // The server replaces this placeholder with its own time. Both list queries order by this
        // date.
        notificationMessage.put("date", ServerValue.TIMESTAMP);
        // Only voice messages pass a sound. They get type "sound" plus the storage path, which the
        // list listeners copy into Message.
        if (sound != null){
            notificationMessage.put("type", "sound");
            notificationMessage.put("sound", sound);
        }
        // push() creates a new child with a unique, time-ordered key, so every message is kept.
        // The summary writes below replace a single node.
        database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/send/" + coid).push().setValue(notificationMessage);

        //DB登録をあなたに行う
        DatabaseReference anotherMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/messages/" + Preferences.id);
        notificationMessage.put("conversationName", Preferences.userName);
        // setValue overwrites the partner's whole summary node, so it holds only the latest
        // message.
        anotherMessageRef.setValue(notificationMessage);

        //DB登録を自分に行う
        DatabaseReference myMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages/" + coid);
        notificationMessage.put("conversationName", coidName);
        notificationMessage.put("new", false);
        // The local summary is written as read, because the sender has seen their own message.
        myMessageRef.setValue(notificationMessage);

        //自動リプライ
        if (coid.equals("fake")) {
            // The fake partner gets no push notification. A reply is scheduled 2000 ms later on
            // the shared timer, and a null reply schedules nothing.
            ResponseGenerator.setUp(getContext());
            String response = ResponseGenerator.replyTo(text);
            if (response == null){
                return;
            }

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread about two seconds later, possibly after the user
                    // has left the screen. sendFake then reads this fragment's database and coid
                    // fields.
                    sendFake("fake", FakeTools.USERNAME, response);
                }
            };
            timer.schedule(timerTask, 2000);
            return;
        }

        //通知のOK/NG処理
        if (!coidAcceptNotification){
            return;
        }

        //通知を飛ばします．
        String notificationType = null;
        // Known prefixes are replaced by a localized label and a notification type. "IMG:..."
        // becomes the image label with type "image", and "STAMP:3" becomes the stamp label with
        // type "stamp". Any other text is sent as it is, with a null type.
        if (!isDetached()) {
            if (text.startsWith("IMG:")) {
                text = getString(R.string.image);
                notificationType = "image";
            } else if (text.startsWith("STAMP:")) {
                text = getString(R.string.stamp);
                notificationType = "stamp";
            } else if (text.startsWith("AUDIO:")){
                text = getString(R.string.voice);
                notificationType = "voice";
            }  else if (text.startsWith("QUESTION_RESPONSE")){
                text = getString(R.string.response_success);
                notificationType = "response_success";
            }
        }
        // The notification body is the local user's name, a full-width colon, then the text or its
        // label.
        Link2App.sendNotification(coid,getString(R.string.getNewMessage), Preferences.userName + "："+text,"getNewMessage", notificationType);
    }

    /**
     * Writes a reply as though the fake user sent it. It pushes to users/<coid>/send/<me>, which
     * is myRef's path, so the reply appears through myRefListener. The path uses the coid field,
     * not the user parameter. "new" stays true in both summaries, so the local conversation shows
     * as unread.
     */
    private void sendFake(String user, String userName, String text){
        Map<String, Object> notificationMessage = new HashMap<>();
        notificationMessage.put("user", user);
        notificationMessage.put("userName", userName);
        notificationMessage.put("receiveUser", Preferences.id);
        notificationMessage.put("receiveUserName", Preferences.userName);
        notificationMessage.put("message", text);
        notificationMessage.put("new", true);
        notificationMessage.put("date", ServerValue.TIMESTAMP);
        database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/send/" + Preferences.id).push().setValue(notificationMessage);

        //DB登録をあなたに行う
        DatabaseReference anotherMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/messages/" + Preferences.id);
        notificationMessage.put("conversationName", Preferences.userName);
        anotherMessageRef.setValue(notificationMessage);

        //DB登録を自分に行う
        DatabaseReference myMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages/" + coid);
        notificationMessage.put("conversationName", userName);
        myMessageRef.setValue(notificationMessage);
    }

    /**
     * ActionBarについているメニューボタン処理のための処理
     *
     * @param menu メニュー
     * @param inflater メニューinflator
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // メニューを追加します
        inflater.inflate(R.menu.chat_menu, menu);
        // The chat menu is inflated before the superclass call, so its items are in place when the
        // host builds the menu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * メニューボタン起動の実装
     *
     * @param item アイテム
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Image, stamp and voice are refused while the partner blocks the local user. Block,
        // report and remove stay available. Every known id returns true to mark the event handled,
        // and other ids go to the superclass.
        if (item.getItemId() == R.id.menuSendImage) {
            if (blocked){
                Toast.makeText(getContext(),R.string.blocked, Toast.LENGTH_LONG).show();
                return true;
            }

            //画像を投稿しに行く.
            sendImage();
            return true;
        } else if (item.getItemId() == R.id.menuStamp) {
            if (blocked){
                Toast.makeText(getContext(),R.string.blocked, Toast.LENGTH_LONG).show();
                return true;
            }
            stampsAlertDialog.show();
            return true;
        }else if (item.getItemId() == R.id.menuVoice){
            if (blocked){
                Toast.makeText(getContext(),R.string.blocked, Toast.LENGTH_LONG).show();
                return true;
            }
            recordVoice();
            return true;
        } else if (item.getItemId() == R.id.menuBlock) {
            blockUser();
            return true;
        } else if (item.getItemId() == R.id.menuSignal) {
            signalUser();
            return true;
        } else if (item.getItemId() == R.id.menuRemove) {
            remove();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * ユーザのブロックを切り替える
     */
    private void blockUser(){
        // The choice uses block as last reported by blockListener. The field itself changes only
        // when the listener sees the write below, so the new state is not known until that
        // callback arrives.
        if (block){
            Preferences.blockedUsers.remove(coid);
            Toast.makeText(getContext(),R.string.deblock_did, Toast.LENGTH_LONG).show();
        }else{
            Preferences.blockedUsers.add(coid);
            Toast.makeText(getContext(),R.string.block_did, Toast.LENGTH_LONG).show();
        }

        // The local block list is saved through Preferences before the database toggle is written.
        Preferences.saveUserProfile(getActivity());
        blockRef.setValue(!block);
    }

    private void signalUser() {
        // A report is saved in two places: in the local profile through Preferences, and at
        // signal/<me>/<coid> = true. Reporting again writes the same true value.
        Toast.makeText(getContext(),R.string.signal_did, Toast.LENGTH_LONG).show();
        Preferences.signaledUsers.add(coid);
        Preferences.saveUserProfile(getActivity());

        DatabaseReference signalRef = database.getReference(Preferences.APPBASENAME + "/signal/" + Preferences.id + "/" + coid);
        signalRef.setValue(true);
    }

    private void recordVoice() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Without the permission, the method requests it with request code 1 and returns.
        // Recording starts only on a later choice of the action once permission is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 許可
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(getContext(), R.string.voice, Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }

        if (!activity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE)) {
            // micがついていないので終了
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            return;
        }

        // The temporary file goes in the app's private files directory.
        File outputFile = new File(activity.getFilesDir(), "tmp" + ServerValue.TIMESTAMP + ".mpg4");

        // A recorder that fails to prepare is released at once. After start, both dialog buttons
        // and a dismissal by back or an outside tap stop and release it, so each path frees it
        // exactly once.
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then output file, then encoder,
            // and prepare last. Setting the encoder before the format throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputFile.getPath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            // prepare時に例外発生
            recorder.release();
            Toast.makeText(getContext(),R.string.error, Toast.LENGTH_LONG).show();
            Log.e(getClass().getSimpleName(), "prepare() failed");
            e.printStackTrace();
            return;
        }
        // start() is outside the try, so a failing start is not caught here.
        recorder.start();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.voice);
        builder.setMessage(R.string.voice_recording);
        // Stop ends the recording and uploads the file to a path built from the user id and the
        // current milliseconds. On success it sends the voice label as text with that path as
        // sound, so the message gets type "sound".
        builder.setPositiveButton(R.string.voice_stop, (dialog, which) -> {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                //Stopped before any sound was recorded: nothing to send
                recorder.release();
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                return;
            }
            recorder.release();
            dialog.dismiss();

            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReference();
            String path = Buffer.getSoundUrl(Preferences.id, String.valueOf(System.currentTimeMillis()));
            StorageReference soundRef = storageRef.child(path);

            UploadTask uploadTask = soundRef.putFile(Uri.fromFile(outputFile));
            uploadTask.addOnFailureListener(exception -> {
                // The upload can finish after the fragment is detached. getContext() is then null,
                // no toast is shown and no message is sent.
                if (getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.error) + exception.getMessage(), Toast.LENGTH_LONG).show();
                }
                exception.printStackTrace();
            }).addOnSuccessListener(taskSnapshot -> {
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.send_voice, Toast.LENGTH_LONG).show();
                    sendMessage(getString(R.string.voice), coid, coidName, path);
                }
            });
        });
        // Cancel stops and releases the recorder without uploading anything.
        builder.setNegativeButton(R.string.voice_cancel, (dialog, which) -> {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            dialog.dismiss();
        });
        builder.setOnCancelListener(dialog -> {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
        });
        builder.create().show();
    }

    /**
     * 画像の投稿をする．
     */
    private void sendImage() {
        // Opens a picker for any openable image. onActivityResult below handles the result without
        // checking request code 2.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 2);
    }

    /**
     * 登録した画像のイメージを取ってくる．
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        //キャンセル時は何もしない
        if (resultCode == Activity.RESULT_CANCELED || getContext() == null){
            return;
        }

        try {
            // Every failure in the synchronous part, including a null intent, is caught by the
            // outer catch and only logged.
            Uri uri = intentData.getData();
            Bitmap bitmap = ImageTool.reduce(getContext(), uri, 640);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The reduced bitmap is JPEG-encoded at quality 70. These bytes are both checked and
            // uploaded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            final byte[] data = stream.toByteArray();
            alertDialog.show();
            alertDialog.setMessage(getString(R.string.check_image));
            //画像チェックを行う．
            // The activity is kept for the background thread: the user may leave the chat meanwhile.
            final Activity activity = getActivity();
            AsyncTask.execute(() -> {
                try {
                    // The content check is skipped only when the user has at least one good upload
                    // and no bad ones. For example, good=3 and bad=0 skips the check, while good=3
                    // and bad=1 runs it.
                    if (Preferences.uploadGoodImageCount > 0 && Preferences.uploadBadImageCount < 1){
                        activity.runOnUiThread(() -> alertDialog.setMessage(activity.getString(R.string.good_image_send)));
                        Preferences.addGoodImage(activity);
                        // On this fast path uploadImage starts from the background thread. Its
                        // Task listeners are registered without an executor, so they still run on
                        // the main thread.
                        uploadImage(data);
                        return;
                    }

                    // The Vision request runs synchronously on the background thread. Only the
                    // verdict and the dialog update move to the UI thread.
                    BatchAnnotateImagesResponse response = RestrictionImage.prepareAnnotationRequest(data, activity).execute();
                    activity.runOnUiThread(() -> {
                        if (RestrictionImage.isBad(response)) {
                            alertDialog.setMessage(activity.getString(R.string.bad_image));
                            Preferences.addBadImage(activity);
                            // A bad image goes to a separate storage path and is never sent as a
                            // chat message. The dialog keeps the bad-image text.
                            uploadBadImage(data);
                        } else {
                            alertDialog.setMessage(activity.getString(R.string.good_image_send));
                            Preferences.addGoodImage(activity);
                            uploadImage(data);
                        }
                    });
                } catch (IOException e) {
                    // Only IOException is handled here. Other exceptions on this background thread
                    // are not caught.
                    activity.runOnUiThread(() -> alertDialog.setMessage(activity.getString(R.string.error)));
                    Log.d("Image", "failed to make API request because of other IOException " +
                            e.getMessage());
                }
            });
        }catch (Exception | Error e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the image under a path made from the user id and the current milliseconds. On success
     * it sends "IMG:<path>", the prefix that sendMessage maps to the image notification.
     */
    private void uploadImage(final byte[] data) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        String path = Buffer.getImageUrl(Preferences.id, String.valueOf(System.currentTimeMillis()));
        StorageReference imageRef = storageRef.child(path);
        UploadTask uploadTask = imageRef.putBytes(data);
        uploadTask.addOnFailureListener(exception -> {
            if (getContext() != null) {
                alertDialog.setMessage(getString(R.string.error));
            }
        }).addOnSuccessListener(taskSnapshot -> {
            // The upload can outlive the fragment. Once it is detached, no dialog update and no
            // message follow.
            if (getContext() == null) {
                return;
            }
            alertDialog.setMessage(getString(R.string.image_sent));
            sendMessage("IMG:" + path, coid, coidName, null);
        });
    }

    /**
     * Uploads without failure or success listeners, so the outcome is never reported.
     */
    private void uploadBadImage(final byte[] data) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        String path = Buffer.getBadImageUrl();
        StorageReference imageRef = storageRef.child(path);
        imageRef.putBytes(data);
    }

    /**
     * Confirming deletes only the local user's summary and send list for this partner. The
     * partner's nodes, including messages they sent to the local user, remain. The local database
     * and myRef in the lambda shadow the fields of the same names.
     */
    private void remove(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage(getString(R.string.convRemove));
        alert.setTitle(getString(R.string.remove));
        alert.setPositiveButton(R.string.ok, (dialog, which) -> {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference myRef;

            myRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages/" + coid);
            myRef.removeValue();

            myRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/send/" + coid);
            myRef.removeValue();

            dialog.dismiss();
            // After deletion the screen closes through the activity's back handling.
            getActivity().onBackPressed();
        });
        alert.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        alert.create().show();
    }


    @Override
    public void onDestroy() {
        // Each listener is removed only if onCreateView got far enough to create it, hence the
        // null checks.
        if (blockRef != null && blockListener != null){
            blockRef.removeEventListener(blockListener);
        }

        if (blockedRef != null && blockedListener != null){
            blockedRef.removeEventListener(blockedListener);
        }

        if (myRef != null && myRefListener != null){
            myRef.removeEventListener(myRefListener);
        }

        if (myRefSend != null && myRefSendListener != null){
            myRefSend.removeEventListener(myRefSendListener);
        }

        if (userNotification != null && userNotificationListener != null){
            userNotification.removeEventListener(userNotificationListener);
        }

        super.onDestroy();
    }
}
