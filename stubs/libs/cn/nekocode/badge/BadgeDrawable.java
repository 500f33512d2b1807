// Stand-in for nekocode's BadgeDrawable (not served by any registry): a small working replacement,
// written from its callers: a rounded badge of one colour with one text.
package cn.nekocode.badge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BadgeDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Builder builder;

    private BadgeDrawable(Builder builder) {
        this.builder = builder;
        paint.setTextSize(builder.textSize);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (paint.measureText(builder.text) + builder.paddingLeft + builder.paddingRight);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (builder.textSize + builder.paddingTop + builder.paddingBottom);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Drawn at its own size, centred in the bounds.
        float left = bounds.exactCenterX() - getIntrinsicWidth() / 2f;
        float top = bounds.exactCenterY() - getIntrinsicHeight() / 2f;
        RectF badge = new RectF(left, top, left + getIntrinsicWidth(), top + getIntrinsicHeight());
        paint.setColor(builder.badgeColor);
        canvas.drawRoundRect(badge, builder.cornerRadius, builder.cornerRadius, paint);
        paint.setColor(builder.textColor);
        canvas.drawText(builder.text, badge.centerX(), badge.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {

        private float paddingLeft, paddingTop, paddingRight, paddingBottom;
        private float cornerRadius;
        private float textSize;
        private int badgeColor;
        private int textColor;
        private String text = "";

        // Only the one-text type (2) is called, and it is the only one drawn.
        public Builder type(int type) {
            return this;
        }

        // The center padding parts two texts, which are not drawn here.
        public Builder padding(float left, float top, float right, float bottom, float center) {
            paddingLeft = left;
            paddingTop = top;
            paddingRight = right;
            paddingBottom = bottom;
            return this;
        }

        public Builder cornerRadius(float radius) {
            cornerRadius = radius;
            return this;
        }

        public Builder textSize(float size) {
            textSize = size;
            return this;
        }

        public Builder badgeColor(int color) {
            badgeColor = color;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder text1(String text) {
            this.text = text;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(this);
        }
    }
}
