/*
 * Shows a fixed about screen with a set title; onClick finishes the activity whichever view calls
 * it, and only the header back view is registered here.
 */
package net.solbevo.app.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;

public class AboutMeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_aboutme);
		findViewById(R.id.back_public).setOnClickListener(this);
		((TextView) findViewById(R.id.titlename_public)).setText("关于果觅");
	}

	public void onClick(View v) {
		finish();
	}

}
