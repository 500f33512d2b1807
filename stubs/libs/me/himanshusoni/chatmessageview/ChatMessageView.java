// Stand-in for ChatMessageView (not served by any registry): a small working replacement, written from
// its callers: a container drawn as a rounded chat bubble unless the layout gives it a background.
package me.himanshusoni.chatmessageview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ChatMessageView extends RelativeLayout {

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bubble attributes in attrs go unread; the library draws a configurable bubble with
        // an arrow.
        if (getBackground() == null) {
            float density = getResources().getDisplayMetrics().density;
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(0xFFEEEEEE);
            bubble.setCornerRadius(8 * density);
            setBackground(bubble);
            int padding = (int) (8 * density);
            setPadding(padding, padding, padding, padding);
        }
    }
}
