package prilatia.net.optixapp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import prilatia.net.optixapp.R;

/**
 * The main button at the bottom of a screen (its label is the layout's android:text), with a line
 * above it, an optional description (e.g. a total) and a loading indicator that stands in for the
 * button while its action runs.
 */
public class DoneButtonLayout extends LinearLayout {
    private final View blackLine;
    private final TextView descriptionTextView;
    private final Button primaryButton;
    private final ProgressBar progressBar;

    public DoneButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_done_button, this, true);
        blackLine = findViewById(R.id.doneButtonLine);
        descriptionTextView = findViewById(R.id.doneButtonDescription);
        primaryButton = findViewById(R.id.doneButtonPrimary);
        progressBar = findViewById(R.id.doneButtonProgress);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        primaryButton.setText(a.getText(0));
        a.recycle();
    }

    public void setPrimaryButtonClickListener(View.OnClickListener listener) {
        primaryButton.setOnClickListener(listener);
    }

    public void setPrimaryActionButtonText(String text) {
        primaryButton.setText(text);
    }

    public void showBlackLine(boolean show) {
        blackLine.setVisibility(show ? VISIBLE : GONE);
    }

    public void showLoadingAnimation() {
        primaryButton.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    public void hideLoadingAnimation() {
        progressBar.setVisibility(GONE);
        primaryButton.setVisibility(VISIBLE);
    }

    public void enableDescription(boolean enable) {
        descriptionTextView.setVisibility(enable ? VISIBLE : GONE);
    }

    /** The description: a text and a value (e.g. "Total " and the amount), each bold or not. */
    public void setSpannableText(Context context, String text, boolean textBold, String value, boolean valueBold) {
        SpannableStringBuilder description = new SpannableStringBuilder();
        append(description, text == null ? "" : text, textBold);
        append(description, value, valueBold);
        descriptionTextView.setText(description);
    }

    private static void append(SpannableStringBuilder builder, String part, boolean bold) {
        int start = builder.length();
        builder.append(part);
        if (bold) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Lets the button be pressed or not, fading it when not (animated or at once). */
    public void enableButtons(boolean enabled, boolean animated) {
        primaryButton.setEnabled(enabled);
        float alpha = enabled ? 1f : 0.5f;
        if (animated) {
            primaryButton.animate().alpha(alpha).start();
        } else {
            primaryButton.setAlpha(alpha);
        }
    }
}
