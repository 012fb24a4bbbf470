/*
 * Shows head images as fixed-size squares with a border drawn on the selected one. A tap clears
 * every selection flag, selects the tapped head and redraws the list. A long press opens
 * DelHeadDialog. Confirming it deletes the head from UsedHeadDao and the list, then selects the
 * first remaining head or shows the activity's holderTv when none are left.
 */
package com.dravato.face.ui.fragment.tab2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab2.activities.MakeActivity;
import com.dravato.face.ui.model.ItemHeadModel;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.dao.UsedHeadDao;
import com.dravato.face.widgets.CircleImageView;
import com.dravato.face.widgets.DelHeadDialog;

import java.util.List;

public class HeadAdapter extends RecyclerView.Adapter<HeadAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener
{

    private List<ItemHeadModel> list;

    private static final String TAG = "HeadAdapter";
    /**
     * Used only by the delete confirmation to remove a head by its id.
     */
    private UsedHeadDao dao = new UsedHeadDao(AppLoader.applicationContext);
    
    private int headWidth;
    
    private MakeActivity makeActivity;

    public HeadAdapter(List<ItemHeadModel> list, MakeActivity activity)
    {
        this.list = list;
        this.makeActivity = activity;
        // Pixel size from dp_38, applied to both the image and its border in setData.
        this.headWidth = makeActivity.getResources().getDimensionPixelOffset(R.dimen.dp_38);
    }

    @NonNull
    @Override
    public HeadAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_head, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HeadAdapter.ViewHolder holder, int position)
    {
    	ItemHeadModel model = list.get(position);
    	// Listeners are set again on every bind, capturing this bind's model and position.
    	holder.headIv.setOnLongClickListener(v -> {
		    DelHeadDialog dialog = new DelHeadDialog(makeActivity);
		    dialog.setCancelable(false);
		    dialog.setClick(v1 -> {
			    // The head is removed from the database first, then from the list, and the redraw
			    // is posted to the UI thread.
			    dao.delete(model.getHeadId());
			    list.remove(position);
			    BackgroundTasks.getInstance().runOnUiThread(()->{
			    	notifyDataSetChanged();
			    	// Selection moves to index 0 after a delete: with three heads and index 1
			    	// deleted, two remain and the first becomes selected.
			    	if(list.size() > 0){
					    list.get(0).setSelect(true);
					    notifyItemChanged(0);
				    }else {
					    makeActivity.holderTv.setVisibility(View.VISIBLE);
				    }
			    });
		    });
		    dialog.show();
		    return false;
	    });
    	holder.headIv.setOnClickListener(v -> {
    		// Clearing every flag first leaves exactly one selected head: tapping item 2 while
    		// item 0 was selected leaves only item 2 flagged.
    		refreshSelect();
    		model.setSelect(true);
    		BackgroundTasks.getInstance().runOnUiThread(()-> notifyDataSetChanged());
	    });
        holder.setData(model, headWidth);
    }

    @Override
    public int getItemCount()
    {
        return list.size();
    }

    @Override
    public void onClick(View view)
    {

    }

    @Override
    public boolean onLongClick(View view)
    {
        return false;
    }
    
    /**
     * Changes only the model flags; callers must notify the adapter to redraw.
     */
    public void refreshSelect(){
    	for(int i=0;i<list.size();i++){
    		list.get(i).setSelect(false);
	    }
    }
    

    protected static class ViewHolder extends RecyclerView.ViewHolder
    {
        CircleImageView headIv;
    	View vBorder;

        public ViewHolder(View itemView)
        {
            super(itemView);
	        headIv = itemView.findViewById(R.id.iv_head);
	        vBorder = itemView.findViewById(R.id.v_border);
        }
        
        /**
         * The same LayoutParams object goes to the image and its border, so both get the same
         * square size.
         */
        public void setData(ItemHeadModel model, int headWidth){
        	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) headIv.getLayoutParams();
        	layoutParams.width = headWidth;
        	layoutParams.height = headWidth;
        	headIv.setLayoutParams(layoutParams);
        	vBorder.setLayoutParams(layoutParams);
        	headIv.setImageBitmap(model.getBitmap());
        	// Holders are recycled, so the border background is cleared explicitly when the head
        	// is not selected.
        	if(model.isSelect()){
        		vBorder.setBackgroundResource(R.drawable.head_select_border);
	        }else {
        		vBorder.setBackground(null);
	        }
        }
    }
}
