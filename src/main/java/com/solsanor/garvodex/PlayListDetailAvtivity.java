/*
 * Shows the lessons of one playlist, stored under the id from getEmptyString, and lets the user
 * reorder and remove them, add lessons by category, play them and set weekly reminders. onCreate
 * inflates the layout and calls initViews, which loads the lessons, draws the stored schedule and
 * starts LoadCategoriesTask. That task builds the category tiles off the main thread and attaches
 * them in onPostExecute. onResume reloads the lessons and calls setupLessonList to rebuild the
 * adapter and drag helper, so it relies on initViews having already found the views. Reminder days
 * are held in selectedDays as the strings "0" to "6". day() edits that list, the save button
 * stores it and queues one weekly WorkManager job per day, and the delete button clears both.
 */
package com.solsanor.garvodex;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.adapters.PlayListDetailAdapter;
import app.database.DatabaseHelper;
import app.home.BaseActivity;
import app.playlists.DragSwipeCallback;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.garvodex.base.model.Category;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.PlayList;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.NotifyWork;
import com.makeramen.roundedimageview.RoundedImageView;

import app.resources.ColorIds;
import app.resources.FontIds;

import compat.ContextColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import listeners.OnStartDragListener;

public class PlayListDetailAvtivity extends BaseActivity {
    /**
     * Shown together with remindLayout only while at least one reminder day is stored;
     * updateScheduleUi switches both.
     */
    RelativeLayout scheduleContainer;
    /**
     * Day toggles inside the reminder dialog. Each one's tag is its day code, which the dialog
     * opener and day(View) compare with selectedDays.
     */
    TextView saturdayRemindView;
    TextView fridayRemindView;
    TextView thursdayRemindView;
    TextView wednesdayRemindView;
    TextView tuesdayRemindView;

    TextView mondayRemindView;
    TextView sundayRemindView;
    /**
     * Tapping this row reloads the stored days and time into the dialog, then shows remindDialog.
     */
    LinearLayout remindDaysRow;

    /**
     * Receives the tiles built by LoadCategoriesTask, and its old children are removed first.
     */
    LinearLayout categoryContainer;
    /**
     * Static and replaced on every loadCategoryViews call. A task captures the list that exists
     * when it is constructed, so a later reset does not change that task's output.
     */
    public static List<View> loadedCategoryViews = new ArrayList<>();


    /**
     * Day markers in the schedule summary. updateScheduleUi recolours them; they have no handlers
     * here.
     */
    TextView saturdayDayView;
    TextView fridayDayView;
    TextView thursdayDayView;
    TextView wednesdayDayView;
    TextView tuesdayDayView;
    TextView mondayDayView;
    TextView sundayDayView;



    /**
     * Reminder editor. The remindDaysRow handler shows it; save, delete and cancel hide it.
     */
    RelativeLayout remindDialog;
    Button saveButton;
    Button deleteButton;
    TextView repeatDaysText;
    /**
     * Confirms the time picker by copying its hour and minute into selectedHour and
     * selectedMinute.
     */
    TextView timeTrigger;

    Button closeTimeButton;
    /**
     * The dialog's time display. hourLabel and minuteLabel show the stored time in the summary
     * instead.
     */
    TextView hourText;
    TextView hourLabel;
    TextView minuteText;
    TextView minuteLabel;

    /**
     * goTime shows this layout; timeTrigger and closeTimeButton hide it.
     */
    LinearLayout timePickerLayout;

    SingleDateAndTimePicker timePicker;
    /**
     * Static so the category tap handlers and the delete callback can update the count. It holds
     * the view of whichever instance last ran initViews.
     */
    public static TextView itemCountText;
    PlayListDetailAdapter lessonAdapter;
     /**
      * A raw list of Lesson objects. This class never edits it in place: it replaces the list
      * after each database change and hands the new one to the adapter.
      */
     List lessons=new ArrayList<>();

    RecyclerView lessonRecycler;

    RelativeLayout playButton;
    /**
     * The time chosen in the dialog, in 24-hour form (0-23 and 0-59). It comes from the stored
     * reminder or the current clock when the dialog opens, and from the picker on timeTrigger.
     */
    int selectedHour=0;
    int selectedMinute=0;
    /**
     * Day codes "0" (Saturday) to "6" (Friday) as strings. They are loaded from the database,
     * toggled by day() and written by the save handler.
     */
    private List selectedDays=new ArrayList<>();

