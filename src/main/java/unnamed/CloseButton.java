/*
 * A small TextView styled as the skippable-video close control. Its background is a
 * StateListDrawable with two rounded squares of 4 dp radius, a lighter grey while pressed and a
 * darker grey otherwise. Its layout params pin it to the top-right of a RelativeLayout parent with
 * 8 dp margins, so it only lays out as intended inside a RelativeLayout.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The close control of a skippable video, placed top right: a dark rounded square with a white word,
 * a lighter grey one while pressed.
 */
public class CloseButton extends TextView {

    public CloseButton(Context context) {
        super(context);
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the pressed state must come
        // first; the empty set after it matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, roundedSquare(context, "#CC666666"));
        background.addState(new int[]{}, roundedSquare(context, "#CC333333"));
        setBackground(background);
        setText("Close");
        setTextColor(Color.WHITE);
        // The size is in sp, so the word scales with the user's font size setting.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        setGravity(Gravity.CENTER);
        setClickable(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // On a screen with density 2.0, 8 dp becomes 16 px on each side.
        int margin = DeviceHelper.dpToPx(context, 8);
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);
    }

    /**
     * Builds a new drawable on each call, so the two states do not share one mutable shape.
     */
    private static GradientDrawable roundedSquare(Context context, String color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(color));
        shape.setCornerRadius(DeviceHelper.dpToPx(context, 4));
        return shape;
    }
}
