/*
 * Edits a nickname that arrives in the changename extra and returns it under the same key with
 * result code 1. Both the header back view and the hardware back key go through backSave, so
 * leaving always tries to save.
 */
package net.solbevo.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.utils.emoji.EmojiEditText;
import net.solbevo.app.utils.emoji.emojiParser;

public class UserChangeNameActivity extends BaseActivity {

	EmojiEditText userName;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_userchangename);
		String intentName = getIntent().getStringExtra("changename");
		ImageView back = (ImageView) findViewById(R.id.back_public);
		((TextView) findViewById(R.id.titlename_public)).setText("更改昵称");

		userName = (EmojiEditText) findViewById(R.id.userChangeName);
		if (intentName != null) {
			userName.setText(intentName);
			userName.setSelection(intentName.length());
		}

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backSave();
			}
		});

	}

	/**
	 * Consumes the back key, so the default finish never runs; leaving depends on backSave
	 * succeeding.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backSave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only an empty field is refused, and the user stays on the screen; text made only of spaces
	 * passes. Otherwise the text is run through emojiParser.emojiText before it is returned.
	 */
	private void backSave() {
		if (userName.getText().toString().isEmpty()) {
			Toast.makeText(this, "无效的昵称，请重新填写", Toast.LENGTH_SHORT).show();
		} else {

			Intent intent = new Intent();
			intent.putExtra("changename",
					emojiParser.emojiText(userName.getText().toString()));
			setResult(1, intent);
			finish();
		}
	}
}
