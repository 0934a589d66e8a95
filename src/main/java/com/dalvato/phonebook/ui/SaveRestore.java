package com.dalvato.phonebook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.phonebook.R;
import com.dalvato.tools.ContactTools;

/**
 * Exports the contacts to an XML backup file while showing progress.
 */
public class SaveRestore extends Activity implements Runnable {

	private static final String EXPORT_FILE_NAME = "contact_backup.xml";

	private TextView _name;
	private ProgressBar _progress;
	private boolean _stopping;
	/**
	 * Written on the worker thread before the post; the posted runnable reads it on the UI thread.
	 */
	private boolean _syncFinished;
	private int _messageId;
	private String _title;
	private String _message;
	private String _text;

	/**
	 * Created during field initialisation on the thread that builds the activity, so posted
	 * runnables run on the UI thread.
	 */
	private Handler _handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		_title = null;
		_message = null;

		// Inflate our UI from its XML layout description.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.save_restore);

		_name = (TextView) findViewById(R.id.sync_text);
		_progress = (ProgressBar) findViewById(R.id.progress_bar);

		// Cancel button.
		Button cancelButton = (Button) findViewById(R.id.cancel_sync);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View a_View) {
				onClickCancel();
			}
		});

		Thread thread = new Thread(this);
		// Minimum priority so the export does not compete with the UI thread.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	protected void onClickCancel() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.action_stop_sync)
			.setPositiveButton(R.string.question_response_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
			.setNegativeButton(R.string.question_response_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//Do nothing
						}
					})
			.show();
	}
	
	private void updateResultsInUi() {
		// Back in the UI thread -- update our UI elements
		if (!_syncFinished) {			
			// Update our text with the current sync statement
			_name.setText(_text);
		} else {
			_progress.clearAnimation();

			new AlertDialog.Builder(this)
				.setTitle(_title)	
				.setMessage(_message)	
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							// RESULT_OK is set only after the user acknowledges the final dialog.
							public void onClick(DialogInterface dialog, int whichButton) {
								//Return code result
								setResult(RESULT_OK);
								//End activity
								finish();
							}
						})
				.show();
		}
	}

	// Create runnable for posting
	private final Runnable _updateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	/**
	 * Runs on the worker thread started in onCreate; the export blocks here, and the UI is updated
	 * once, after it returns.
	 */
	public void run() {
	    String xmlFileName = EXPORT_FILE_NAME;
		int count = ContactTools.saveToFile(this, xmlFileName);    //Export to XML
		_title = "Export";
		_message = (count < 0) ? "Contacts could not be exported to " + xmlFileName
				: "Contacts exported to " + xmlFileName;
		_syncFinished = true;
		_handler.post(_updateResults);
	}
}
