/*
 * Checks how AspectRatioImageView sizes itself. view builds one from an attribute set as layout
 * inflation would, optionally naming the album_line ancestor and the ratios. It also gives the
 * view a bitmap drawable of a chosen size. measure runs one measure pass and reports "WxH". The
 * first test covers which side follows the drawable's aspect for each adjust value; the second
 * covers the cap taken from the named ancestor.
 */
package lanlabex.genesis.app;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * AspectRatioImageView built from attributes as a layout builds it, measured with a drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private static AspectRatioImageView view(String adjust, String widthRatio, String heightRatio, int w, int h)
    {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null)
        {
            attrs.addAttribute(R.attr.parentId, "@id/album_line")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static String measure(AspectRatioImageView view, int wSpec, int hSpec)
    {
        view.measure(wSpec, hSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int atMost(int size)
    {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    private static int exactly(int size)
    {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void theAdjustFlagsChooseWhichSideFollowsTheDrawable()
    {
        // With adjust 1, an exact width of 240 and a 100x50 drawable give a height of 240*50/100 =
        // 120.
        assertEquals("240x120", measure(view("1", null, null, 100, 50), exactly(240), atMost(1000)));
        // With adjust 2, an exact height of 300 and a 40x80 drawable give a width of 300*40/80 =
        // 150.
        assertEquals("150x300", measure(view("2", null, null, 40, 80), atMost(1000), exactly(300)));
        // With adjust 3 inside 400x150 and an 80x60 drawable, a height of 150 gives a width of
        // 200, which fits, so the result is 200x150.
        assertEquals("200x150", measure(view("3", null, null, 80, 60), atMost(400), atMost(150)));
        // Adjust 0 keeps the drawable's own 100x50 size within the AT_MOST room.
        assertEquals("100x50", measure(view("0", null, null, 100, 50), atMost(400), atMost(400)));

        AspectRatioImageView padded = view("1", null, null, 100, 50);
        padded.setPadding(10, 5, 10, 5);
        // Padding is left out of the ratio: the 200 of content width gives 100 of height, and 5+5
        // of padding makes 110.
        assertEquals("220x110", measure(padded, exactly(220), atMost(1000)));
    }

    @Test
    public void theNamedAncestorCapsTheRoomOnEachAxis()
    {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.album_line);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(900, 500));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(inner);

        AspectRatioImageView square = view("3", "0.2", "0.6", 100, 100);
        inner.addView(square);
        // The ancestor's 900x500 layout params allow 0.2*900 = 180 in width and 0.6*500 = 300 in
        // height, so a square drawable becomes 180x180.
        assertEquals("180x180", measure(square, atMost(1000), atMost(1000)));

        AspectRatioImageView tall = view("3", "0.2", "0.6", 100, 200);
        inner.addView(tall);
        // A 1:2 drawable is held by width: 150 wide would need 300 high, which just fits, so the
        // result is 150x300.
        assertEquals("150x300", measure(tall, atMost(1000), atMost(1000)));

        AspectRatioImageView elsewhere = view("3", "0.2", "0.6", 100, 100);
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(elsewhere);
        // Without an ancestor of that id, only the measure specs limit the view, so the square
        // fills 1000x1000.
        assertEquals("1000x1000", measure(elsewhere, atMost(1000), atMost(1000)));

        android.app.Activity shown = Robolectric.setupActivity(android.app.Activity.class);
        shown.setContentView((View) elsewhere.getParent());
        // Attached to a shown activity, the view still has no album_line ancestor, so its size
        // stays at 1000x1000.
        assertEquals("1000x1000", measure(elsewhere, atMost(1000), atMost(1000)));
    }
}
