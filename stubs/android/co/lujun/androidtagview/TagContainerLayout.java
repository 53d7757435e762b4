// Stand-in for the androidtagview library's TagContainerLayout (not served by any registry):
// shows each tag as a rounded label and lays them out in rows; a color entry given to setTags
// is {background, border, text}.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagContainerLayout extends ViewGroup {

    private final List<String> tags = new ArrayList<>();
    private final List<int[]> colors = new ArrayList<>();
    // The callers recolour a tag by changing its entry in the list given to setTags and adding it again.
    private List<int[]> callerColors;
    private Typeface typeface;
    private TagView.OnTagClickListener listener;

    public TagContainerLayout(Context context) {
        super(context);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addTag(String text) {
        addTag(text, tags.size());
    }

    /** Adds a tag at position. */
    public void addTag(String text, int position) {
        tags.add(position, text);
        colors.add(position, callerColors != null && position < callerColors.size() ? callerColors.get(position) : null);
        rebuild();
    }

    /** Removes the tag at position. */
    public void removeTag(int position) {
        if (position < 0 || position >= tags.size()) {
            return;
        }
        tags.remove(position);
        colors.remove(position);
        rebuild();
    }

    /** Removes every tag. */
    public void removeAllTags() {
        tags.clear();
        colors.clear();
        rebuild();
    }

    /** Replaces all tags; colors.get(i) styles tags.get(i). */
    public void setTags(List<String> texts, List<int[]> tagColors) {
        callerColors = tagColors;
        tags.clear();
        colors.clear();
        for (int i = 0; i < texts.size(); i++) {
            tags.add(texts.get(i));
            colors.add(tagColors != null && i < tagColors.size() ? tagColors.get(i) : null);
        }
        rebuild();
    }

    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    public void setTagTypeface(Typeface typeface) {
        this.typeface = typeface;
        rebuild();
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
    }

    private void rebuild() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < tags.size(); i++) {
            final int position = i;
            final String text = tags.get(i);
            int[] color = colors.get(i);
            TextView tag = new TextView(getContext());
            tag.setText(text);
            tag.setPadding((int) (10 * density), (int) (4 * density), (int) (10 * density), (int) (4 * density));
            if (typeface != null) {
                tag.setTypeface(typeface);
            }
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(12 * density);
            shape.setColor(color != null && color.length > 0 ? color[0] : Color.LTGRAY);
            shape.setStroke((int) density, color != null && color.length > 1 ? color[1] : Color.GRAY);
            tag.setBackground(shape);
            tag.setTextColor(color != null && color.length > 2 ? color[2] : Color.BLACK);
            tag.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onTagClick(position, text);
                }
            });
            // A long press here goes to onTagCrossClick, and no cross is drawn on a tag. In the
            // library, a long press goes to its own long-click callback, and onTagCrossClick fires
            // only from tapping the cross that a tag shows when crosses are enabled.
            tag.setOnLongClickListener(view -> {
                if (listener != null) {
                    listener.onTagCrossClick(position);
                }
                return true;
            });
            addView(tag);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maxWidth = Integer.MAX_VALUE;
        }
        int gap = (int) (4 * getResources().getDisplayMetrics().density);
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x + child.getMeasuredWidth() + getPaddingRight() > maxWidth && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int height = y + rowHeight + getPaddingBottom();
        setMeasuredDimension(resolveSize(widest + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l;
        int gap = (int) (4 * getResources().getDisplayMetrics().density);
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x + w + getPaddingRight() > maxWidth && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
