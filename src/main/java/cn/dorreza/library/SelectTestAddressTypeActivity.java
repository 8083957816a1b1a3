/*
 * Gives three choices of server address type: tapping one stores a numeric code in the app
 * preferences and relaunches the app. findViews must run before bindListeners, because the
 * listeners are set on the fields that findViews fills. Each choice passes its own constant to
 * restartApp, and the back button just closes the screen.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drabeto.borrow.R;

public class SelectTestAddressTypeActivity extends Activity {

    private ImageButton backButton;
    private TextView address210View;
    private TextView address249View;
    private TextView addressProductionView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_test_address);
        findViews();
        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        address210View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option only differs in the code it stores: 210, 249 or 888, as written
                // here.
                restartApp(210);
            }
        });

        address249View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartApp(249);
            }
        });
        addressProductionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartApp(888);
            }
        });
    }

    private void findViews() {
        backButton = (ImageButton)findViewById(R.id.btn_back);
        address210View = (TextView)findViewById(R.id.select_210_account);
        address249View = (TextView)findViewById(R.id.select_249_account);
        addressProductionView = (TextView)findViewById(R.id.select_production_account);
    }

    // Stores the chosen address and relaunches the app so it takes effect
    private void restartApp(int value){
        // The value is written before the process is ended, so that it is stored before the app
        // goes down.
        FFApp.getInstance().getDqcPrefs().setAddressType(value);
        // Builds the same intent the launcher uses to start this package.
        Intent i = getBaseContext()
                .getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // CLEAR_TOP makes the launch activity come up with no activities stacked above it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // Ends the current process right after the launch request is sent, so the relaunched app
        // starts in a new process.
        System.exit(0);
    }
}
