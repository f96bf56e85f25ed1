package com.galvitec.followers;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The signed-in user's screen; opened with the "id" and "access_token" extras and shows the id.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        TextView profileText = findViewById(R.id.profileText);
        profileText.setText(getIntent().getStringExtra("id"));
    }
}
