/*
 * Shared AppCompatActivity base for the app's screens; it adds nothing of its own.
 */
package com.dev.applicationlock.activities;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
