/*
 * Builds one article card in code: a vertical layout padded by 10dp on all sides, holding an image
 * that keeps its aspect ratio, a 20sp title and a body text. The setters can run in any order
 * after construction. The click listener reads link at tap time, so a tap does nothing until
 * setLink has given it a value.
 */
package com.calrono.plaza.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One news item with image, title and text; a tap opens its link, if it has one.
 */
public class NewsArticle extends LinearLayout {

    private ImageView img;
    private TextView title, text;
    private String link;

    public NewsArticle(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 10dp in pixels for this display, for example 20 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        img = new ImageView(context);
        // Lets the image's bounds follow the drawable's proportions, so a wide picture does not
        // leave empty bands.
        img.setAdjustViewBounds(true);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        text = new TextView(context);

        addView(img);
        addView(title);
        addView(text);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a link the tap is ignored; otherwise the link is handed to whatever
                // activity handles ACTION_VIEW for that URI.
                if (link != null) getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setImg(Drawable drawable) {
        img.setImageDrawable(drawable);
        // GONE rather than INVISIBLE, so an article without a picture takes no space for it and
        // the title moves to the top.
        img.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }

    public void setLink(String link) {
        this.link = link;
    }
}
