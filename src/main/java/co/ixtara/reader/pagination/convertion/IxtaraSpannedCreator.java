/*
 * Turns a chapter's plain text and its span JSON into a SpannableStringBuilder. Each span entry is
 * applied in array order with exclusive-exclusive bounds. The class has no instances, and create
 * is its only entry point.
 */
package co.ixtara.reader.pagination.convertion;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chapter's .spans entry is a JSON array of spans over its text, each with "start" and "end"
 * offsets and one of: "image" (the zip entry path of an image drawn over its placeholder
 * character), "url" (a link: http and mailto open outside, anything else is an id in the book) or
 * "style" (a Typeface style: 1 bold, 2 italic, 3 both). The text itself is never changed, so its
 * offsets stay those of the toc, pages, locations and indexes.
 */
public class IxtaraSpannedCreator implements SpannedCreator {

    private IxtaraSpannedCreator() {
    }

    /**
     * An image the getter can't give is left out; spans that can't be read leave the text plain.
     */
    public static SpannableStringBuilder create(String text, String spans, ImageGetter imageGetter) {
        SpannableStringBuilder content = new SpannableStringBuilder(text);
        try {
            JSONArray array = new JSONArray(spans);
            for (int i = 0; i < array.length(); i++) {
                JSONObject span = array.getJSONObject(i);
                Object what;
                // Keys are checked in this order. An entry with both image and url is treated as
                // an image, and an entry with neither must have an int style.
                if (span.has("image")) {
                    String source = span.getString("image");
                    Drawable drawable = imageGetter.getDrawable(source);
                    if (drawable == null) {
                        // A missing image drops only that span, and the loop goes on.
                        continue;
                    }
                    what = new ImageSpan(drawable, source);
                } else if (span.has("url")) {
                    what = new URLSpan(span.getString("url"));
                } else {
                    what = new StyleSpan(span.getInt("style"));
                }
                // start and end must lie within the text with start <= end, because setSpan
                // rejects other values.
                content.setSpan(what, span.getInt("start"), span.getInt("end"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (JSONException e) {
            // Any malformed entry discards all spans, including those already set, by returning
            // new plain text.
            return new SpannableStringBuilder(text);
        }
        return content;
    }
}
