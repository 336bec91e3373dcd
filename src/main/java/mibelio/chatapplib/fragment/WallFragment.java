/*
 * Shows a shared message wall backed by a Firebase Realtime Database list, lets the user post text
 * or recorded voice messages, and sells a premium in-app product through the Play Billing client.
 * onCreateView wires everything: it attaches a child listener that feeds a
 * MessageRecyclerViewAdapter with the newest posts, starts the billing connection and a background
 * purchase check, builds the premium and chatbot dialogs, and may add a local robot entry and a
 * delayed fake entry. Sending text first asks a chatbot socket for an automatic reply, then writes
 * the post through sendMessage, which the voice dialog in soundPost also uses after uploading
 * audio to Firebase Storage. Premium status lives in the static Preferences.isPremium and is saved
 * after each change.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.CategoryActivity;
import mibelio.chatapplib.ChatbotActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.chatbot.Receiver;
import mibelio.chatapplib.chatbot.TagConverter;
import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fake.FakeTools;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.Restriction;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment representing a list of Items.
 */
public class WallFragment extends Fragment implements PurchasesUpdatedListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Static, so one background thread serves every instance; it runs both the five-second chatbot
     * socket timeout and the delayed fake-message insertion, and its tasks run off the main
     * thread.
     */
    private final static Timer timer = new Timer();
    /**
     * Shared random source used only by checkFake to decide whether a fake message is added.
     */
    private final static Random rand = new Random();

    //Column number
    private int mColumnCount = 1;
    //List of message RecyclerView
    private MessageRecyclerViewAdapter adapter;
    //Database access
    private DatabaseReference wallRef;
    private SwipeRefreshLayout mSwipe;
    /**
     * Kept in a field so onDestroy can detach this same listener.
     */
    private ChildEventListener eventListener;
    private EditText messageEdit;
    /**
     * Latest chatbot connection, set from the Receiver init callback in checkChatBot and cleared
     * when a convertible reply or the marker string arrives; the timer task and onPause stop
     * whatever it holds at that moment.
     */
    private TaiwaSocket socket;
    /**
     * The chatbot popup and its text view are built once in onCreateView, then filled and shown
     * from receiveMessage.
     */
    private TextView alertTextMessage;
    private AlertDialog alertDialogBot;

    /**
     * Shown from the premium menu item; its buy button starts the purchase flow.
     */
    private AlertDialog premiumDialog;
    /**
     * Reports purchase results to onPurchasesUpdated, since this fragment is registered as its
     * listener.
     */
    private BillingClient mBillingClient;
    /**
     * recording, mRecorder and audioURL are shared between the record, listen, send and cancel
     * handlers of the voice dialog; soundPost resets recording and audioURL each time it opens the
     * dialog.
     */
    private boolean recording = false;
    private MediaRecorder mRecorder = null;
    private String audioURL = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WallFragment() {

    }

    /**
     * Stores the column count in the arguments bundle so onCreate can restore it, also when the
     * system recreates the fragment through the empty constructor; onCreateView may still raise it
     * to 2 on large screens.
     */
    public static WallFragment newInstance(int columnCount) {
        WallFragment fragment = new WallFragment();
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
        TextView title;
        // The title view belongs to the host activity, so it is looked up there and only set when
        // that activity's layout has one.
        if ((title = getActivity().findViewById(R.id.textViewTitle)) != null) //Set title
            title.setText(R.string.app_name);
    }

    /**
     * Creates the adapter, wallRef, eventListener, mBillingClient, premiumDialog and the chatbot
     * popup that the other methods use, so the menu handlers, sendMessage and checkChatBot only
     * work once it has run; checkFake and addRobot are called near its end because they need
     * adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Populate view
        View view = inflater.inflate(R.layout.fragment_wall_list, container, false);

        //Set options menu
        setHasOptionsMenu(true);

        //Send button
        Button sendButton = view.findViewById(R.id.wallSendButton);
        // Kept in a field because the send button handler reads and clears it.
        messageEdit = view.findViewById(R.id.wallTextEdit);

        //Swipe list
        mSwipe = view.findViewById(R.id.swipe);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        //Set test ads
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("TEST_EMULATOR", "A0F6695A67321072CB166207E0B77A55"))
                .build();
        // Registers these device IDs as test devices for the Mobile Ads SDK; the configuration is
        // process-wide, not limited to this screen.
        MobileAds.setRequestConfiguration(requestConfiguration);

        //Categories button
        Button hima = view.findViewById(R.id.buttonHima);
        Button love = view.findViewById(R.id.buttonLove);
        Button soudan = view.findViewById(R.id.buttonSoudan);
        Button study = view.findViewById(R.id.buttonStudy);

        //Set categories
        hima.setOnClickListener(v -> {
            // Each category button opens CategoryActivity with the same extra key "category",
            // differing only in its value (hima, love, soudan, study).
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("category", "hima");
            getActivity().startActivity(intent);
        });

        love.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("category", "love");
            getActivity().startActivity(intent);
        });

        soudan.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("category", "soudan");
            getActivity().startActivity(intent);
        });

        study.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("category", "study");
            getActivity().startActivity(intent);
        });

        //Access database
        wallRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/wall/messages");

        //Send message
        sendButton.setOnClickListener(v -> {
            // The text is trimmed and the field cleared before any check, so the field ends empty
            // whether or not sendMessage accepts the post; checkChatBot runs before sendMessage
            // and therefore also for text that sendMessage later refuses.
            String message = messageEdit.getText().toString().trim();
            messageEdit.setText(""); //Clear edit text
            checkChatBot(message);
            sendMessage(message, null);
        });

        //Check screen size
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            mColumnCount = 2;
        else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            mColumnCount = 2;

        // mColumnCount comes from the arguments, or 2 on large and extra-large screens per the
        // block above; 1 or less gives a single-column list, while e.g. 2 gives a two-column grid.
        RecyclerView.LayoutManager manager = mColumnCount <= 1 ? new LinearLayoutManager(getContext()) : new GridLayoutManager(getContext(), mColumnCount);
        recyclerView.setLayoutManager(manager);
        // The adapter is created here, so everything that touches adapter (the database listener,
        // refresh, addRobot, checkFake) depends on this line having run.
        recyclerView.setAdapter(adapter = new MessageRecyclerViewAdapter(getActivity()));
        recyclerView.setHasFixedSize(true);

        //Set listener
        eventListener = new ChildEventListener() {
            // Called once for each of the newest posts when the listener is attached and again for
            // every new post; it rebuilds a Message from the fields sendMessage writes.
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChild) {
                Log.i("Database", "getValue:" + dataSnapshot);

                String reference = dataSnapshot.getKey();
                String userFireID = dataSnapshot.child("userFireID").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String message = dataSnapshot.child("message").getValue(String.class);
                // date holds the server timestamp written by sendMessage, read back as epoch
                // milliseconds.
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                Boolean isPremium = dataSnapshot.child("premium").getValue(Boolean.class);

                // Posts carry "premium" only when true, so a missing key means not premium; posts
                // from users in blockedUsers or signaledUsers are then skipped before reaching the
                // adapter.
                if (isPremium == null)
                    isPremium = false;

                //Don't display messages from blocked users
                if (Preferences.blockedUsers.contains(userFireID) || Preferences.signaledUsers.contains(userFireID))
                    return;

                //Check if the message has a type
                if (dataSnapshot.hasChild("type")) {
                    // A media Message is built only when both "type" and "sound" exist; a post
                    // with a type but no sound, such as the "text" type sendMessage writes, falls
                    // through to the plain constructor below.
                    String type = dataSnapshot.child("type").getValue(String.class);

                    //Add message with media
                    if (dataSnapshot.hasChild("sound")) {
                        String soundUrl = dataSnapshot.child("sound").getValue(String.class);
                        Message msg = new Message(reference, userFireID, userName, true, message, date, type, soundUrl, isPremium);
                        adapter.addItem(msg);
                        return;
                    }
                }

                //Add message without media
                Message msg = new Message(reference, userFireID, userName, true, message, date, isPremium);
                adapter.addItem(msg);
            }

            // Fires when a post is deleted or, because the query keeps only the last 35 by date,
            // when a newer post pushes the oldest out of that window; the Message is rebuilt
            // without media fields and handed to adapter.remove, so which entry goes depends on
            // how the adapter matches entries.
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.d("Database", "getValue:" + dataSnapshot);

                String reference = dataSnapshot.getKey();
                String userFireID = dataSnapshot.child("userFireID").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String message = dataSnapshot.child("message").getValue(String.class);
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                Boolean isPremium = dataSnapshot.child("premium").getValue(Boolean.class);

                if (isPremium == null)
                    isPremium = false;

                //Remove from view
                Message msg = new Message(reference, userFireID, userName, true, message, date, isPremium);
                adapter.remove(msg);
            }

            // Edits, moves and cancellation are not handled, so a changed post is not updated in
            // the list.
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChild) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChild) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // Only the 35 posts with the greatest date values are loaded and watched; e.g. with 50
        // stored posts, the 15 oldest never reach onChildAdded.
        wallRef.orderByChild("date").limitToLast(35).addChildEventListener(eventListener);

        //Refresh
        mSwipe.setOnRefreshListener(() -> {
            // Refreshing only redraws items already in the adapter; it does not query the database
            // again.
            adapter.notifyDataSetChanged();
            mSwipe.setRefreshing(false);
        });

        //Init billingClient
        mBillingClient = BillingClient.newBuilder(getActivity()).enablePendingPurchases().setListener(this).build();
        // Both connection callbacks are empty, so setup results and disconnections are not acted
        // on and no reconnection is attempted.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        //Check purchases
        AsyncTask.execute(() -> {
            //List of purchases
            Purchase.PurchasesResult list = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.d("TEST", "checkPurchases: " + list.getResponseCode() + " " + list.toString());
            if (list.getPurchasesList() != null) {
                // Premium is reset and rebuilt only when a list came back, so a null list leaves
                // the stored value unchanged; e.g. one PURCHASED purchase containing
                // Preferences.SKU sets it true and acknowledges that purchase, while a list
                // holding only pending ones leaves it false.
                Preferences.isPremium = false;

                for (Purchase p : list.getPurchasesList()) {
                    Log.e("TEST", "checkPurchases: " + p.getSkus());
                    if (p.getSkus().contains(Preferences.SKU) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Preferences.isPremium = true;
                        acknowledgePurchase(p);
                    }
                }
                // Saved once after the loop; this whole check runs on an AsyncTask thread, not the
                // main thread.
                Preferences.saveUserProfile(getActivity());
            }
        });

        //Build dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.premiumTitle);
        dialogBuilder.setMessage(R.string.premiumExplanation);
        // The buy button fetches the details of Preferences.SKU and launches the Play purchase
        // flow with the first result returned.
        dialogBuilder.setPositiveButton(R.string.premiumBuy, (dialogInterface, i) -> {
            //Get SKU on google play
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(Preferences.SKU)).setType(BillingClient.SkuType.INAPP).build();
            mBillingClient.querySkuDetailsAsync(params, (result, list) -> {
                if (list != null && !list.isEmpty()) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                    final BillingResult billingResult = mBillingClient.launchBillingFlow(getActivity(), flowParams);
                    // An OK launch result only means the flow opened; the actual grant arrives
                    // later in onPurchasesUpdated. ITEM_ALREADY_OWNED is treated as premium right
                    // away, and any other non-OK code clears premium.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        Preferences.isPremium = true;
                        Preferences.saveUserProfile(getActivity());
                        Toast.makeText(getActivity(), R.string.isPremium, Toast.LENGTH_LONG).show();
                    } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Preferences.isPremium = false;
                        Preferences.saveUserProfile(getActivity());
                    }
                } else {
                    // A null or empty details list is shown as a generic error and no flow is
                    // launched.
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                }
            });
        });
        dialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());

        //Dialog premium
        premiumDialog = dialogBuilder.create();

        //Check fake
        checkFake();

        //Add robot
        if (Preferences.DISPLAY_ROBOT)
            addRobot();

        //ChatBot layout
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The popup is built once per view and reused: receiveMessage fills alertTextMessage and
        // shows it, and both buttons only hide it.
        View popupView = layoutInflater.inflate(R.layout.popup_chatbot, view.findViewById(R.id.layout_root));
        AlertDialog.Builder dialogBot = new AlertDialog.Builder(getContext());
        dialogBot.setView(popupView);
        alertDialogBot = dialogBot.create();
        alertTextMessage = popupView.findViewById(R.id.alertTextMessage);
        Button buttonNoSpeak = popupView.findViewById(R.id.buttonNoSpeak);
        Button buttonSpeak = popupView.findViewById(R.id.buttonSpeak);
        buttonNoSpeak.setOnClickListener(v -> alertDialogBot.hide());
        buttonSpeak.setOnClickListener(v -> {
            // The speak button opens ChatbotActivity, and does nothing when the fragment is no
            // longer attached.
            Activity activity = getActivity();
            if (activity == null)
                return;
            alertDialogBot.hide();
            Intent intent = new Intent(getActivity(), ChatbotActivity.class);
            getActivity().startActivity(intent);
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.wall_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The sound item opens the voice dialog and the premium item shows the dialog built in
        // onCreateView; other items get the default handling.
        if (item.getItemId() == R.id.menuSound) {
            soundPost();
            return true;
        }

        if (item.getItemId() == R.id.menuPremium) {
            premiumDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a dialog to record up to 60 seconds of audio, upload it and post it with an optional
     * text; it returns without a dialog when the permission or a microphone is missing.
     */
    private void soundPost() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        //Check permission
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
                Toast.makeText(getContext(), R.string.voice, Toast.LENGTH_LONG).show();
            // The request uses code 1 and the method returns at once, so after granting, the user
            // must choose the menu item again to get the dialog; a rationale toast comes first
            // when the system says one should be shown.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }

        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            return;
        }

        //Build dialog popup
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_soud_post, null);
        dialogBuilder.setView(popupView);

        //Set title
        TextView popupTextTitle = popupView.findViewById(R.id.textViewTitle);
        TextView popupTextInfo = popupView.findViewById(R.id.textViewInfo);

        //Init view
        EditText editText = popupView.findViewById(R.id.messageEditText);
        Button record = popupView.findViewById(R.id.recordButton);
        Button listen = popupView.findViewById(R.id.buttonListen);
        Button send = popupView.findViewById(R.id.sendButton);

        //Build dialog
        AlertDialog dialog = dialogBuilder.create();
        // Cancelling stops the recorder only while recording and logs any stop failure; the
        // recorder is released whenever one exists.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog1) {
                Log.e(getClass().getSimpleName(), "onCancel");
                if (mRecorder != null) {
                    if (recording)
                        try {
                            mRecorder.stop();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    mRecorder.release();
                }
                recording = false;
            }
        });

        //Init
        recording = false;
        audioURL = null;
        // The local recording target is created once per dialog, so every take made in the same
        // dialog uses this same path.
        final File mFile = new File(activity.getFilesDir(), "tmp" + ServerValue.TIMESTAMP + ".mpg4");

        //Start recording
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click starts recording and the next one stops it and uploads;
                // recording tells which branch applies.
                if (!recording) {
                    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        Log.e(getClass().getSimpleName(), "error");
                        return;
                    }

                    try {
                        mRecorder = new MediaRecorder();
                        // Voice-communication source, MPEG-4 container and AAC encoder;
                        // setMaxDuration(60000) caps a take at 60000 ms, i.e. 60 seconds, after
                        // which the recorder stops on its own.
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mRecorder.setOutputFile(mFile.getPath());
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mRecorder.setMaxDuration(60000);
                        mRecorder.prepare();

                        recording = true;
                        // audioURL is cleared at each new start, so the path of an earlier take
                        // cannot be sent along with the new one.
                        audioURL = null;
                        mRecorder.start();
                        popupTextTitle.setText(R.string.voice_recording);
                        record.setText(R.string.voice_stop);
                    } catch (IOException | RuntimeException e) {
                        // On a setup or start failure the recorder is released and recording stays
                        // false, so the next click starts again from this branch.
                        mRecorder.release();
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        recording = false;
                        e.printStackTrace();
                    }
                } else {
                    try {
                        mRecorder.stop();
                    } catch (RuntimeException e) {
                        //Stopped before any sound was recorded: nothing to upload
                        mRecorder.release();
                        recording = false;
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    mRecorder.release();

                    //User can listen to his record
                    listen.setVisibility(View.VISIBLE);

                    //Stop
                    recording = false;

                    //Upload to storage
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    StorageReference storageRef = storage.getReference();
                    // The storage path comes from Buffer.getSoundUrl with the user id and the
                    // current milliseconds, so each take gets its own path; audioURL is set as the
                    // upload starts, so the send button accepts it before the upload has finished.
                    audioURL = Buffer.getSoundUrl(Preferences.id, String.valueOf(System.currentTimeMillis()));
                    StorageReference pushRef = storageRef.child(audioURL);
                    UploadTask uploadTask = pushRef.putFile(Uri.fromFile(mFile));

                    popupTextInfo.setText(R.string.voice_recorded);

                    //Add listeners
                    uploadTask.addOnFailureListener(exception -> {
                        if (getContext() != null)
                            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                    }).addOnSuccessListener(taskSnapshot ->
                    {
                        if (getContext() != null)
                            Toast.makeText(getContext(), R.string.send_voice, Toast.LENGTH_LONG).show();
                    });
                }
            }
        });

        //Playback on click listen button
        listen.setOnClickListener(view -> {
            // Playback reads the local file rather than the uploaded copy, and only after a take
            // was stopped, which is when audioURL gets set; the player releases itself on
            // completion.
            if (audioURL != null && !audioURL.isEmpty()) {
                MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(mFile));
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.setVolume(100, 100);
                    mediaPlayer.start();
                }
            }
        });

        //Send sound
        send.setOnClickListener(view -> {
            // The caption is sent untrimmed and the dialog is dismissed as soon as sendMessage
            // returns, even if sendMessage refused the post with a toast; e.g. a one-letter
            // caption shows the error and still closes the dialog.
            String message = editText.getText().toString();

            if (audioURL != null && !audioURL.isEmpty()) {
                sendMessage(message, audioURL);
                dialog.dismiss();
            } else
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
        });

        //Show dialog
        dialog.show();
    }

    /**
     * Validates the text, then pushes one post under wallRef; a refused post only shows a toast
     * and nothing is written.
     */
    private void sendMessage(String message, String soundUrl) {
        //Check message size
        if (message == null || message.length() < 2) {
            // Fewer than two characters is refused: "a" fails, "hi" passes.
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        //Check message restrictions
        if (Restriction.isNotAcceptedStrict(message)) {
            Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
            return;
        }

        //Check date
        if (Restriction.checkDate()) {
            // Refused whenever Restriction.checkDate() returns true; saveDate just below records
            // the time only after all three checks have passed.
            Toast.makeText(getContext(), R.string.dateError, Toast.LENGTH_SHORT).show();
            return;
        }

        //Save time
        Preferences.saveDate(getActivity());

        //Build data
        Map<String, Object> post = new HashMap<>();
        // These keys must match the ones onChildAdded reads: userFireID, userName, message, date,
        // premium, type and sound.
        post.put("userFireID", Preferences.id);
        post.put("userName", Preferences.userName);
        post.put("userPlace", Preferences.userPlace);
        post.put("userAge", Preferences.userAge);
        post.put("sex", Preferences.userSex);
        post.put("message", message);

        // premium is written only when true, matching the null-as-false default in onChildAdded.
        if (Preferences.isPremium) //Add premium tag
            post.put("premium", true);

        // A sound post sets both type and sound, the exact combination onChildAdded needs to build
        // a media Message.
        if (soundUrl != null) {
            post.put("type", "sound");
            post.put("sound", soundUrl);
        } else
            post.put("type", "text");

        post.put("lang", Locale.getDefault().getLanguage());
        // ServerValue.TIMESTAMP is replaced by the server's time on write, keeping the query's
        // date ordering consistent across devices; push below creates a new unique key, which
        // onChildAdded uses as the message reference.
        post.put("date", ServerValue.TIMESTAMP);

        //Send on database
        wallRef.push().setValue(post);
    }

    /**
     * Adds an entry with reference ROBOTPUB that exists only in this adapter; it is never written
     * to the database.
     */
    private void addRobot() {
        Message message = new Message("ROBOTPUB", "robot", getString(R.string.chatbot_name),
                true, getString(R.string.chatbot_message),
                FakeTools.getRandomDate(24));
        adapter.addItem(message);
    }

    /**
     * Sends the user's text to a chatbot socket and, if a convertible reply arrives, shows it in
     * the chatbot popup; a timer stops the socket after 5000 ms whether or not a reply came.
     */
    private void checkChatBot(String message) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // socket is read when the task runs five seconds later, so it stops whichever
                // socket is current then, which may come from a later call.
                TaiwaSocket current = socket;
                if (current != null)
                    current.stop();
            }
        }, 5000);

        TaiwaSocket.createTaiwaSocket(getString(R.string.default_lang), Preferences.APPBASENAME + "-post", new Receiver() {
            @Override
            public void init(TaiwaSocket taiwaSocket) {
                // The socket is only usable once init hands it over, so sending and reading start
                // here rather than after createTaiwaSocket returns.
                socket = taiwaSocket;
                socket.sendAsync(message);
                socket.readAsync();
            }

            @Override
            public void receiveData(String data) {

            }

            @Override
            public void receiveMessage(String message) {
                String result;

                // Empty replies are ignored and the socket left open; the exact marker string
                // below closes the socket without showing anything.
                if (message == null || message.isEmpty())
                    return;

                if (message.equals("<state:vide>")) {
                    if (socket != null) {
                        socket.stop();
                        socket = null;
                    }
                    return;
                }

                //Automatic chatbot response
                result = TagConverter.convertToText(message);
                // A reply that TagConverter turns into null is dropped and the socket left for the
                // timeout to stop.
                if (result == null) return;

                if (socket != null) {
                    socket.stop();
                    socket = null;
                }

                // The popup is updated through runOnUiThread because UI calls need the main
                // thread; nothing is shown when the fragment has no activity.
                Activity activity = getActivity();
                if (activity == null) return;

                //Send message to the UI
                activity.runOnUiThread(() ->
                {
                    alertTextMessage.setText(result);
                    alertDialogBot.show();
                });
            }
        });
    }

    /**
     * May schedule one fake entry two seconds later, unless the user blocked or signaled the
     * "fake" id, the random draw says no, or the adapter's first item is under six hours old.
     */
    private void checkFake() {
        //If we signaled fake comments
        if (Preferences.blockedUsers.contains("fake") || Preferences.signaledUsers.contains("fake"))
            return;

        //Activate it on 40% of the time
        if (rand.nextDouble() < 0.6)
            return;

        //Don't add fake if the last one is recent (6h)
        List<Message> messageList = adapter.getItems();
        // A nextDouble below 0.6 returns above, so about 40% of calls get this far; 21600000 ms =
        // 6 h × 3600 s × 1000, so e.g. a first item dated two hours ago stops the insertion and
        // one dated seven hours ago lets it through. Only index 0 is checked, and an empty list
        // passes.
        if (!messageList.isEmpty() && messageList.get(0).getDate().getTime() + 21600000L > (new Date().getTime()))
            return;

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread, so the adapter is touched through
                // runOnUiThread, and nothing happens if the fragment is detached by then.
                Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(() -> adapter.addItem(FakeTools.getFakeMessage()));
            }
        };

        timer.schedule(timerTask, 2000);
    }

    @Override
    public void onDestroy() {
        // Detaches the wall listener so no adapter updates arrive after the fragment is destroyed.
        if (wallRef != null && eventListener != null)
            wallRef.removeEventListener(eventListener);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops a pending chatbot socket when the screen is left; the field keeps its reference.
        if (socket != null)
            socket.stop();
        super.onPause();
    }

    /**
     * Receives results of purchase flows; only an OK result with a list is handled, and each
     * PURCHASED purchase containing Preferences.SKU sets premium, saves it and is acknowledged.
     * Cancelled or failed results change nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) {
                if (p.getSkus().contains(Preferences.SKU) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Preferences.isPremium = true;
                    Preferences.saveUserProfile(getActivity());
                    acknowledgePurchase(p);
                }
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Already acknowledged purchases are skipped; otherwise the acknowledgement, which Google
        // Play requires to keep a purchase from being refunded, is sent asynchronously and its
        // result only logged.
        if (purchase.isAcknowledged())
            return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(params, result ->
                Log.d("TEST", "acknowledgePurchase: " + result.getResponseCode()));
    }
}
