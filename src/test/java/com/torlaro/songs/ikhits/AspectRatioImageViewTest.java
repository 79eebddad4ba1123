/*
 * Each case builds an AspectRatioImageView from an attribute set and gives it a 200x100 drawable,
 * a 2:1 ratio. It places the view in a FrameLayout with id recycler, which becomes an activity's
 * content at 400x400. It then measures the view directly with the given specs and returns the
 * result as "WxH".
 */
package com.torlaro.songs.ikhits;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    // A 200x100 drawable measured under the given mode and specs (and optional ancestor multipliers),
    // in a window, inside an ancestor with id recycler
    private static String measure(String mode, int wSpec, int hSpec, String relativeTo, String widthMult, String heightMult) {
        // The mode is a flag attribute, so "a|b" sets both modes.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode);
        if (relativeTo != null) {
            attrs.addAttribute(R.attr.relativeToId, relativeTo).addAttribute(R.attr.relativeWidthMultiplier, widthMult)
                    .addAttribute(R.attr.relativeHeightMultiplier, heightMult);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id is what relativeToId "@id/recycler" finds; "@id/seekbar" matches no ancestor.
        parent.setId(R.id.recycler);
        parent.addView(view);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent, new ViewGroup.LayoutParams(400, 400));
        view.measure(wSpec, hSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesToDrawableAspectRatio() {
        // Width fixed at 400 gives height 400 / 2 = 200; the unspecified height spec adds no
        // limit.
        assertEquals("400x200", measure("heightFollowsWidth", makeMeasureSpec(400, EXACTLY), makeMeasureSpec(0, UNSPECIFIED), null, null, null));
        // Height fixed at 300 gives width 600, which fits under the at-most 1000.
        assertEquals("600x300", measure("widthFollowsHeight", makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(300, EXACTLY), null, null, null));
        // With both bounds at 400, width 400 gives height 200, which fits. In the relative case
        // the 200x50 limit makes height the tighter side, so height 50 gives width 100.
        int bound = makeMeasureSpec(400, AT_MOST);
        assertEquals("400x200", measure("heightFollowsWidth|widthFollowsHeight", bound, bound, null, null, null));
        // the ancestor with relativeToId bounds it: 400*0.5 wide, 400*0.125 high
        assertEquals("100x50", measure("heightFollowsWidth|widthFollowsHeight", bound, bound, "@id/recycler", "0.5", "0.125"));
        // with no ancestor of that id, up to the window's root, the spec alone bounds it
        assertEquals("400x200", measure("heightFollowsWidth|widthFollowsHeight", bound, bound, "@id/seekbar", "0.5", "0.125"));
    }
}
