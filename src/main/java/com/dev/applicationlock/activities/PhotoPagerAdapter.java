/*
 * Feeds a ViewPager one full-width PhotoPreview page per Photo in the given list, building each
 * page on demand in instantiateItem and removing it in destroyItem. The page view itself is the
 * key object ViewPager tracks, so isViewFromObject compares by identity and destroyItem can cast
 * the key back to PhotoPreview.
 */
package com.dev.applicationlock.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import com.dev.applicationlock.model.Photo;
import org.ece.owngallery.ui.helpercomponent.PhotoPreview;

public class PhotoPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Photo> items;

    PhotoPagerAdapter(Context context, ArrayList<Photo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PhotoPreview photoPreview = (PhotoPreview) object;
        container.removeView(photoPreview);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes ViewPager drop and rebuild every page after
        // notifyDataSetChanged instead of keeping existing views.
        return POSITION_NONE;
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoPreview photoPreview = new PhotoPreview(this.context);
        container.addView(photoPreview);
        // The position comes straight from ViewPager and indexes the list directly, so it stays
        // below getCount.
        String path = this.items.get(position).getPath();
        photoPreview.d(path);
        return photoPreview;
    }
}
