/*
 * Maps face codes to drawables by position in two parallel arrays, and turns text into a
 * SpannableString with image spans over each known code. FaceRelativeLayout uses the same arrays
 * and indexOf for its grid, inserting and deleting, so both arrays must keep the same order and
 * length.
 */
package com.landavia.westerndoctorservice.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.landavia.westerndoctorservice.R;

/**
 * 表情转换：文字里的表情代码（如 "[微笑]"）换成表情图片。
 * 转换只加图片，文字不变，toString() 仍是原来的文字，发给服务器的就是代码。
 */
public class FaceConversionUtil {
	/** 表情代码，与 FACE_IMAGES 一一对应 */
	public static final String[] FACE_CODES = { "[微笑]", "[大笑]", "[流泪]", "[生气]", "[惊讶]", "[害羞]", "[点赞]", "[鲜花]" };
	public static final int[] FACE_IMAGES = { R.drawable.emoji_01, R.drawable.emoji_02, R.drawable.emoji_03, R.drawable.emoji_04,
			R.drawable.emoji_05, R.drawable.emoji_06, R.drawable.emoji_07, R.drawable.emoji_08 };
	/** 表情在文字中的边长，dp */
	private static final int FACE_SIZE_DP = 20;
	/**
	 * Matches a bracket pair with at least one non-bracket character inside: in "a[[微笑]" it finds
	 * "[微笑]", and "[]" never matches.
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

	private static FaceConversionUtil instance;

	private FaceConversionUtil() {
	}

	/**
	 * Created lazily without synchronization; the instance holds no state.
	 */
	public static FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/**
	 * Each known code in text gets an image span; unknown "[..]" stay plain text. A null text gives an
	 * empty string.
	 */
	public SpannableString getExpressionString(Context context, String text) {
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		Matcher matcher = FACE_PATTERN.matcher(spannable);
		// Every bracketed match is looked up, and unknown ones such as "[hello]" get no span.
		while (matcher.find()) {
			int index = indexOf(matcher.group());
			if (index >= 0) {
				spannable.setSpan(new ImageSpan(getFaceDrawable(context, index), ImageSpan.ALIGN_BOTTOM), matcher.start(),
						matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	/** 表情代码的序号，不是表情时为 -1 */
	public static int indexOf(String code) {
		for (int i = 0; i < FACE_CODES.length; i++) {
			if (FACE_CODES[i].equals(code)) {
				return i;
			}
		}
		return -1;
	}

	private Drawable getFaceDrawable(Context context, int index) {
		Drawable drawable = context.getResources().getDrawable(FACE_IMAGES[index]);
		// The +0.5 rounds to nearest: at density 1.33, 26.6 becomes 27 instead of 26.
		int size = (int) (FACE_SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		// Drawables from resources come with empty bounds, and an ImageSpan draws at the bounds,
		// so without this the face would not show.
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}
}
