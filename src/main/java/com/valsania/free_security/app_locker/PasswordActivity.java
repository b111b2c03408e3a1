package com.valsania.free_security.app_locker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valsania.free_security.R;
import com.valsania.free_security.database_tables.Password;

import java.util.List;

/**
 * Asks for the app-lock code on its own digit keys. With no row in the Password table the first
 * code entered is saved as the password; after that the entry must match it. A match records the
 * package of the "PACKAGE_NAME" extra in lastUnlocked and closes the screen.
 */
public class PasswordActivity extends Activity {

    // Read by ApplockActivity and, from its own thread, by CheckAppLaunchThread.
    public static volatile String lastUnlocked;

    private static final int[] DIGIT_KEYS = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2,
            R.id.btn_key_3, R.id.btn_key_4, R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7,
            R.id.btn_key_8, R.id.btn_key_9};

    private EditText etPassword;
    private TextView tvMessage;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        packageName = getIntent().getStringExtra("PACKAGE_NAME");
        etPassword = (EditText) findViewById(R.id.et_password);
        tvMessage = (TextView) findViewById(R.id.tv_password_message);
        tvMessage.setText(Password.listAll(Password.class).isEmpty() ? "Set a new password" : "Enter password");

        View.OnClickListener digitListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etPassword.append(((Button) view).getText());
            }
        };
        for (int id : DIGIT_KEYS)
            findViewById(id).setOnClickListener(digitListener);

        findViewById(R.id.btn_key_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int length = etPassword.length();
                if (length > 0)
                    etPassword.getText().delete(length - 1, length);
            }
        });

        findViewById(R.id.btn_key_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPassword(etPassword.getText().toString());
            }
        });
    }

    private void checkPassword(String code) {
        if (code.isEmpty())
            return;

        List<Password> rows = Password.listAll(Password.class);
        // The first code ever entered becomes the password, and so unlocks at once.
        if (rows.isEmpty()) {
            Password password = new Password();
            password.password = code;
            password.save();
            rows.add(password);
        }

        if (code.equals(rows.get(0).password)) {
            lastUnlocked = packageName;
            finish();
        } else {
            Toast.makeText(this, "Wrong password", Toast.LENGTH_SHORT).show();
            tvMessage.setText("Wrong password");
            etPassword.setText("");
        }
    }

    /*
        Back never unlocks: it leaves to the home screen instead of returning to the locked app.
     */
    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }
}
