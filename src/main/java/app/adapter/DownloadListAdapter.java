/*
 * Feeds an expandable list of downloads, where each group is a key from the groups list and its
 * children are the List stored under that key in childrenByGroup. getChildrenCount and getChild
 * both look up the group key first and then index into that child list, so every group key needs a
 * List entry in the map or those calls fail. getChildView fills a row from a DownloadItem and its
 * Lesson: it picks a state icon, shows progress unless the percent text is "0", and loads the
 * lesson image. getGroupView shows the key as the title and turns the indicator to match
 * expansion. The two setters only swap references.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.garvodex.base.model.DownloadItem;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.LessonDownloadHelper;
import com.garvodex.base.utils.TextHelper;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;

import java.util.HashMap;
import java.util.List;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

public class DownloadListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * Group keys in display order; getGroupView casts each one to String, and each is also the key
     * into childrenByGroup.
     */
    private List groups;
    /**
     * Maps each group key to a List whose elements getChildView casts to DownloadItem.
     */
    private HashMap childrenByGroup;

    public DownloadListAdapter(Context c , List g, HashMap  h){
        this.context = c;
        this.groups = g;
        this.childrenByGroup = h;
    }

    /**
     * Swaps the map reference only; nothing here asks the list to redraw.
     */
    public void setChildMap(HashMap h){
        this.childrenByGroup = h;
    }

    public void setGroupList(List l){
        this.groups = l;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((List) childrenByGroup.get(groups.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DownloadItem item =  (DownloadItem)getChild(groupPosition,childPosition);
        Lesson l = item.getLesson();
        final View v;
        // A new row is inflated only when the list has none to recycle; a recycled row keeps its
        // old contents until the setters below overwrite them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(LayoutIds.downloadChildLayout, null);
        } else {
            v = convertView;
        }

        TextView title = (TextView)v.findViewById(ResourceIds.lessonTitle);
        TextView desc = (TextView)v.findViewById(ResourceIds.descriptionText);
        RoundCornerProgressBar progress = (RoundCornerProgressBar)v.findViewById(ResourceIds.downloadProgress);
        ImageView image = (ImageView)v.findViewById(ResourceIds.lessonImage);
        TextView percent = (TextView)v.findViewById(ResourceIds.percentText);
        RelativeLayout overlay = (RelativeLayout)v.findViewById(ResourceIds.lockLayout);
        ImageView state = (ImageView)v.findViewById(ResourceIds.stateImage);

        title.setText(new TextHelper().stripHtml(l.getTitle()));
        desc.setText(l.getDescription());
        // The state string picks the icon, and DOWNLOADING is split further: only the row whose
        // lesson number matches LessonDownloadHelper's current download gets the active icon, and
        // other DOWNLOADING rows get the idle one.
        if(item.getState().contentEquals("DONE")){
            state.setImageResource(DrawableIds.doneIcon);

        }else if(item.getState().contentEquals("QUEUE")){
            state.setImageResource(DrawableIds.queueIcon);
        }else if(item.getState().contentEquals("DOWNLOADING")){
            if(LessonDownloadHelper.Companion.getCurrentDownload() != null && LessonDownloadHelper.Companion.getCurrentDownload().getLesson().getNumber().contentEquals(l.getNumber())){
                state.setImageResource(DrawableIds.activeIcon);
            }else{
                state.setImageResource(DrawableIds.idleIcon);
            }
        }else if(item.getState().contentEquals("PAUSE")){
            state.setImageResource(DrawableIds.pauseIcon);
        }
        // Percent arrives as text: exactly "0" hides both bar and label, while for example "42.5"
        // parses to 42.5 for the bar and is shown as "42.5 %".
        if(item.getPercent().contentEquals("0")){
           progress.setVisibility(View.GONE);
           percent.setVisibility(View.GONE);
        }else{
            // Text that does not parse as a float is logged, then shown as "0 %" with an empty bar
            // so the row still renders.
            try {
                percent.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                float percentVal = Float.parseFloat(item.getPercent());
                progress.setProgress(percentVal);
                percent.setText(item.getPercent() + " %");
            }catch (Exception e){
                new FileLogger().logError(e.getMessage(),"DownloadListAdapter",e);
                progress.setProgress(0);
                percent.setText("0 %");
            }
        }
        // Image load errors are only logged, so the row view is still returned.
        try {
            AppUtils.loadCachedJpg(image, Classes.getImageUrl(l.getNumber()), l.getNumber());
        }catch (Exception e){
            new FileLogger().logError(e.getMessage(),"DownloadListAdapter",e);
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((List) childrenByGroup.get(groups.get(groupPosition))).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupTitle = (String)getGroup(groupPosition);
        final View v;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(LayoutIds.downloadGroupLayout, null);
        } else {
            v = convertView;
        }

        TextView title = (TextView)v.findViewById(ResourceIds.groupTitle);
        ImageView indicator = (ImageView) v.findViewById(ResourceIds.expandIndicator);
        // Rotation is set in both cases, 180 when open and 0 when closed, so a recycled group view
        // never keeps the other direction.
        if(isExpanded){
            indicator.setRotation(180);
        }else{
            indicator.setRotation(0);
        }
        title.setText(groupTitle);
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
