/*
 * Lets the user edit the stored security question and answer, prefilled with the saved values. The
 * spinner offers six fixed questions plus a last entry at position 6 that reveals a free-text
 * field. A saved question that matches none of the fixed strings is treated as custom and placed
 * in that field. The selection listener shows or hides the field. The submit handler takes the
 * question from the spinner or the field, rejects blanks with a toast, and saves both values
 * through FileUtils before closing. The theme and button colour come from the same stored
 * preferences the other screens use.
 */
package com.dev.applicationlock.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.FileUtils;

import java.util.ArrayList;

public class Activity_Security_Question_Change extends BaseActivity {

    private Spinner questionSpinner;
    private EditText answerField;
    private TextView questionLabel;
    private CardView questionCard;
    private EditText customQuestionField;


    /**
     * Maps stored index 0 to 24 onto the matching theme style. Any other index leaves setTheme
     * uncalled.
     */
    private void applyStoredTheme() {
        int themeIndex = FileUtils.getIntPref(this, AppConstants.selectedAppNumberKey, 0);

        if (themeIndex == 0) setTheme(R.style.AppThemeForAll);
        if (themeIndex == 1) setTheme(R.style.AppThemeForAll1);
        if (themeIndex == 2) setTheme(R.style.AppThemeForAll2);
        if (themeIndex == 3) setTheme(R.style.AppThemeForAll3);
        if (themeIndex == 4) setTheme(R.style.AppThemeForAll4);
        if (themeIndex == 5) setTheme(R.style.AppThemeForAll5);
        if (themeIndex == 6) setTheme(R.style.AppThemeForAll6);
        if (themeIndex == 7) setTheme(R.style.AppThemeForAll7);
        if (themeIndex == 8) setTheme(R.style.AppThemeForAll8);
        if (themeIndex == 9) setTheme(R.style.AppThemeForAll9);
        if (themeIndex == 10) setTheme(R.style.AppThemeForAll10);
        if (themeIndex == 11) setTheme(R.style.AppThemeForAll11);
        if (themeIndex == 12) setTheme(R.style.AppThemeForAll12);
        if (themeIndex == 13) setTheme(R.style.AppThemeForAll13);
        if (themeIndex == 14) setTheme(R.style.AppThemeForAll14);
        if (themeIndex == 15) setTheme(R.style.AppThemeForAll15);
        if (themeIndex == 16) setTheme(R.style.AppThemeForAll16);
        if (themeIndex == 17) setTheme(R.style.AppThemeForAll17);
        if (themeIndex == 18) setTheme(R.style.AppThemeForAll18);
        if (themeIndex == 19) setTheme(R.style.AppThemeForAll19);
        if (themeIndex == 20) setTheme(R.style.AppThemeForAll20);
        if (themeIndex == 21) setTheme(R.style.AppThemeForAll21);
        if (themeIndex == 22) setTheme(R.style.AppThemeForAll22);
        if (themeIndex == 23) setTheme(R.style.AppThemeForAll23);
        if (themeIndex == 24) setTheme(R.style.AppThemeForAll24);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStoredTheme();


        setContentView(R.layout.activity_security_question_setup);

        // The title is set only when an action bar exists, together with the up arrow.
        if (getSupportActionBar() != null) {
            setTitle(getResources().getString(R.string.strChangeSecurityQuestion));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        answerField = (EditText) findViewById(R.id.editTextAnswer);
        answerField.requestFocus();

        questionSpinner = (Spinner) findViewById(R.id.spChooseQuestion);
        questionLabel = (TextView) findViewById(R.id.textViewQuestion);
        questionCard = (CardView) findViewById(R.id.cardViewQuestion);
        customQuestionField = (EditText) findViewById(R.id.editTextCustomQuestion);

        // The order of this list sets the spinner positions. The custom entry must stay last, at
        // index 6, because that index is hard-coded below in the prefill, the listener and the
        // submit handler.
        ArrayList<String> questionOptions = new ArrayList<>();
        questionOptions.add(getString(R.string.strQuestionWhoIsYourBestFriend));
        questionOptions.add(getString(R.string.strQuestionWhatIsYourBirthMonth));
        questionOptions.add(getString(R.string.strQuestionWhatWasYourFirstCar));
        questionOptions.add(getString(R.string.strQuestionWhichIsYourFavouriteMovie));
        questionOptions.add(getString(R.string.strQuestionInWhatTownWasYourFirstJob));
        questionOptions.add(getString(R.string.strQuestionWhatIsYourFavouriteBook));
        questionOptions.add(getString(R.string.strCustom));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, questionOptions);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        questionSpinner.setAdapter(spinnerAdapter);
        // Selects the saved question when it equals one of the option strings exactly.
        questionSpinner.setSelection(questionOptions.indexOf(FileUtils.getStringPref(Activity_Security_Question_Change.this, AppConstants.questionKey, "")));


        // A saved question that matches no option, including an empty one, counts as custom.
        // Position 6 is selected, its text goes into the custom field, and the field is shown at
        // once.
        if (!questionOptions.contains(FileUtils.getStringPref(Activity_Security_Question_Change.this, AppConstants.questionKey, ""))) {
            questionSpinner.setSelection(6);
            customQuestionField.setText(FileUtils.getStringPref(Activity_Security_Question_Change.this, AppConstants.questionKey, ""));
            questionCard.setVisibility(View.VISIBLE);
            questionLabel.setVisibility(View.VISIBLE);
        }


        answerField.setText(FileUtils.getStringPref(Activity_Security_Question_Change.this, AppConstants.answerKey, ""));
        // Places the cursor after the prefilled answer.
        answerField.setSelection(answerField.getText().toString().length());


        questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Leaving position 6 only hides the custom field. Its text is kept but is not used
                // on submit.
                if (position == 6) {
                    questionLabel.setVisibility(View.VISIBLE);
                    questionCard.setVisibility(View.VISIBLE);
                } else {
                    questionLabel.setVisibility(View.GONE);
                    questionCard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        Button submitBtn = (Button) findViewById(R.id.btnSubmit);


        int selectedAppColor = FileUtils.getIntPref(this, AppConstants.selectedAppColorKey, ContextCompat.getColor(this, R.color.colorPrimary));
        Drawable background = submitBtn.getBackground();
        background.setColorFilter(selectedAppColor, PorterDuff.Mode.SRC_ATOP);


        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // At position 6 the custom text replaces the spinner label, so the custom option's
                // label is never stored as the question.
                String question = questionSpinner.getSelectedItem().toString();
                String answer = answerField.getText().toString();

                if (questionSpinner.getSelectedItemPosition() == 6) {
                    question = customQuestionField.getText().toString();
                }

                // The question is checked before the answer, so only one toast appears. Example: a
                // blank custom question with answer "Paris" reports the blank question and saves
                // nothing.
                if (question.equals("")) {
                    Toast.makeText(Activity_Security_Question_Change.this,
                            Activity_Security_Question_Change.this.getString(R.string.strQuestionMustNotBeBlank), Toast.LENGTH_SHORT)
                            .show();
                } else if (answer.equals("")) {
                    Toast.makeText(Activity_Security_Question_Change.this,
                            Activity_Security_Question_Change.this.getString(R.string.strAnswerMustNotBeBlank), Toast.LENGTH_SHORT).show();
                } else {
                    // The two values are written one after the other, and only when both are
                    // non-empty.
                    FileUtils.putStringPref(Activity_Security_Question_Change.this, AppConstants.questionKey, question);
                    FileUtils.putStringPref(Activity_Security_Question_Change.this, AppConstants.answerKey, answer);
                    finish();
                }

            }
        });
    }

    /**
     * The up arrow closes the screen without saving either value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
