package com.dalnorex.clicktalesdk.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnorex.clicktalesdk.Dalnorex;

/**
 * One screen with a greeting, a password field and a hidden card; it logs a page view, an event,
 * the user id and the push token.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        TextView greeting = new TextView(this);
        greeting.setText("Hello");
        greeting.setBackgroundColor(Color.YELLOW);
        // Each of the three rows is 100 pixels high and as wide as the layout, so they stack in
        // one column, 300 pixels in all.
        layout.addView(greeting, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        EditText password = new EditText(this);
        // The password variation only takes effect together with the text class; the field then
        // masks what is typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setBackgroundColor(Color.RED);
        layout.addView(password, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        TextView card = new TextView(this);
        card.setText("4111 1111 1111 1111");
        card.setBackgroundColor(Color.BLUE);
        layout.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        setContentView(layout);
        // Runs after setContentView, once the card belongs to the shown layout.
        Dalnorex.hideView(card);

        Dalnorex.logPageView("Welcome");
        Dalnorex.logEvent("Opened", "example");
        Dalnorex.setUsedId("user-42");
        Dalnorex.setGCMToken("token-42");
    }
}
