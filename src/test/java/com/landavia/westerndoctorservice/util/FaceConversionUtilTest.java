/*
 * Checks that getExpressionString puts an ImageSpan over each known bracketed face code, gives an
 * unknown code none, and leaves the text itself unchanged.
 */
package com.landavia.westerndoctorservice.util;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FaceConversionUtilTest {

	@Test
	public void knownCodesBecomeImagesAndTheTextStays() {
		// Two known codes with an unknown one between them, so exactly two spans are expected, the
		// second at [鲜花].
		String text = "你好[微笑]，[未知][鲜花]";
		SpannableString s = FaceConversionUtil.getInstace().getExpressionString(RuntimeEnvironment.getApplication(), text);
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		assertEquals(text.indexOf("[微笑]"), s.getSpanStart(spans[0]));
		// A span ends four characters after its start: the two brackets plus the two-character
		// name.
		assertEquals(text.indexOf("[微笑]") + 4, s.getSpanEnd(spans[0]));
		assertEquals(text.indexOf("[鲜花]"), s.getSpanStart(spans[1]));
		assertEquals(text, s.toString());
	}
}
