/*
 * Main screen of the app: sets this app's values in the chat library's static settings, then swaps
 * four cached fragments into the content area from a bottom navigation bar. onCreate loads the
 * profile, writes the shared statics, picks the column count, shows the wall, forwards a
 * notification's extras to MessageActivity, and finally asks for the contract or a first profile.
 * Fragments are built lazily and reused, so switching tabs keeps each fragment instance.
 * onTrimMemory clears the shared Buffer when the system asks for memory.
 */
package hima.app.alpaga.mamatomo;

import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fake.FakeTools;
import mibelio.chatapplib.fragment.MessagesFragment;
import mibelio.chatapplib.fragment.ProfileEditFragment;
import mibelio.chatapplib.fragment.WallFragment;
import mibelio.chatapplib.link2app.Link2App;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.Restriction;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hima.app.alpaga.mamatomo.firebase.FirebaseTool;
import hima.app.alpaga.mamatomo.fragment.FoodFragment;

import org.apache.commons.lang3.ArrayUtils;

public class MainActivity extends AppCompatActivity {

    /**
     * Starts at 1 and is raised to 2 in onCreate on extra large screens. The wall and messages
     * fragments read it when first built.
     */
    private int mColumnCount = 1;
    private WallFragment wallFragment;
    private MessagesFragment messagesFragment;
    private FoodFragment foodFragment;
    private ProfileEditFragment profileEditFragment;

    /**
     * Each tab reuses its fragment if it exists, or builds it once. It then replaces the content
     * area and adds to the back stack, so Back returns to the earlier tab. Returning true marks
     * the item as selected; an unknown id returns false and leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = item -> {
        switch (item.getItemId()) {
            case R.id.navigation_home:
                if(wallFragment == null){
                    wallFragment = WallFragment.newInstance(mColumnCount);
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, wallFragment)
                        .addToBackStack(null)
                        .commit();
                return true;
            case R.id.navigation_food:
                if(foodFragment == null){
                    foodFragment = new FoodFragment();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, foodFragment)
                        .addToBackStack(null)
                        .commit();
                return true;
            case R.id.navigation_dashboard:
                if(messagesFragment == null){
                    messagesFragment = MessagesFragment.newInstance(mColumnCount);
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, messagesFragment)
                        .addToBackStack(null)
                        .commit();
                return true;
            case R.id.navigation_notifications:
                if(profileEditFragment == null){
                    profileEditFragment = new ProfileEditFragment();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, profileEditFragment)
                        .addToBackStack(null)
                        .commit();
                return true;
        }
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.app_name);
        }

        // Runs before the hasContract and hasProfile checks at the end of onCreate, which read the
        // same Preferences class.
        Preferences.loadUserProfile(this);
        Preferences.updateToken();
        setTitle(R.string.app_name);

        //setting values specific to this app
        Preferences.APPBASENAME = "mamtomo";
        Preferences.DISPLAY_BANNER = true;
        Preferences.DISPLAY_INTER = true;
        Preferences.DISPLAY_RECOMP = true;
        Preferences.SKU = getString(R.string.premium_id);
        // Hands the library a method reference, so library code that uses Link2App.notification
        // sends through FirebaseTool.
        Link2App.notification = FirebaseTool::sendNotification;
        FakeTools.bodies = new String[]{"ママ友が欲しい！", "友達が欲しいです", "誰か話しましょうー", "毎日同じことするのはつらいよね", "皆頑張って！"};
        // ArrayUtils.addAll returns a new array holding the current entries followed by these, and
        // the static field is set to that array.
        Restriction.wordList = ArrayUtils.addAll(Restriction.wordList,
                new String[]{"恋人", "デート", "出会い", "遊びたい", "出逢い", "彼女", "遊びましょう", "遊ぼう", "愛人", "グラビア", "ぐらびあ", "date", "hot", "play", "かのじょ募集"});

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        //two columns on extra large screens
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            mColumnCount = 2;
        }

        //First wall fragment
        if(wallFragment == null){
            wallFragment = WallFragment.newInstance(mColumnCount);
        }
        // The first wall is not added to the back stack, so pressing Back from it leaves the
        // activity rather than showing an empty content area.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, wallFragment)
                .commit();

        //Looking for a notification
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && savedInstanceState == null) {
            Log.i("Bundle", bundle.toString());
            // MessageActivity opens only when a non-null "user" extra is present, and only on the
            // first creation, not when the activity is recreated (e.g. on rotation). The whole bundle
            // is forwarded so it receives the same extras.
            if (bundle.containsKey("user") && bundle.getString("user") != null) {
                Log.i("Bundle", "user: " + bundle.getString("user") + ", " + "userName: " + bundle.getString("userName"));

                Intent intent = new Intent(this, MessageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }

        // The contract dialog cannot be cancelled. The neutral button ends the whole process with
        // System.exit(0). Accept sets hasContract and saves the profile. Because of the else-if, a
        // user without a contract is not sent to profile editing on this launch.
        if(!Preferences.hasContract){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.contract_title);
            alert.setMessage(R.string.contract);
            alert.setCancelable(false);
            alert.setNeutralButton(R.string.cancel, (dialogInterface, i) -> System.exit(0));
            alert.setPositiveButton(R.string.accept, (dialogInterface, i) -> {
                Preferences.hasContract = true;
                Preferences.saveUserProfile(this);
                dialogInterface.dismiss();
            });
            alert.create().show();
        }
        else if(!Preferences.hasProfile) {
            //NEED TO SET PROFILE!
            if(profileEditFragment == null){
                profileEditFragment = new ProfileEditFragment();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, profileEditFragment)
                    .addToBackStack(null)
                    .commit();

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.first_time);
            alert.setMessage(R.string.first_time_exp);
            alert.create().show();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i("MEMORY", "MainActivity onTrimMemory: " + level);
        // Every level listed here clears the Buffer; the paired cases only change the log text. A
        // level not listed skips the clear, and super.onTrimMemory runs in every case.
        switch (level){
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_UI_HIDDEN:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_RUNNING_MODERATE");
                Buffer.clearBuffer();
                break;
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_RUNNING_CRITICAL");
                Buffer.clearBuffer();
                break;
            case TRIM_MEMORY_COMPLETE:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_COMPLETE");
                Buffer.clearBuffer();
                break;
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_BACKGROUND:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_MODERATE");
                Buffer.clearBuffer();
                break;
        }
        super.onTrimMemory(level);
    }

}
