/*
 * Supplies the pages for the image viewers: one PhotoPreview per path, plus a tap handler that
 * toggles the menu bars. getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds
 * every page after the activity removes an entry from the shared list. A tap reads static layouts
 * from two viewer activities: it toggles the gallery viewer's bars when that viewer's top layout
 * is set, and otherwise the hidden viewer's. hideView shrinks a bar's height to zero and then
 * makes it invisible; showView measures the bar and grows it back from zero.
 */
package com.dev.applicationlock.vault.images;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.PhotoPreview;

public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<String> paths;

    public ImagePagerAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        // Keeps the caller's list itself, so removals made by the activity are seen here after
        // notifyDataSetChanged.
        this.paths = paths;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Casts to PhotoPreview because instantiateItem returns the view itself as the page key,
        // which isViewFromObject compares by identity.
        container.removeView((PhotoPreview) object);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so after a removal no page keeps an image for an index that
        // has shifted.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public float getPageWidth(int position) {
        return 1.0f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final PhotoPreview photoView = new PhotoPreview(context);
        container.addView(photoView);
        photoView.d(paths.get(position));

        photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The menus of whichever viewer activity is currently open are toggled
                RelativeLayout menuLayoutTopGalleryImagesSingle = Activity_Images_Gallery_Images_Single.topLayout;
                RelativeLayout menuLayoutBottomGalleryImagesSingle = Activity_Images_Gallery_Images_Single.menuLayout;
                RelativeLayout menuLayoutTopHiddenImagesSingle = Activity_Images_Hidden_Single.menuLayoutTop;
                RelativeLayout menuLayoutBottomHiddenImagesSingle = Activity_Images_Hidden_Single.menuLayout;
                // A null gallery top layout selects the hidden viewer's bars. In either branch,
                // the bottom bar follows the top bar's visibility, so both hide together or show
                // together.
                if (menuLayoutTopGalleryImagesSingle == null) {
                    if (menuLayoutTopHiddenImagesSingle.getVisibility() == View.VISIBLE) {
                        hideView(menuLayoutTopHiddenImagesSingle);
                        hideView(menuLayoutBottomHiddenImagesSingle);
                        return;
                    }
                    showView(menuLayoutTopHiddenImagesSingle);
                    showView(menuLayoutBottomHiddenImagesSingle);

                } else if (menuLayoutTopGalleryImagesSingle.getVisibility() == View.VISIBLE) {
                    hideView(menuLayoutTopGalleryImagesSingle);
                    hideView(menuLayoutBottomGalleryImagesSingle);

                } else {
                    showView(menuLayoutTopGalleryImagesSingle);
                    showView(menuLayoutBottomGalleryImagesSingle);

                }
            }
        });
        return photoView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void hideView(final View v) {
        // The duration is the height in dp as milliseconds, e.g. 168 px at density 3.0 gives 56
        // ms.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {

                // On the last frame the view turns INVISIBLE and keeps the previous frame's
                // height. showView sets the height to 0 before growing it.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.INVISIBLE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        int duration = (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        v.startAnimation(a);

    }

    public void showView(View v) {

        // Measures with the parent's exact width and an unbounded height to get the bar's natural
        // height before it is collapsed to 0.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int measuredHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // The final frame sets WRAP_CONTENT back, so the bar can still resize when its
                // content changes later.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (measuredHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        int duration = (int) (measuredHeight / v.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        v.startAnimation(a);
    }
}
