/*
 * Measures AspectRatioImageView with a 100×50 bitmap under an exact width and an unspecified
 * height, and checks that the height follows the width through the image's 2:1 ratio. The first
 * test uses the view as the app's row layout inflates it, with padding. The second builds one from
 * attributes alone.
 */
package com.melsano.wannaone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void heightFollowsWidthAndTheImageRatio() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View row = activity.getLayoutInflater().inflate(R.layout.audio_list_row_audio377215, null);
        AspectRatioImageView icon = row.findViewById(R.id.state_icon);
        BitmapDrawable image = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        icon.setImageDrawable(image);
        // Horizontal padding totals 20 and vertical padding totals 10.
        icon.setPadding(10, 5, 10, 5);

        // A fixed width of 320 with no height limit leaves the view to choose its own height.
        icon.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // ariv_adjust="1": content width 300 and an image of 2:1 give a content height of 150
        assertEquals(320, icon.getMeasuredWidth());
        // A content height of 150 plus 5 + 5 padding gives 160.
        assertEquals(160, icon.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheWidthInAScrollAndAMissingParentEndsTheSearch() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // the limiting parent id names a view that is not an ancestor
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_adjust, "3")
                .addAttribute(R.attr.ariv_parentId, "@id/title").addAttribute(R.attr.ariv_widthRatio, "0.5").build();
        AspectRatioImageView icon = new AspectRatioImageView(activity, attrs);
        icon.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // Gives the view a parent chain for the parent-id search to walk.
        activity.setContentView(icon);

        // a vertical scroll container leaves the height unspecified
        icon.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(320, icon.getMeasuredWidth());
        // With no padding, a width of 320 and a 2:1 image give 160; the test expects the width
        // ratio and the unmatched parent id to leave that plain width fit unchanged.
        assertEquals(160, icon.getMeasuredHeight());
    }
}
