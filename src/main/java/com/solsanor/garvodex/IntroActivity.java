/*
 * Shows an intro pager of guides. onCreate inflates the layout and calls initViews, which records
 * this activity in the shared Classes.appContext, finds the pager, fills the static guides list
 * and attaches a GuidePagerAdapter. onResume records the context again each time the activity
 * comes back.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.garvodex.base.model.Guide;
import com.garvodex.base.utils.FileLogger;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;

import adapter.GuidePagerAdapter;
import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IntroActivity extends BaseActivity  {

    public  static ViewPager viewPager;
    /**
     * Raw list that loadGuides replaces on every call. If parsing throws, the exception is only
     * logged, so the list stays empty.
     */
    public static List guides;

    private void loadGuides(){
        try{
            guides = new ArrayList();
            guides.addAll(AppUtils.parseRawGuidesC());

            if(!guides.isEmpty()) {
                // Sorts by ascending sequence id, so ids 3, 1, 2 end up ordered 1, 2, 3. Boxing to
                // Integer compares the values directly, so large ids cannot overflow the way a
                // subtraction could.
                Collections.sort(guides, new Comparator<Guide>() {
                    @Override
                    public int compare(Guide o1, Guide o2) {
                        return Integer.valueOf(o1.getSequenceId()).compareTo(Integer.valueOf(o2.getSequenceId()));
                    }

                });
            }
        }catch (Exception ex){
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(ex.getMessage(),"IntroActivity", ex);
        }
    }

    private void initViews(){
        Classes.appContext = this;
        viewPager = findViewById(ResourceIds.introPager);
        // Runs before the adapter is attached, so the static list is already filled when the pager
        // receives its adapter.
        loadGuides();
        viewPager.setVisibility(View.VISIBLE);
        GuidePagerAdapter guidePagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(guidePagerAdapter);
        // Opens on the fourth page (index 3) rather than the first.
        viewPager.setCurrentItem(3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.intro);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
    }

}
