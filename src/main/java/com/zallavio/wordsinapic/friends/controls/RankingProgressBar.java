/*
 * A bar inflated from ranking_progress_bar whose inner fill view is resized to a share of the
 * control's current width.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.zallavio.wordsinapic.friends.R;

public class RankingProgressBar extends RelativeLayout {

    public RankingProgressBar(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout, which setValue depends on to find the fill view.
     */
    public RankingProgressBar(Context context, AttributeSet attrs){
        super(context, attrs);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.ranking_progress_bar, this, true);
    }

    public void setValue(double percentage){
        // percentage is a fraction of the measured width: 0.25 on a 400 px wide bar sets the fill
        // to 100 px. Before layout the width is 0, so the fill gets 0.
        int width = getWidth();

        RelativeLayout view = (RelativeLayout)findViewById(R.id.rankingProgressBar_percentage);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
        lp.width = (int)(width*percentage);
        view.setLayoutParams(lp);
    }

}
