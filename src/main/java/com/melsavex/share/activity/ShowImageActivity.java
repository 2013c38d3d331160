/*
 * Full-screen preview of a single image: the activity reads the "imgUrl" string extra and lets
 * Glide load it into the one ImageView. Glide shows a placeholder until loading finishes, then
 * cross-fades to the image.
 */
package com.melsavex.share.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melsavex.share.R;

/**
 * Shows the image of the grid cell that was tapped: its file path or URL comes as "imgUrl".
 */
public class ShowImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        ImageView image = (ImageView) findViewById(R.id.image);
        Glide.with(this).load(getIntent().getStringExtra("imgUrl")).placeholder(R.mipmap.bg_mine_title).crossFade().into(image);
    }
}
