/*
 * Rewrites each emoji typed or pasted into the field as a bracketed hex code in place, then calls
 * EmojiTextView.showEmoji so the codes are drawn as emoji while the text keeps the codes.
 */
package net.solbevo.app.utils.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 输入框：输入的表情转换为 emojiParser 的表情代码（如 [1f604]），代码显示为表情
 */
public class EmojiEditText extends EditText {

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The index steps past each inserted code so new text is not rescanned. Editing s
				// here fires this listener again, but that pass meets only codes and plain
				// characters.
				for (int i = 0; i < s.length(); ) {
					int codePoint = Character.codePointAt(s, i);
					int len = Character.charCount(codePoint);
					// U+FE0F, the emoji presentation selector, is deleted, and i stays put to
					// examine the character that moves into its place.
					if (codePoint == 0xfe0f) {
						s.delete(i, i + len);
					} else if (codePoint > 0xffff || (codePoint >= 0x2100 && codePoint < 0x2c00)) {
						// %05x gives lowercase hex padded to five digits: U+1F604 becomes [1f604]
						// and U+2600 becomes [02600], both matching EmojiTextView's pattern.
						String code = String.format("[%05x]", codePoint);
						s.replace(i, i + len, code);
						i += code.length();
					} else {
						i += len;
					}
				}
				EmojiTextView.showEmoji(s);
			}
		});
	}
}