    /**
     * Recreated on every setupLessonList. The adapter's drag listener calls startDrag on whichever
     * helper is current.
     */
    private androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper;

    ImageButton backButton;

    RelativeLayout remindLayout;


    /**
     * The shared list is reset before the task is built, so the new task collects into a fresh
     * list. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queuing behind
     * them on the serial executor.
     */
    private void loadCategoryViews() {
        loadedCategoryViews = new ArrayList<>();
        new LoadCategoriesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Builds a new adapter over lessons for this screen's playlist and attaches a new drag helper.
     * Because it is called from onResume, each return to the screen replaces both.
     */
    private void setupLessonList(){
        lessonRecycler.setHasFixedSize(true);
        lessonRecycler.setLayoutManager(new LinearLayoutManager(this));


        // This screen's playlist is the one under the empty id in the lesson store.
        PlayList playList=new PlayList();
        playList.setId(new DatabaseHelper().getEmptyString(this));
        // The drag listener passes a row to itemTouchHelper. That field is assigned further down
        // in this method, before any drag can start.
        lessonAdapter=new PlayListDetailAdapter(this,true,lessons,playList,new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        },new PlayListDetailAdapter.LessonActionListener() {
            @Override
            public void onLessonDeleted() {
                // post defers the reload until the current callback returns, so the adapter's data
                // is not swapped while it is still handling the delete.
                lessonRecycler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads from the database rather than the adapter's copy, then refreshes
                        // the count and redraws every row.
                        lessons=new DatabaseHelper().getPlaylistItems(PlayListDetailAvtivity.this,new DatabaseHelper().getEmptyString(PlayListDetailAvtivity.this));
                        itemCountText.setText(lessons.size()+" Items");
                        lessonAdapter.setLessons(lessons);
                        lessonAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onDragEnded() {
                // Same reload as after a delete, but the count is left alone because a drag only
                // changes the order.
                lessonRecycler.post(new Runnable() {
                    @Override
                    public void run() {
                        lessons=new DatabaseHelper().getPlaylistItems(PlayListDetailAvtivity.this,new DatabaseHelper().getEmptyString(PlayListDetailAvtivity.this));
                        lessonAdapter.setLessons(lessons);
                        lessonAdapter.notifyDataSetChanged();
                    }
                });

            }
        });
        lessonRecycler.setAdapter(lessonAdapter);


        // DragSwipeCallback wraps the adapter so drag and swipe gestures reach it. Attaching binds
        // those gestures to lessonRecycler.
        DragSwipeCallback callback = new DragSwipeCallback(lessonAdapter);
         itemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(lessonRecycler);

    }
    /**
     * Redraws the schedule summary from stored reminders. With no stored days, both schedule views
     * are hidden. Day views are reset to the unselected background, then stored days are marked.
     */
    private void updateScheduleUi(){

        // This also reassigns selectedDays, so any unsaved toggles from the dialog are dropped
        // whenever the summary is redrawn.
        selectedDays=new DatabaseHelper().getReminderDays(this,new DatabaseHelper().getEmptyString(this));
        if(selectedDays.size()>0){
            scheduleContainer.setVisibility(View.VISIBLE);
            remindLayout.setVisibility(View.VISIBLE);
            // Expected in the unpadded H:M form that the save handler writes from
            // selectedHour+":"+selectedMinute.
            String remindTime=new DatabaseHelper().getReminderTime(this,new DatabaseHelper().getEmptyString(this));

            // days are stored as "0" (Saturday) through "6" (Friday)
            for (TextView dayView : new TextView[]{saturdayDayView, sundayDayView, mondayDayView, tuesdayDayView, wednesdayDayView, thursdayDayView, fridayDayView}) {
                // Resetting all seven first clears the marks of days removed since the last draw.
                // Only the stored days are then marked again.
                dayView.setBackgroundResource(DrawableIds.unselectedBackground);
            }
            for (Object objectName : selectedDays) {
                String value=(String)objectName;
                if(value.contentEquals("0")){
                    saturdayDayView.setBackgroundResource(DrawableIds.selectedBackground);
                }else if(value.contentEquals("1")){
                    sundayDayView.setBackgroundResource(DrawableIds.selectedBackground);
                }else if(value.contentEquals("2")){
                    mondayDayView.setBackgroundResource(DrawableIds.selectedBackground);
                }else if(value.contentEquals("3")){
                    tuesdayDayView.setBackgroundResource(DrawableIds.selectedBackground);
                }else if(value.contentEquals("4")){
                    wednesdayDayView.setBackgroundResource(DrawableIds.selectedBackground);
                }else if(value.contentEquals("5")){
                    thursdayDayView.setBackgroundResource(DrawableIds.selectedBackground);
                }else if(value.contentEquals("6")){
                    fridayDayView.setBackgroundResource(DrawableIds.selectedBackground);
                }
            }
            // An empty stored time leaves both labels as they were.
            if(remindTime.length()>0){
                String[] times=remindTime.split(":");
                // Pads to two digits: a stored "7:5" shows as "07" and "05", while "12" stays as
                // is. The string needs a colon with a number on each side, or the split index or
                // Integer.valueOf throws.
                String hourString=Integer.valueOf(times[0])>9?String.valueOf(times[0]):"0"+times[0];
                String minuteString=Integer.valueOf(times[1])>9?String.valueOf(times[1]):"0"+times[1];
                hourLabel.setText(hourString);
                minuteLabel.setText(minuteString);
            }


        }else{
            scheduleContainer.setVisibility(View.GONE);
            remindLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Builds one tile per category in doInBackground and attaches them all to categoryContainer in
     * onPostExecute. The String result carries nothing.
     */
    private class LoadCategoriesTask extends AsyncTask<String, Void, String> {
        /**
         * Captured at construction, so this task's output stays in the list it started with.
         */
        private final List<View> views = loadedCategoryViews;

        @Override
        protected String doInBackground(String... strings) {
            // The tile image is 80dp square and the title strip below it adds 36%. At 3x density
            // cSize is 240px, titleHeight 86px and totalHeight 326px.
            int cSize= AppUtils.dpToPx(80,PlayListDetailAvtivity.this);
            int titleHeight=(int)(cSize*0.36);
            int totalHeight=cSize+titleHeight;
            // The remove(1) below needs at least two categories; with fewer it throws.
            List<Category> categories=Classes.getAllCategories();
            // drop the second category
            categories.remove(1);
            for (int i = 0; i < categories.size(); i++) {
                // base holds the tile row and, when count is positive, the count badge. Both are
                // RelativeLayout children, so the badge is drawn over the row.
                RelativeLayout base = new RelativeLayout(PlayListDetailAvtivity.this);

                ViewGroup.MarginLayoutParams baseLayoutParams=new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, totalHeight);
                baseLayoutParams.setMargins(AppUtils.dpToPx(10,PlayListDetailAvtivity.this),0,AppUtils.dpToPx(10,PlayListDetailAvtivity.this),0);
                base.setLayoutParams(baseLayoutParams);

                LinearLayout allItem = new LinearLayout(PlayListDetailAvtivity.this);
                allItem.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                allItem.setLayoutParams(itemParams);

                base.addView(allItem);

                // base is added to views before its children are complete. onPostExecute attaches
                // it only after the whole loop has finished.
                views.add(base);

                // iconContainer stacks innerLayout (image and title) under a transparent full-size
                // button that receives the taps.
                RelativeLayout iconContainer = new RelativeLayout(PlayListDetailAvtivity.this);
                iconContainer.setLayoutParams(new LinearLayout.LayoutParams(cSize, totalHeight));

                LinearLayout innerLayout = new LinearLayout(PlayListDetailAvtivity.this);
                innerLayout.setOrientation(LinearLayout.VERTICAL);
                innerLayout.setLayoutParams(new LinearLayout.LayoutParams(cSize, totalHeight));

                RelativeLayout imageContainer = new RelativeLayout(PlayListDetailAvtivity.this);
                imageContainer.setLayoutParams(new LinearLayout.LayoutParams(cSize, cSize));

                RoundedImageView imageView = new RoundedImageView(PlayListDetailAvtivity.this);
                imageView.setCornerRadius(AppUtils.dpToPx(20,PlayListDetailAvtivity.this));
                imageView.setImageResource(categories.get(i).getPic());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(cSize, cSize));

                imageContainer.addView(imageView);
                innerLayout.addView(imageContainer);
                // When logged out, tiles with index above 5 (the seventh onward, counted after the
                // removal) get the overlay drawable and a centred 30dp lock icon. Their tap
                // handler is still attached below.
                if(new UserManager().isLoggedOut(PlayListDetailAvtivity.this)){
                    if(i>5){
                        RelativeLayout lockLayout=new RelativeLayout(PlayListDetailAvtivity.this);
                        LinearLayout.LayoutParams lockLayoutParams=new LinearLayout.LayoutParams(cSize, cSize);
                        lockLayout.setLayoutParams(lockLayoutParams);
                        lockLayout.setBackgroundResource(DrawableIds.overlayBackground);

                        ImageView lockIcon=new ImageView(PlayListDetailAvtivity.this);
                        lockIcon.setImageResource(DrawableIds.lockIcon);
                        int lockSize=AppUtils.dpToPx(30,PlayListDetailAvtivity.this);
                        RelativeLayout.LayoutParams lockIconLayoutParams=new RelativeLayout.LayoutParams(lockSize,lockSize);
                        lockIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
                        lockIcon.setLayoutParams(lockIconLayoutParams);

                        lockLayout.addView(lockIcon);

                        imageContainer.addView(lockLayout);


                    }
                }

                // Counts lessons in the full lesson list whose category matches this name. The
                // badge is added only when the count is positive.
                int count=AppUtils.countLessonsInCategory(LessonManager.Companion.getLessons(),categories.get(i).getName());
                LinearLayout catTitleLayout = new LinearLayout(PlayListDetailAvtivity.this);
                catTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams catTitleLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                catTitleLayoutParams.setMargins(0, AppUtils.dpToPx(12,PlayListDetailAvtivity.this), 0, 0);
                catTitleLayout.setLayoutParams(catTitleLayoutParams);

                TextView categoryTitle = new TextView(PlayListDetailAvtivity.this);
                categoryTitle.setTextSize(13);
                categoryTitle.setTypeface(ContextColors.getFont(PlayListDetailAvtivity.this, FontIds.mainFont));
                categoryTitle.setGravity(Gravity.CENTER);
                categoryTitle.setTextColor(ContextColors.getColor(getResources(),ColorIds.textColor,getTheme()));
                categoryTitle.setText(categories.get(i).getName());
                categoryTitle.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                catTitleLayout.addView(categoryTitle);

                innerLayout.addView(catTitleLayout);

                if(count>0){

                    TextView countView=new TextView(PlayListDetailAvtivity.this);
                    countView.setTextSize((float)8);
                    countView.setTypeface(ContextColors.getFont(PlayListDetailAvtivity.this, FontIds.mainFont));
                    countView.setTextColor(Color.parseColor("#ffffff"));
                    countView.setText(count+"");
                    countView.setBackgroundResource(DrawableIds.numberDrawable);
                    countView.setGravity(Gravity.CENTER);
                    countView.setEllipsize(TextUtils.TruncateAt.END);
                    int countSize=AppUtils.dpToPx(24,PlayListDetailAvtivity.this);
                    ViewGroup.MarginLayoutParams countLayoutParams=new LinearLayout.LayoutParams(
                            countSize, countSize);
                   // A left margin of cSize minus 30dp puts the 24dp badge 6dp in from the image's
                   // right edge (50dp to 74dp of 80dp) and 10dp down from the top.
                   int viewMargin=cSize-AppUtils.dpToPx(30,PlayListDetailAvtivity.this);
                    countLayoutParams.setMargins(viewMargin,AppUtils.dpToPx(10,PlayListDetailAvtivity.this),0,0);
                    countView.setLayoutParams(countLayoutParams);
                    base.addView(countView);
                }

                Button gridButton = new Button(PlayListDetailAvtivity.this);
                gridButton.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                gridButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                iconContainer.addView(innerLayout);

                iconContainer.addView(gridButton);
                // Copied into an effectively final local so the click handler can use the loop
                // index.
                int index=i;
                gridButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the text before a "+" is used as the key, so "A + B" searches for
                        // "A". Matching is a case-insensitive substring test on each lesson's
                        // category, so one key can pick up lessons from several categories.
                        String category=categories.get(index).getName();
                        if(category.contains("+")){
                            category=category.split("\\+")[0].trim();
                        }
                        List<Lesson>cl= LessonManager.Companion.getLessons();
                        for (Lesson lesson:cl){
                            if(lesson.getCategory().toLowerCase().contains(category.toLowerCase())){
                                // Each match is passed to addPlaylistItem with its lesson number
                                // under this screen's playlist id.
                                new DatabaseHelper().addPlaylistItem(view.getContext(),lesson.getNumber(),new DatabaseHelper().getEmptyString(view.getContext()),lesson);
                            }
                        }
                        // Reloads from the database so the list and count show what was actually
                        // stored.
                        lessons=new DatabaseHelper().getPlaylistItems(view.getContext(),new DatabaseHelper().getEmptyString(view.getContext()));
                        itemCountText.setText(lessons.size()+" Items");
                        lessonAdapter.setLessons(lessons);
                        lessonAdapter.notifyDataSetChanged();
                    }
                });

                allItem.addView(iconContainer);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clears the old tiles first, so a later run replaces the tiles instead of appending
            // to them.
            categoryContainer.removeAllViews();
            for (View tabView : views) {
                categoryContainer.addView(tabView);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must follow setContentView, because every findViewById call needs the inflated
        // layout.
        setContentView(LayoutIds.playlistDetailLayout);
        this.initViews();
    }



    private void initViews(){
        // Set here and again in onResume, so it points at this activity while it is in front.
        Classes.appContext=this;
        remindLayout=findViewById(ResourceIds.remindLayout);
        timeTrigger=findViewById(ResourceIds.timeTrigger);
        closeTimeButton=findViewById(ResourceIds.closeTimeButton);
        timePickerLayout=findViewById(ResourceIds.timePickerLayout);
        remindDialog=findViewById(ResourceIds.remindDialog);
        saveButton=findViewById(ResourceIds.saveButton);
        deleteButton=findViewById(ResourceIds.deleteButton);
        scheduleContainer=findViewById(ResourceIds.scheduleContainer);
        saturdayRemindView=findViewById(ResourceIds.saturdayRemindView);
        fridayRemindView=findViewById(ResourceIds.fridayRemindView);
        thursdayRemindView=findViewById(ResourceIds.thursdayRemindView);
        wednesdayRemindView=findViewById(ResourceIds.wednesdayRemindView);
        tuesdayRemindView=findViewById(ResourceIds.tuesdayRemindView);
        mondayRemindView=findViewById(ResourceIds.mondayRemindView);
        sundayRemindView=findViewById(ResourceIds.sundayRemindView);
        repeatDaysText=findViewById(ResourceIds.repeatDaysText);
        hourText=findViewById(ResourceIds.hourText);
        minuteText=findViewById(ResourceIds.minuteText);
        categoryContainer=findViewById(ResourceIds.categoryContainer);
        saturdayDayView=findViewById(ResourceIds.saturdayDayView);
        fridayDayView=findViewById(ResourceIds.fridayDayView);
        thursdayDayView=findViewById(ResourceIds.thursdayDayView);
        wednesdayDayView=findViewById(ResourceIds.wednesdayDayView);
        tuesdayDayView=findViewById(ResourceIds.tuesdayDayView);
        mondayDayView=findViewById(ResourceIds.mondayDayView);
        sundayDayView=findViewById(ResourceIds.sundayDayView);
        hourLabel=findViewById(ResourceIds.hourLabel);
        minuteLabel=findViewById(ResourceIds.minuteLabel);
        playButton=findViewById(ResourceIds.playButton);
        itemCountText=findViewById(ResourceIds.itemCountText);
        remindDaysRow=findViewById(ResourceIds.remindDaysRow);
        lessonRecycler=findViewById(ResourceIds.lessonRecycler);
        backButton=findViewById(ResourceIds.backButton);

        timePicker=findViewById(ResourceIds.timePicker);
        // Configures the picker to show hours and minutes only, in one-minute steps.
        timePicker.setStepSizeMinutes(1);
        timePicker.setDisplayDays(false);
        timePicker.setDisplayDaysOfMonth(false);
        timePicker.setDisplayHours(true);
        timePicker.setDisplayMinutes(true);
        timePicker.setDisplayMonths(false);
        timePicker.setDisplayYears(false);
        timeTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Converts the picker's Date to 24-hour fields: 2:05 PM gives 14 and 5, shown as
                // "14" and "05".
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(timePicker.getDate());
                selectedHour=calendar.get(Calendar.HOUR_OF_DAY);
                selectedMinute=calendar.get(Calendar.MINUTE);

                hourText.setText(selectedHour>9?String.valueOf(selectedHour):"0"+selectedHour);
                minuteText.setText(selectedMinute>9?String.valueOf(selectedMinute):"0"+selectedMinute);
                timePickerLayout.setVisibility(View.GONE);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        closeTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePickerLayout.setVisibility(View.GONE);
            }
        });

        // First load. updateScheduleUi also fills selectedDays from storage, and onResume reloads
        // the lessons again before the list is built.
        lessons=new DatabaseHelper().getPlaylistItems(this,new DatabaseHelper().getEmptyString(this));
        updateScheduleUi();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty list a toast is shown and nothing is opened.
                if(lessons.size()>0){
                    Classes.preferences.setNextPlayMode("1");
                    // Starts from the first lesson unless a lesson matches the last history id.
                    // The loop keeps the last match, so with duplicate numbers the later lesson
                    // wins.
                    String historyId=new DatabaseHelper().getLastHistoryId(view.getContext(),new DatabaseHelper().getEmptyString(view.getContext()));
                    Lesson firstLesson=(Lesson)lessons.get(0);
                    for (Object object:lessons) {
                        Lesson item=(Lesson)object;
                        if(item.getNumber().contentEquals(historyId)){
                            firstLesson=item;
                        }
                    }
                    AppUtils.openLesson(view.getContext(),firstLesson);
                }else{
                    AppUtils.showToast(view.getContext(),"playlist is empty");
                }

            }
        });
        remindDaysRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the dialog reloads the days and time from storage, discarding unsaved
                // toggles from an earlier open.
                selectedDays=new DatabaseHelper().getReminderDays(view.getContext(),new DatabaseHelper().getEmptyString(view.getContext()));
                String remindTime=new DatabaseHelper().getReminderTime(view.getContext(),new DatabaseHelper().getEmptyString(view.getContext()));


                List<String> daysList=new ArrayList<>();
                // Each toggle's tag is its day code. This loop sets both background and text
                // colour for all seven, and the chain below builds the day names while setting the
                // selected backgrounds again.
                for (TextView remindView : new TextView[]{saturdayRemindView, sundayRemindView, mondayRemindView, tuesdayRemindView, wednesdayRemindView, thursdayRemindView, fridayRemindView}) {
                    boolean stored = selectedDays.contains(remindView.getTag().toString());
                    remindView.setBackgroundResource(stored ? DrawableIds.selectedBackground : DrawableIds.unselectedBackground);
                    remindView.setTextColor(Color.parseColor(stored ? "#3dc3eb" : "#b0b0b0"));
                }
                for (Object objectName : selectedDays) {
                    String value=(String)objectName;
                    if(value.contentEquals("0")){
                        daysList.add("Saturday");
                        saturdayRemindView.setBackgroundResource(DrawableIds.selectedBackground);
                    }else if(value.contentEquals("1")){
                        daysList.add("Sunday");
                        sundayRemindView.setBackgroundResource(DrawableIds.selectedBackground);
                    }else if(value.contentEquals("2")){
                        daysList.add("Monday");
                        mondayRemindView.setBackgroundResource(DrawableIds.selectedBackground);
                    }else if(value.contentEquals("3")){
                        daysList.add("Tuesday");
                        tuesdayRemindView.setBackgroundResource(DrawableIds.selectedBackground);
                    }else if(value.contentEquals("4")){
                        daysList.add("Wednesday");
                        wednesdayRemindView.setBackgroundResource(DrawableIds.selectedBackground);
                    }else if(value.contentEquals("5")){
                        daysList.add("Thursday");
                        thursdayRemindView.setBackgroundResource(DrawableIds.selectedBackground);
                    }else if(value.contentEquals("6")){
                        daysList.add("Friday");
                        fridayRemindView.setBackgroundResource(DrawableIds.selectedBackground);
                    }

                }
                // Seven names show "Everyday" and none shows blank. Otherwise joinNonBlank joins
                // the names with a comma in stored order.
                if(daysList.size()<7){
                    if(daysList.size()>0){
                        repeatDaysText.setText(AppUtils.joinNonBlank(",",daysList.toArray()));
                    }else{
                        repeatDaysText.setText("");
                    }
                }else{
                    repeatDaysText.setText("Everyday");
                }

                Calendar calendar=Calendar.getInstance();
                calendar.setTime(new Date());
                // A stored H:M seeds the dialog. With none, the current clock time is used, so
                // 9:03 shows as "09" and "03".
                if(remindTime.length()>0){
                    String[] times=remindTime.split(":");
                    selectedHour=Integer.valueOf(times[0]);
                    selectedMinute=Integer.valueOf(times[1]);
                }else{
                    selectedHour=calendar.get(Calendar.HOUR_OF_DAY);
                    selectedMinute=calendar.get(Calendar.MINUTE);
                }

                hourText.setText(selectedHour>9?String.valueOf(selectedHour):"0"+selectedHour);
                minuteText.setText(selectedMinute>9?String.valueOf(selectedMinute):"0"+selectedMinute);


                // The save and delete listeners are reassigned each time the dialog opens. Each
                // new one replaces the last, so only one of each is active.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes the stored reminders and cancels every job carrying the reminder
                        // tag. The redraw then reads the stored days again and hides the summary
                        // if none remain.
                        new DatabaseHelper().deleteReminders(view.getContext(),new DatabaseHelper().getEmptyString(view.getContext()));
                        WorkManager.getInstance(PlayListDetailAvtivity.this).cancelAllWorkByTag(Classes.reminderChannelId);

                        remindDialog.setVisibility(View.GONE);
                        updateScheduleUi();

                    }
                });
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At least one day is required. Otherwise a toast asks for days and
                        // nothing is stored or scheduled.
                        if(selectedDays.size()>0){
                            // The time is saved unpadded, so 7:05 is stored as "7:5" and
                            // updateScheduleUi pads it back for display.
                            new DatabaseHelper().saveReminder(view.getContext(),new DatabaseHelper().getEmptyString(view.getContext()),AppUtils.joinNonBlank(",",selectedDays.toArray()),selectedHour+":"+selectedMinute);
                            Calendar calendar = Calendar.getInstance();

// Create a List to store the days part as strings
                            List<String> daysPart = new ArrayList<>();

                            // Cancel all existing reminders
                            WorkManager.getInstance(PlayListDetailAvtivity.this).cancelAllWorkByTag(Classes.reminderChannelId);

                            // Each day code sets the weekday on the shared calendar; the hour,
                            // minute, seconds and milliseconds are set after the chain.
                            for (Object objectName : selectedDays) {
                                String value = (String) objectName;

                                if (value.contentEquals("0")) {
                                    daysPart.add("SA");
                                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                                } else if (value.contentEquals("1")) {
                                    daysPart.add("SU");
                                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                                } else if (value.contentEquals("2")) {
                                    daysPart.add("MO");
                                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                } else if (value.contentEquals("3")) {
                                    daysPart.add("TU");
                                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                                } else if (value.contentEquals("4")) {
                                    daysPart.add("WE");
                                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                                } else if (value.contentEquals("5")) {
                                    daysPart.add("TH");
                                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                                } else if (value.contentEquals("6")) {
                                    daysPart.add("FR");
                                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                                }
                                // Update the hour of day and minute based on the selected day

                                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                                calendar.set(Calendar.MINUTE, selectedMinute);

                                // Set seconds and milliseconds to zero
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);

                                // Calculate the desired time in milliseconds from epoch
                                long desiredTime = calendar.getTimeInMillis();
                                // If the computed moment is already past, for example earlier
                                // today, one week is added so the first run lands on the next
                                // occurrence.
                                long currentTime = Calendar.getInstance().getTimeInMillis();

                                // Adjust if the desired time is earlier than the current time
                                if (desiredTime < currentTime) {
                                    // 7*24*60*60*1000 is 604,800,000, which fits in an int before
                                    // it is added to the long.
                                    desiredTime += (7 * 24 * 60 * 60 * 1000); // Add one week
                                }

                                // Schedule the reminder if the desired time is in the future
                                if (desiredTime > currentTime) {
                                    // Calculate the initial delay
                                    long initialDelay = desiredTime - currentTime;

                                    // Queues one 7-day periodic job per selected day, first firing
                                    // after initialDelay, with notification_id 5 as input. The
                                    // reminder tag lets delete and the next save cancel all of
                                    // these jobs together.
                                    WorkRequest workRequest =
                                            new PeriodicWorkRequest.Builder(NotifyWork.class, 7, TimeUnit.DAYS)
                                                    .addTag("Notification")
                                                    .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS )
                                                    .addTag(Classes.reminderChannelId)
                                                    .setInputData(new Data.Builder().putInt("notification_id", 5).build())
                                                    .build();

                                    WorkManager.getInstance(PlayListDetailAvtivity.this).enqueue(workRequest);
                                }
                            }

                            // Closes the dialog and redraws the summary from the data just saved.
                            remindDialog.setVisibility(View.GONE);
                            updateScheduleUi();

                        }else{
                            AppUtils.showToast(view.getContext(),"Please select remind days");
                        }
                    }
                });

                remindDialog.setVisibility(View.VISIBLE);
            }
        });




        // Shows the count before the first onResume, which sets it again.
        itemCountText.setText(lessons.size()+" Items");
        loadCategoryViews();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume so it points at this activity again after another screen was in
        // front.
        Classes.appContext=this;
        ImageView serverIcon= findViewById(ResourceIds.serverIcon);
        this.setupServerStatusView(this,serverIcon);

        new UiUtils().applyBottomBarInsets(this,findViewById(ResourceIds.rootLayout),getLlContainer(),getBottomNavHolder());

        // Reloading here and rebuilding the adapter on each resume makes playlist changes made on
        // other screens appear.
        this.lessons=new DatabaseHelper().getPlaylistItems(this,new DatabaseHelper().getEmptyString(this));
        itemCountText.setText(lessons.size()+" Items");
        this.setupLessonList();
    }

    /**
     * Hides the dialog without saving. selectedDays keeps any toggles until the next load from
     * storage.
     */
    public void cancel(View view){
        remindDialog.setVisibility(View.GONE);
    }
    public void nothing(View view){}
    /**
     * Toggles the code in the view's tag within selectedDays, recolours the view, then rebuilds
     * repeatDaysText from the whole list. The view must be a TextView with a tag.
     */
    public void day(View view){

        int count=0;
        boolean isFound=false;
        // Finds the position of the first equal code. If the loop ends without a match, count
        // equals the list size and the add branch runs instead.
        for (Object objectName : selectedDays) {

            if(((String)objectName).contentEquals(view.getTag().toString())){
                isFound=true;
                break;
            }
            count++;
        }
        if(isFound){
            // count is an int, so this removes by index rather than by value.
            selectedDays.remove(count);
            view.setBackgroundResource(DrawableIds.unselectedBackground);
            ((TextView)view).setTextColor(Color.parseColor("#b0b0b0"));
        }else{
            selectedDays.add(view.getTag().toString());
            view.setBackgroundResource(DrawableIds.selectedBackground);
            ((TextView)view).setTextColor(Color.parseColor("#3dc3eb"));
        }

        List<String> daysList=new ArrayList<>();
        for (Object objectName : selectedDays) {
            String value=(String)objectName;
            if(value.contentEquals("0")){
                daysList.add("Saturday");
            }else if(value.contentEquals("1")){
                daysList.add("Sunday");
            }else if(value.contentEquals("2")){
                daysList.add("Monday");
            }else if(value.contentEquals("3")){
                daysList.add("Tuesday");
            }else if(value.contentEquals("4")){
                daysList.add("Wednesday");
            }else if(value.contentEquals("5")){
                daysList.add("Thursday");
            }else if(value.contentEquals("6")){
                daysList.add("Friday");
            }

        }
        // Same text rules as the dialog opener: all seven days give "Everyday", none gives blank,
        // and otherwise the names are comma-joined.
        if(daysList.size()<7){
            if(daysList.size()>0){
                repeatDaysText.setText(AppUtils.joinNonBlank(",",daysList.toArray()));
            }else{
                repeatDaysText.setText("");
            }
        }else{
            repeatDaysText.setText("Everyday");
        }

    }
    /**
     * Only shows the picker. The chosen time is applied when timeTrigger is tapped, and closing
     * the picker keeps the previous time.
     */
    public void goTime(View view){
        timePickerLayout.setVisibility(View.VISIBLE);

    }
}
