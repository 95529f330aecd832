/*
 * Each page is a fresh ImageView, added to the container in instantiateItem and removed in
 * destroyItem. The view doubles as the page key, which isViewFromObject compares by identity.
 * Glide shows a grey placeholder while decoding the file and falls back to the video placeholder
 * on failure. Each click listener captures its path when the page is built, so after a removal the
 * page must be rebuilt to point at the right file. getItemPosition forces that rebuild.
 */
package com.dev.applicationlock.vault.videos;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.dev.applicationlock.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages over video file paths for both single-video screens: each page shows the video's
 * thumbnail, and tapping it plays the video in Video_Player_Activity. The list is shared with the
 * activity, so removals made there show up after notifyDataSetChanged.
 */
public class VideoPagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<String> paths;

    public VideoPagerAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because instantiateItem always returns an ImageView.
        container.removeView((ImageView) object);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt on notifyDataSetChanged, so a removed video leaves no stale page.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(context);
        container.addView(imageView);
        // Read once, so the page keeps this path even if the shared list changes later.
        final String path = paths.get(position);

        Glide.with(context)
                .load(new File(path))
                .placeholder(R.drawable.ic_placeholder_grey)
                .error(R.drawable.ic_video_placeholder)
                .into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, Video_Player_Activity.class);
                intent.putExtra("VIDEO_LINK", path);
                context.startActivity(intent);
            }
        });
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
