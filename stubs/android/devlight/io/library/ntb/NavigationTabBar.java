// Stand-in for the navigation tab bar library: one slot per model's icon, bound to a ViewPager;
// a tap selects that page, the selected page's slot shows its selected icon on the active colour.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NavigationTabBar extends View {
    private List<Model> models = new ArrayList<>();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int index;
    private int activeColor;

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager, int position) {
        viewPager = pager;
        index = position;
        pager.setCurrentItem(position);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                index = position;
                invalidate();
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }
        });
    }

    public void setActiveColor(int color) {
        activeColor = color;
    }

    public void setIsBadged(boolean isBadged) {
    }

    public void setIsTitled(boolean isTitled) {
    }

    public void setModels(List<Model> models) {
        this.models = models;
        invalidate();
    }

    public List<Model> getModels() {
        return models;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !models.isEmpty() && viewPager != null) {
            int position = (int) (event.getX() * models.size() / getWidth());
            viewPager.setCurrentItem(Math.max(0, Math.min(models.size() - 1, position)));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (models.isEmpty()) {
            return;
        }
        int slot = getWidth() / models.size();
        int size = Math.min(slot, getHeight()) / 2;
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            if (i == index) {
                canvas.save();
                canvas.clipRect(i * slot, 0, (i + 1) * slot, getHeight());
                canvas.drawColor(activeColor);
                canvas.restore();
            }
            Drawable icon = i == index && model.selectedIcon != null ? model.selectedIcon : model.icon;
            int left = i * slot + (slot - size) / 2, top = (getHeight() - size) / 2;
            icon.setBounds(left, top, left + size, top + size);
            icon.draw(canvas);
        }
    }

    public static class Model {
        private final Drawable icon, selectedIcon;

        private Model(Builder builder) {
            icon = builder.icon;
            selectedIcon = builder.selectedIcon;
        }

        // badges are not drawn (the app turns them off)
        public void showBadge() {
        }

        public void hideBadge() {
        }

        public static class Builder {
            private final Drawable icon;
            private Drawable selectedIcon;

            public Builder(Drawable icon, int color) {
                this.icon = icon;
            }

            public Builder selectedIcon(Drawable selectedIcon) {
                this.selectedIcon = selectedIcon;
                return this;
            }

            public Builder title(String title) {
                return this;
            }

            public Builder badgeTitle(String badgeTitle) {
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }
}
