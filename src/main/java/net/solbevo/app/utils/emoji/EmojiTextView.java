/*
 * Shows bracketed five-hex-digit codes as the emoji they encode while the text content stays the
 * codes. setText wraps plain text in a SpannableString and marks its codes. EmojiEditText calls
 * showEmoji on its editable after each change. Each code gets an EmojiSpan that measures and draws
 * the emoji in place of the seven code characters.
 */
package net.solbevo.app.utils.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 显示 emojiParser 的表情代码（如 [1f604]）为表情，文字内容仍是代码
 */
public class EmojiTextView extends TextView {
	private static final Pattern EMOJI_CODE = Pattern.compile("\\[([0-9a-f]{5})\\]");

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Plain strings cannot hold spans, so they are wrapped so that showEmoji has something to
		// attach to.
		if (text != null && !(text instanceof Spannable)) {
			text = new SpannableString(text);
		}
		if (text != null) {
			showEmoji((Spannable) text);
		}
		super.setText(text, type);
	}

	/**
	 * 给文字中的每个表情代码加上显示表情的 span
	 */
	static void showEmoji(Spannable text) {
		Matcher matcher = EMOJI_CODE.matcher(text);
		while (matcher.find()) {
			// Codes that already carry a span are skipped, because the editor calls this after
			// every edit and would otherwise stack spans.
			if (text.getSpans(matcher.start(), matcher.end(), EmojiSpan.class).length == 0) {
				// The hex digits parse as a code point, so [1f604] gives 0x1F604, and toChars
				// produces its surrogate pair.
				String emoji = new String(Character.toChars(Integer.parseInt(matcher.group(1), 16)));
				text.setSpan(new EmojiSpan(emoji), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private static class EmojiSpan extends ReplacementSpan {
		String emoji;

		EmojiSpan(String emoji) {
			this.emoji = emoji;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			// The paint's own metrics are copied, so the line height stays that of the surrounding
			// text.
			if (fm != null) {
				paint.getFontMetricsInt(fm);
			}
			// The span's width is that of the rendered emoji, not of the seven-character code it
			// replaces.
			return (int) paint.measureText(emoji);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			canvas.drawText(emoji, x, y, paint);
		}
	}
}
