/*
 * Hosts a single fragment under a toolbar. The toolbar's own title is hidden, and textViewTitle
 * shows the activity's title in its place. Subclasses supply the fragment through newFragment.
 */
package mibelio.chatapplib;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * The screen shared by MessageActivity, ChatbotActivity and ProfileActivity: one fragment under a
 * toolbar whose textViewTitle shows the title. The fragment reads the intent's extras itself.
 */
abstract class HostActivity extends AppCompatActivity {

    protected abstract Fragment newFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is turned off so that only textViewTitle, updated in onTitleChanged,
        // shows it.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // After a recreation, the fragment manager restores the existing fragment; adding another
        // here would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.hostContent, newFragment())
                    .commit();
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView textViewTitle = findViewById(R.id.textViewTitle);
        if (textViewTitle != null) {
            textViewTitle.setText(title);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like back.
        onBackPressed();
        return true;
    }
}
