/*
 * Lists journey playlists in a two-column grid built from the static playlistData, which must be
 * set before this activity starts. onCreate builds the views, then wires the back button, then
 * reports an "avc_playlists_open" event through LinkOpener. onResume refreshes the server status
 * icon, hides the nav bar and applies bottom-bar insets to the container.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.utils.UiUtils;
import com.solsanor.utils.LinkOpener;
import com.solsanor.utils.SpaceItemDecoration;

import app.adapter.PlaylistAdapter;
import app.home.BaseActivity;
import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import data.JourneyData;

public class JourneysActivity extends BaseActivity {

    RecyclerView recyclerView;
    public static JourneyData playlistData;

    ImageButton backButton;

    private void closeActivity(View view){
        finish();
    }

    private void setupListeners(){
        backButton.setOnClickListener(JourneysActivity.this::closeActivity);
    }

    private void initViews(){
        backButton = findViewById(ResourceIds.backButton);
        recyclerView = findViewById(ResourceIds.journeysList);
        // The decoration is created even when there is no data, but it is added to the list only
        // in the data branch.
        SpaceItemDecoration didpx = new SpaceItemDecoration(this, DimenIds.gridSpacing);
        if(playlistData != null) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            // Passes the shared playlists and banners, with an empty string and false for the
            // adapter's last two arguments.
            PlaylistAdapter adapter = new PlaylistAdapter(this, playlistData.getPlaylists(), playlistData.getBanners(), "", false);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(didpx);
        }else{
            // Without data there is nothing to show. finish() does not stop onCreate, which still
            // calls setupListeners, and that call relies on backButton having been found above.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.journeys);
        initViews();
        setupListeners();
        LinkOpener.openLink(this, "avc_playlists_open", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageView iv = findViewById(ResourceIds.serverStatusIcon);
        setupServerStatusView(this, iv);
        hideNavBar();
        UiUtils uiUtils = new UiUtils();
        uiUtils.applyBottomBarInsets(this, findViewById(ResourceIds.journeysContainer),  getLlContainer(), getBottomNavHolder());
    }
}
