/*
 * Checks the user's answer to the stored security question and, when it matches, hands off to a
 * screen for setting a new pattern or PIN. onCreate applies the saved theme, shows the stored
 * question read-only, tints the submit button with the saved colour and reads the FROM_PATTERN
 * extra into fromPattern. The submit click passes the typed text to checkAnswer. fromPattern
 * chooses which setup screen opens. A wrong answer only shows a dialog and leaves the screen open
 * for another try.
 */
package com.dev.applicationlock.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.patternlockactivities.Set_Pattern_Activity;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.FileUtils;

public class Activity_Security_Question_Forget extends BaseActivity {

	private EditText answerInput;
	/**
	 * True only when the launching intent carries FROM_PATTERN with the exact string "true"; any
	 * other value or a missing extra sends a correct answer to the PIN screen.
	 */
	private boolean fromPattern;

	/**
	 * Compares the typed answer with the stored one after lower-casing both, so "Paris" matches a
	 * stored "paris". No trimming is done, so a trailing space that the stored answer lacks makes
	 * the match fail.
	 */
	private void checkAnswer(String answer) {
		// The field is cleared before comparing, so the typed answer does not stay on screen after
		// either outcome.
		answerInput.setText("");
		
		if (answer.toLowerCase().equals(FileUtils.getStringPref(this, AppConstants.answerKey, "").toLowerCase())) {
			if (fromPattern) {
				Toast.makeText(this, getString(R.string.strPleaseSetupNewPattern), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, Set_Pattern_Activity.class);
				// The pattern screen gets its flag as the string "true", while the PIN branch
				// below passes a boolean, so each receiver must read the matching type.
				intent.putExtra("FROM_FORGET", "true");
				startActivity(intent);
			} else {
				Toast.makeText(this, getString(R.string.strPleaseSetupNewPIN), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, Activity_PIN_Change.class);
				intent.putExtra("FROM_PASSCODE_RESET", true);
				startActivity(intent);
				// Only the PIN branch hides the soft keyboard, which answerInput opened by
				// requesting focus in onCreate.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
				if (imm != null) {
					imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
				}
			}
			
			// Finishing removes this screen from the back stack, so Back from the new setup screen
			// does not return to the question.
			finish();
		} else {
			// The OK button's handler is empty, so tapping it only dismisses the dialog and the
			// user can retype in the now cleared field.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.pin)).setMessage(getResources().getString(R.string.answer_not_match_try_agan)).setNegativeButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}
	
	/**
	 * Maps the saved theme index 0 to 24 onto one AppThemeForAll style; any other index leaves the
	 * activity's declared theme in place.
	 */
	private void applyTheme(){
		int themeIndex = FileUtils.getIntPref(Activity_Security_Question_Forget.this, AppConstants.selectedAppNumberKey, 0);
		if(themeIndex==0){
    		setTheme(R.style.AppThemeForAll);
    	}
		if(themeIndex==1){
    		setTheme(R.style.AppThemeForAll1);
    	}
		if(themeIndex==2){
    		setTheme(R.style.AppThemeForAll2);
    	}
		if(themeIndex==3){
    		setTheme(R.style.AppThemeForAll3);
    	}
		if(themeIndex==4){
    		setTheme(R.style.AppThemeForAll4);
    	}
		if(themeIndex==5){
    		setTheme(R.style.AppThemeForAll5);
    	}
		if(themeIndex==6){
    		setTheme(R.style.AppThemeForAll6);
    	}
		if(themeIndex==7){
    		setTheme(R.style.AppThemeForAll7);
    	}
		if(themeIndex==8){
    		setTheme(R.style.AppThemeForAll8);
    	}
		if(themeIndex==9){
    		setTheme(R.style.AppThemeForAll9);
    	}
		if(themeIndex==10){
    		setTheme(R.style.AppThemeForAll10);
    	}
		if(themeIndex==11){
    		setTheme(R.style.AppThemeForAll11);
    	}
		if(themeIndex==12){
    		setTheme(R.style.AppThemeForAll12);
    	}
		if(themeIndex==13){
    		setTheme(R.style.AppThemeForAll13);
    	}
		if(themeIndex==14){
    		setTheme(R.style.AppThemeForAll14);
    	}
		if(themeIndex==15){
    		setTheme(R.style.AppThemeForAll15);
    	}
		if(themeIndex==16){
    		setTheme(R.style.AppThemeForAll16);
    	}
		if(themeIndex==17){
    		setTheme(R.style.AppThemeForAll17);
    	}
		if(themeIndex==18){
    		setTheme(R.style.AppThemeForAll18);
    	}
		if(themeIndex==19){
    		setTheme(R.style.AppThemeForAll19);
    	}
		if(themeIndex==20){
    		setTheme(R.style.AppThemeForAll20);
    	}
		if(themeIndex==21){
    		setTheme(R.style.AppThemeForAll21);
    	}
		if(themeIndex==22){
    		setTheme(R.style.AppThemeForAll22);
    	}
		if(themeIndex==23){
    		setTheme(R.style.AppThemeForAll23);
    	}
		if(themeIndex==24){
    		setTheme(R.style.AppThemeForAll24);
    	}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTheme has to run before setContentView, or the layout's views are inflated with the
		// old theme.
		applyTheme();
		setContentView(R.layout.activity_security_question);

		if (getSupportActionBar() != null) {
			setTitle(getResources().getString(R.string.security_question));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		EditText questionInput = (EditText) findViewById(R.id.editTextQuestion);
		// The question is shown for reference only and cannot be edited.
		questionInput.setFocusable(false);
		questionInput.setText(FileUtils.getStringPref(this, AppConstants.questionKey, ""));

		answerInput = (EditText) findViewById(R.id.editTextAnswer);
		answerInput.requestFocus();

		Button submitButton = (Button) findViewById(R.id.btnSave);
		
		// Falls back to the app's primary colour when no colour has been saved; SRC_ATOP tints the
		// button background while keeping its shape.
		int colorBG = FileUtils.getIntPref(Activity_Security_Question_Forget.this, AppConstants.selectedAppColorKey, ContextCompat.getColor(Activity_Security_Question_Forget.this, R.color.colorPrimary));
		submitButton.getBackground().setColorFilter(colorBG, PorterDuff.Mode.SRC_ATOP);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String answer = answerInput.getText().toString();
				checkAnswer(answer);
			}
		});

		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			String fromPatternValue = extras.getString("FROM_PATTERN");
			
			if (fromPatternValue != null) {
				if (fromPatternValue.equals("true")) {
					fromPattern = true;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
