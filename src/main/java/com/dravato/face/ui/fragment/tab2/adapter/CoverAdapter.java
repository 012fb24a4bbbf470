/*
 * Adapter that shows cover images in a grid, each sized so two fit across the screen with 10 dp
 * gaps and keeping its model's aspect ratio. BaseRecyclerAdapter asks getViewHolder for its
 * non-item views and onCreateViewHolder for real items; only item holders look up their views and
 * get a click listener. Tapping a cover opens MakeActivity with the tapped position, a copy of the
 * list and the class id given to the constructor.
 */
package com.dravato.face.ui.fragment.tab2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab2.activities.MakeActivity;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.util.Util;
import com.dravato.face.widgets.RoundImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class CoverAdapter extends BaseRecyclerAdapter<CoverAdapter.CoverViewHolder>
{

    /**
     * The caller's list itself; getList returns this same reference.
     */
    private List<ItemCoverModel> list;

    private String classifyId = "";

    public CoverAdapter(List<ItemCoverModel> list, String classId)
    {
        this.list = list;
        this.classifyId = classId;
    }
    
    public List<ItemCoverModel> getList(){
    	return list;
    }

    @Override
    public CoverViewHolder getViewHolder(View view)
    {
        // Built with false, so these holders never look up views or attach a click listener.
        return new CoverViewHolder(view, false, classifyId);
    }

    @Override
    public CoverViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType, boolean isItem)
    {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_cover, viewGroup, false);
        return new CoverViewHolder(view, true, classifyId);
    }

    @Override
    public void onBindViewHolder(CoverViewHolder viewHolder, int position, boolean isItem)
    {
        viewHolder.setData(list.get(position),this);
    }

    @Override
    public int getAdapterItemCount()
    {
        return list.size();
    }

    protected static class CoverViewHolder extends RecyclerView.ViewHolder
    {
    	FrameLayout rootLayout;
        RoundImageView coverIv;
        
        private ItemCoverModel model;
        
        private CoverAdapter adapter;

        /**
         * visibility true marks an item row; only then are fl_root and iv_cover looked up and the
         * click set up.
         */
        public CoverViewHolder(View itemView, boolean visibility, String classId)
        {
            super(itemView);
            if(visibility){
            	rootLayout = itemView.findViewById(R.id.fl_root);
                coverIv = itemView.findViewById(R.id.iv_cover);
                coverIv.setOnClickListener(v -> {
                	// Opens MakeActivity only when Util.isFastClick returns true; adapter is set
                	// in setData, which runs before any tap can happen.
                	if(Util.isFastClick()){
		                // Passes a fresh ArrayList of the adapter's list and the holder's absolute
		                // position, started from the application context.
		                MakeActivity.start(AppLoader.applicationContext, getAbsoluteAdapterPosition(), new ArrayList<>(adapter.getList()), classId);
	                }
                });
            }
            
        }
        
        public void setData(ItemCoverModel model, CoverAdapter adapter){
        	this.model = model;
        	this.adapter = adapter;
	        resetLayoutParams();
	        Glide.with(AppLoader.applicationContext).load(this.model.getCoverUrl()).into(coverIv);
        }
        
        private void resetLayoutParams(){
        	FrameLayout.LayoutParams layoutParams =  (FrameLayout.LayoutParams) coverIv.getLayoutParams();
        	int gap = DensityUtil.dip2px(AppLoader.applicationContext, 10);
        	// Example: a 1080 px screen at density 3 gives gap 30 px, so width = (1080 - 90) / 2 =
        	// 495; a 600x800 model then gives height 495 * 800 / 600 = 660, with integer division
        	// truncating.
        	int cur_width = (ScreenUtils.getScreenWidth(AppLoader.applicationContext) - gap * 3)/2;
        	int cur_height = cur_width * this.model.getHeight() / this.model.getWidth();
        	layoutParams.width = cur_width;
        	layoutParams.height = cur_height;
        	coverIv.setLayoutParams(layoutParams);
        }
    }
}
