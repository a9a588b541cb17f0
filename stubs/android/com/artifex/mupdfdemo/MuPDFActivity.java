/*
 * Stand-in for the PDF renderer's MuPDFActivity, a plain stand-in written from this app's callers
 * (CourseActivity.openPdf): it shows which document (the intent's data) it was asked to open.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView documentView = new TextView(this);
		documentView.setText(String.valueOf(getIntent().getData()));
		setContentView(documentView);
	}
}
