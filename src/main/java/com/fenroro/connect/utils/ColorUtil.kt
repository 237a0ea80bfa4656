/*
 * Static helpers for colours and styled text. They detect night mode, tint gradient drawables,
 * resolve theme colour attributes, and scale colour channels. They also build Spannable text that
 * colours, bolds, underlines or links a matching phrase. The span builders search without regard
 * to case in one of two ways: by lowercasing both strings and taking the first indexOf, or by
 * compiling the phrase as a regular expression and marking every match. The chat helpers append a
 * smaller, tinted time after a message.
 */
package com.fenroro.connect.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fenroro.connect.R
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.roundToInt

object ColorUtil {

    private val TAG = ColorUtil::class.java.simpleName

    /**
     * Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES counts as dark; undefined and
     * any other value give false.
     */
    @JvmStatic
    fun isDarkMode(context: Context): Boolean {
        val nightModeFlags =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (nightModeFlags) {
            Configuration.UI_MODE_NIGHT_YES -> {
                return true
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                return false
            }
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                return false
            }
        }
        return false
    }


    /**
     * Only a GradientDrawable is tinted, and any other drawable gives null. mutate() keeps the
     * alpha and colour changes away from other users of the same drawable state. An alpha of 0 or
     * less leaves the current alpha unchanged. color is a colour resource id, not an ARGB value.
     */
    @JvmStatic
    fun applyDrawableColor(context: Context, drawable: Drawable, alpha: Int, color: Int): Drawable? {
        var gradientDrawable: GradientDrawable? = null
        if (drawable is GradientDrawable) {
            gradientDrawable = drawable.mutate() as GradientDrawable
            if (alpha > 0) {
                gradientDrawable!!.setAlpha(alpha)
            }
            gradientDrawable.setColor(ContextCompat.getColor(context, color))
        }
        return gradientDrawable
    }

    /**
     * Resolves a theme attribute to an ARGB int. References are followed (resolveRefs is true), so
     * an attribute that points at a colour resource ends with that resource's id in resourceId.
     */
    @JvmStatic
    fun getAttributeColor(context: Context, attributeId: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attributeId, typedValue, true)
        val colorRes = typedValue.resourceId
        // A literal colour in the theme has no resource id and is read from the data. When the
        // attribute does not resolve, resourceId stays 0. getColor then throws
        // NotFoundException and md_grey_800 is used instead.
        var color = -1
        try {
            color = if (colorRes == 0 && typedValue.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) typedValue.data
            else ContextCompat.getColor(context, colorRes)
        } catch (e: Resources.NotFoundException) {
            Log.e(TAG, "Not found color resource by id: $colorRes")
            color = ContextCompat.getColor(context, R.color.md_grey_800)
        }

        return color
    }

    @Deprecated("")
    @JvmStatic
    private fun stripUnderlines(textView: TextView) {
        val s = SpannableString(textView.text)
        val spans = s.getSpans(0, s.length, URLSpan::class.java)
        for (span in spans) {
            val start = s.getSpanStart(span)
            val end = s.getSpanEnd(span)
            s.removeSpan(span)
            s.setSpan(span, start, end, 0)
        }
        textView.text = s
    }

    /**
     * Creates a color with specific alpha
     * @param color the color
     * @param factor the factor for alpha (0-1)
     * @return the color with modified alpha
     */
    @JvmStatic
    fun adjustAlpha(color: Int, factor: Float): Int {
        // Only the alpha channel is scaled, and factor is expected in 0..1 so the result stays
        // within 0..255. For example, opaque alpha 255 with factor 0.5 gives 127.5, which rounds
        // to 128.
        val alpha = (Color.alpha(color) * factor).roundToInt()
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(alpha, red, green, blue)
    }

    /**
     * Creates a darker version of the specified color.
     * @param color the color to be manipulated
     * @param factor the manipulation factor, should be between 0 and 1
     * @return a darker version of the specified color
     */
    @JvmStatic
    fun manipulateColor(color: Int, factor: Float = 0.8f): Int {
        // Scales red, green and blue by factor and keeps alpha. With the default 0.8, 0xFF804020
        // becomes red 102, green 51 and blue 26 (25.6 rounded). Each channel is capped at 255.
        val a = Color.alpha(color)
        val r = (Color.red(color) * factor).roundToInt()
        val g = (Color.green(color) * factor).roundToInt()
        val b = (Color.blue(color) * factor).roundToInt()
        return Color.argb(a,
            Math.min(r,255),
            Math.min(g,255),
            Math.min(b,255))
    }

    @JvmStatic
    fun manipulateLightColor(color: Int, factor: Float = 0.8f): Int {
        val a = Color.alpha(color)
        val r = (Color.red(color) * factor).roundToInt()
        val g = (Color.green(color) * factor).roundToInt()
        val b = (Color.blue(color) * factor).roundToInt()
        return Color.argb(a,
            Math.min(r,255),
            Math.min(g,255),
            Math.min(b,255))
    }

    @JvmStatic
    fun darkColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= 0.8f
        return Color.HSVToColor(hsv)
    }

    @JvmStatic
    fun getUnderLineSpan(text: String?): Spannable {
        if (text.isNullOrEmpty()) return SpannableString("")
        val verticalAdjustment = 5
        val textPaint = TextPaint(Paint())
        textPaint.baselineShift = verticalAdjustment

        val span = UnderlineSpan()
        span.updateDrawState(textPaint)

        val spannable: Spannable = SpannableString(text)
        spannable.setSpan(span, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /*
    * Find text and span
    */
    fun getSpanText(context: Context, resId: Int, content: String): SpannableString {
        val fullContent = context.getString(resId, content)
        return getSpanText(fullContent, content, ContextCompat.getColor(context, R.color.colorPrimary))
    }

    /**
     * Does the same colouring as the overload above, but fullContent is already built and no
     * resource is formatted.
     */
    fun getSpanText(context: Context, fullContent: String, content: String): SpannableString {
        return getSpanText(fullContent, content, ContextCompat.getColor(context, R.color.colorPrimary))
    }

    /**
     * Both strings are lowercased in the default locale, and only the first match is coloured. For
     * example, "Hello World" with content "world" is coloured from 6 to 11. With no match, or if
     * setSpan throws, the text comes back unstyled.
     */
    fun getSpanText(fullContent: String, content: String, color: Int): SpannableString {
        try {
            if (fullContent.lowercase(Locale.getDefault())
                    .contains(content.lowercase(Locale.getDefault()))
            ) {
                val firstIndex = fullContent.lowercase(Locale.getDefault())
                    .indexOf(content.lowercase(Locale.getDefault()))
                val lastIndex = firstIndex + content.length
                val spanText = SpannableString(fullContent)
                spanText.setSpan(
                    ForegroundColorSpan(color), firstIndex, lastIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                return spanText
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return SpannableString(fullContent)
    }

    /**
     * Uses the same first-match search as getSpanText, but applies a bold StyleSpan instead of a
     * colour. With no match, the text comes back unstyled.
     */
    fun getBoldSpanText(fullContent: String, content: String): SpannableString {
        try {
            if (fullContent.lowercase(Locale.getDefault()).contains(content.lowercase(Locale.getDefault()))) {
                val firstIndex = fullContent.lowercase(Locale.getDefault())
                    .indexOf(content.lowercase(Locale.getDefault()))
                val lastIndex = firstIndex + content.length
                val spanText = SpannableString(fullContent)
                spanText.setSpan(
                    StyleSpan(Typeface.BOLD), firstIndex, lastIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                return spanText
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return SpannableString(fullContent)
    }

    /**
     * content is inserted into a regex, so characters such as '.' or '(' keep their regex meaning.
     * Every match, including at most one whitespace character on each side, gets urlSpan and a
     * colour span. For example, "Call us now" with "us" is spanned from 4 to 8, which covers " us
     * ".
     */
    fun getURLSpan(fullContent: String, content: String, urlSpan: URLSpan, color: Int): SpannableString {
        val p = Pattern.compile("(\\s?($content)\\s?)", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(fullContent)
        val spanText = SpannableString(fullContent)
        if(m != null) {
            while( m.find()){   // This finds and loops all matched phrases in text
                val start = m.start();
                val end = m.end();
                try {
                    spanText.setSpan(urlSpan, start, end, 0)
                    spanText.setSpan(
                        ForegroundColorSpan(color),
                        start,
                        end,
                        0)
                    val foundText = fullContent.substring(start, end)
                    Log.d("UrlSpan", "#### Found Text ->" + foundText + "- Start = "+ start +" - End = "+end)
                } catch(e:Exception) {
                    Log.e("UrlSpan", "FindText failed " + e.message)
                }
            }
        }
        return spanText
    }

    /**
     * Changes the caller's Spannable in place and returns nothing. Unlike getURLSpan, the match is
     * the phrase alone, without surrounding whitespace. A failure while setting spans for one
     * match is logged, and the loop goes on to the next match.
     */
    fun makeUrlSpan(spannable: Spannable, content: String, urlSpan: URLSpan, color: Int) {
        val p = Pattern.compile("(" + content + ")", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(spannable)
        while( m.find()){   // This finds and loops all matched phrases in text
            val start = m.start();
            val end = m.end();
            try {
                spannable.setSpan(urlSpan, start, end, 0)
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    end,
                    0)
                val foundText = spannable.subSequence(start, end)
                    .toString()
                Log.d("UrlSpan", "#### Found Text ->" + foundText + "- Start = "+ start +" - End = "+end)
            } catch(e:Exception) {
                Log.e("UrlSpan", "FindText failed " + e.message)
            }
        }
    }

    /**
     * Creates a new URLSpan for each match. Its onClick passes the link to action instead of the
     * default behaviour of opening it, so the caller decides what a tap does. color defaults to
     * Color.BLUE.
     */
    fun makeUrlSpan(spannable: Spannable, content: String, link: String, color: Int = Color.BLUE, action: (String) -> Unit) {
        val p = Pattern.compile("(" + content + ")", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(spannable)
        while( m.find()){   // This finds and loops all matched phrases in text
            val start = m.start();
            val end = m.end();
            try {
                spannable.setSpan(
                    object : URLSpan(link) {
                        override fun onClick(widget: View) {
                            action(url)
                        }
                    },
                    start,
                    end,
                    0
                )
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    end,
                    0)
                val foundText = spannable.subSequence(start, end)
                    .toString()
                Log.d("UrlSpan", "#### Found Text ->" + foundText + "- Start = "+ start +" - End = "+end)
            } catch(e:Exception) {
                Log.e("UrlSpan", "FindText failed " + e.message)
            }
        }
    }

    /**
     * Uses the same regex search as the other overloads, but attaches a ClickableSpan from the
     * caller for custom click handling.
     */
    fun makeUrlSpan(spannable: Spannable, content: String, clickableSpan: ClickableSpan, color: Int) {
        val p = Pattern.compile("(" + content + ")", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(spannable)
        while( m.find()){   // This finds and loops all matched phrases in text
            val start = m.start();
            val end = m.end();
            try {
                spannable.setSpan(clickableSpan, start, end, 0)
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    end,
                    0)
                val foundText = spannable.subSequence(start, end)
                    .toString()
                Log.d("UrlSpan", "#### Found Text ->" + foundText + "- Start = "+ start +" - End = "+end)
            } catch(e:Exception) {
                Log.e("UrlSpan", "FindText failed " + e.message)
            }
        }
    }

    /**
     * Appends " See T&C" to content and styles only "T&C", with the link, the colour and an
     * underline. For "Hi", the text is "Hi See T&C", and "T&C" runs from 2 + 5 = 7 to the length,
     * 10. The 5 counts the space, "See" and the next space, so it must change if the suffix does.
     */
    fun getTCSpan(content: String, color: Int, urlSpan: URLSpan): SpannableString {
        val fullContent = "$content See T&C"
        // start of "T&C"
        val firstIndex = content.length + 5
        val lastIndex = fullContent.length
        val textPaint = TextPaint(Paint())
        val verticalAdjustment = 5
        textPaint.baselineShift = verticalAdjustment

        val span = UnderlineSpan()
        span.updateDrawState(textPaint)


        val spanText = SpannableString(fullContent)
        spanText.setSpan(
            urlSpan, firstIndex, lastIndex,
            0
        )
        spanText.setSpan(
            ForegroundColorSpan(color), firstIndex, lastIndex,
            0
        )

        spanText.setSpan(span, firstIndex, lastIndex, 0)

        return spanText
    }

    /**
     * Appends two spaces and then the time after the message. The time is drawn at 70% size in
     * light grey #eeeeee. A null message or time is treated as empty, so the result is never null
     * despite the nullable return type.
     */
    fun chatSentSpan(message: String?, time: String?): SpannableStringBuilder? {
        val ssb = SpannableStringBuilder()
        ssb.append(message?:"").append("  ")
        val timeSpan = SpannableString(time?:"")
        timeSpan.setSpan(
            RelativeSizeSpan(0.7f),
            0,
            timeSpan.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        timeSpan.setSpan(
            ForegroundColorSpan(Color.parseColor("#eeeeee")),
            0,
            timeSpan.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ssb.append(timeSpan)
        return ssb
    }

    /**
     * Builds the same layout as chatSentSpan, but the time is drawn in the darker grey #757575.
     */
    fun chatReceivedSpan(message: String?, time: String?): SpannableStringBuilder? {
        val ssb = SpannableStringBuilder()
        ssb.append(message?:"").append("  ")
        val timeSpan = SpannableString(time?:"")
        timeSpan.setSpan(
            RelativeSizeSpan(0.7f),
            0,
            timeSpan.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        timeSpan.setSpan(
            ForegroundColorSpan(Color.parseColor("#757575")),
            0,
            timeSpan.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ssb.append(timeSpan)
        return ssb
    }
}
