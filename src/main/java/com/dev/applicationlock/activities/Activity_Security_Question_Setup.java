/*
 * Lets the user pick or type a security question, enter its answer, and saves both as preferences
 * before opening MainActivity. The spinner holds six preset questions plus a Custom entry at index
 * 6. Selecting that entry reveals the custom-question label and card, and the submit handler then
 * reads the question from the custom field instead of the spinner text. Submission is refused with
 * a toast while the question or answer is empty.
 */
package com.dev.applicationlock.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.dev.applicationlock.R;
import com.dev.applicationlock.utils.AppConstants;
import com.dev.applicationlock.utils.FileUtils;

import java.util.ArrayList;

public class Activity_Security_Question_Setup extends BaseActivity {

	private Spinner questionSpinner;
	private TextView customQuestionLabel;
	private CardView customQuestionCard;
	private EditText customQuestionInput;
	private EditText answerInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_question_setup);
		setTitle(getString(R.string.setup_security_question));

		answerInput = (EditText) findViewById(R.id.editTextAnswer);
		answerInput.requestFocus();

		questionSpinner = (Spinner) findViewById(R.id.spChooseQuestion);
		customQuestionLabel = (TextView) findViewById(R.id.textViewQuestion);
		customQuestionCard = (CardView) findViewById(R.id.cardViewQuestion);
		customQuestionInput = (EditText) findViewById(R.id.editTextCustomQuestion);

		// Order matters: the Custom string must stay last at index 6, since both the selection
		// listener and the submit handler test for that position.
		ArrayList<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add(getString(R.string.strQuestionWhoIsYourBestFriend));
		spinnerArray.add(getString(R.string.strQuestionWhatIsYourBirthMonth));
		spinnerArray.add(getString(R.string.strQuestionWhatWasYourFirstCar));
		spinnerArray.add(getString(R.string.strQuestionWhichIsYourFavouriteMovie));
		spinnerArray.add(getString(R.string.strQuestionInWhatTownWasYourFirstJob));
		spinnerArray.add(getString(R.string.strQuestionWhatIsYourFavouriteBook));
		spinnerArray.add(getString(R.string.strCustom));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		questionSpinner.setAdapter(adapter);

		// The last entry (index 6) lets the user type a custom question
		questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 6) {
					customQuestionLabel.setVisibility(View.VISIBLE);
					customQuestionCard.setVisibility(View.VISIBLE);
				} else {
					customQuestionLabel.setVisibility(View.GONE);
					customQuestionCard.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		Button button = (Button) findViewById(R.id.btnSubmit);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts with the spinner's visible text, which is what gets saved for a preset
				// question, so the stored question is the string as resolved for the current
				// language.
				String question = questionSpinner.getSelectedItem().toString();
				String answer = answerInput.getText().toString();

				if (questionSpinner.getSelectedItemPosition() == 6) {
					question = customQuestionInput.getText().toString();
				}

				// The question is checked before the answer, so with both empty only the question
				// toast appears. Text made only of spaces passes both checks.
				if (question.equals("")) {
					Toast.makeText(Activity_Security_Question_Setup.this, getString(R.string.security_can_not_be_blank), Toast.LENGTH_LONG).show();
				} else if (answer.equals("")) {
					Toast.makeText(Activity_Security_Question_Setup.this, getString(R.string.security_answer_can_not_be_blank), Toast.LENGTH_LONG).show();
				} else {
					FileUtils.putStringPref(Activity_Security_Question_Setup.this, AppConstants.questionKey, question);
					// The answer is stored exactly as typed; the forget screen lower-cases both
					// sides when comparing, so case does not matter later.
					FileUtils.putStringPref(Activity_Security_Question_Setup.this, AppConstants.answerKey, answer);
					Intent intent = new Intent(Activity_Security_Question_Setup.this, MainActivity.class);
					startActivity(intent);
					// Finishing removes this screen, so Back from MainActivity does not reopen the
					// setup.
					finish();
				}
			}
		});
	}
}
