/*
 * Lists the device's photos from FileUtil.getSystemPhotos in a three-column vertical staggered
 * grid. A caller passes its tap handler through open(). That handler is kept in a static field and
 * given to the adapter together with the photo list. The field is cleared when the activity really
 * finishes.
 */
package com.dravato.face.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dravato.face.R;
import com.dravato.face.base.adapter.RecentPhotoAdapter;
import com.dravato.face.base.adapter.model.ItemRecentPhotoModel;
import com.dravato.face.base.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class RecentPhotoActivity extends BaseActivity {
    private TextView backTv;
    private FrameLayout adLayout;
    private RecyclerView photoRecycler;
    private RecentPhotoAdapter photoAdapter;
    private List<ItemRecentPhotoModel> photoList = new ArrayList<>();
    /**
     * While true, the ad frame is hidden. It starts true.
     */
    private boolean isReadSystem = true;
    /**
     * Static, so it survives a recreated activity; a finishing one clears it. A launch that does
     * not go through open(), such as from PhotoPreviewActivity, gets null unless an open() launch
     * is still showing.
     */
    private static RecentPhotoAdapter.RecentPhotoClick clickListener;
    private String toIntent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_photo);
        initViews();
    }

    public static void open(AppCompatActivity context, RecentPhotoAdapter.RecentPhotoClick listener){
        // The listener is stored before startActivity, so the new instance's onCreate finds it.
        clickListener = listener;
        Intent intent = new Intent();
        intent.setClass(context,RecentPhotoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real finish from a configuration-change destroy. A recreated
        // activity keeps the listener.
        if (isFinishing()) {
            clickListener = null;
        }
    }

    private void initViews() {
        toIntent = getIntent().getStringExtra("to_intent");
        backTv = findViewById(R.id.tv_back);
        backTv.setOnClickListener(v->{
            finish();
        });
        adLayout = findViewById(R.id.fl_ad);
        if (isReadSystem) {
            adLayout.setVisibility(View.GONE);
        }
        photoRecycler = findViewById(R.id.recycler_photo);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        // With GAP_HANDLING_NONE, items are not moved to fill gaps between columns of uneven
        // height.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        photoRecycler.setLayoutManager(layoutManager);
        photoAdapter = new RecentPhotoAdapter(this);
        // The field is replaced by the fetched list, and that same list is handed to the adapter.
        photoList = FileUtil.getSystemPhotos(this);
        photoAdapter.setClickListener(clickListener,photoList);
        photoRecycler.setAdapter(photoAdapter);
    }
}
