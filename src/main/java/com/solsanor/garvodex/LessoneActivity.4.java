package com.solsanor.garvodex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.home.BaseActivity;
import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.GarvoDexTranslateData;
import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.ChunkColor;
import com.garvodex.base.model.ChunkFav;
import com.garvodex.base.model.ChunkTranslate;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.Word;
import com.garvodex.base.model.WordTranslate;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UserManager;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.NetworkChecker;
import compat.ContextColors;
import app.database.DatabaseChunksHelper;
import display.CustomTypefaceSpan;
import display.DimensionHelper;
import java.util.List;
import java.util.concurrent.ExecutorService;
import listeners.ActionListener;
import app.resources.DrawableIds;
import app.resources.MenuIds;
import app.resources2.ResourceIds;
import app.resources.ColorIds;
import app.resources.FontIds;

/**
 * Lesson screen. It builds each transcript chunk twice, in two lists, and builds the translations
 * in a bottom bar. A tap seeks the audio to the chunk's start time; selecting text offers copy,
 * favourite and highlight.
 */
public class LessoneActivity extends BaseActivity implements ActionListener {
    public static boolean autoScrollEnabled;
    /**
     * These fields are static, so they outlive any single instance and are shared by all of them.
     */
    private static PlaybackMonitor downloadRunnable;
    private static Thread playbackThread;
    public static ImageView bigPlayIcon;
    ImageView mainPlayIcon;
    LinearLayout chunkContainer;
    RecyclerView chunkList;
    LinearLayout actionLayout;
    LinearLayout bottomChunkLayout;
    Chunk currentChunk;
    TextView openChapters;
    ChunkTranslate currentChunkTranslate;
    GarvoDexData garvoDexData;
    GarvoDexTranslateData translateData;
    ImageButton backButton;
    List<ChunkFav> chunkItems;
    List<ChunkColor> chunkColors;
    Button actionButton2;
    LinearLayout bottomBar;
    TextView currentTimeText;
    ImageButton favButton;
    TextView authorNameText;
    LinearLayout controlsLayout;
    public Lesson lesson;
    /**
     * currentIndex starts at 0; currentChunk and currentChunkTranslate stay null until a chunk is
     * tapped.
     */
    int currentIndex = 0;
    boolean isBusy;
    ExecutorService executor;

    /**
     * The monitor and thread are static and shared by every instance of this screen. The monitor
     * is told to stop first, then the thread is interrupted. Any exception is logged and not
     * rethrown.
     */
    private void stopPlayback() {
        try {
            if (downloadRunnable != null) {
                downloadRunnable.stop2();
            }
            if (playbackThread != null) {
                playbackThread.interrupt();
            }
        } catch (Exception ex) {
            // Each catch site passes its own distinct tag string, which tells apart which block
            // failed.
            new FileLogger().logError(ex.getMessage(), "LessoneActivity96", ex);
        }
    }

    /**
     * This is a static entry point that reaches the private openFavoriteChunks through a given
     * instance.
     */
    static void callOpenFavoriteChunks(LessoneActivity activity) {
        activity.openFavoriteChunks();
    }

    private void buildChunkViews() {

        //region build chunks

        try {
            // Both transcript containers are cleared first, so calling this again rebuilds them
            // instead of appending duplicates.
            chunkContainer.removeAllViews();
            bottomChunkLayout.removeAllViews();

            // First pass: selectable transcript views with the custom selection menu and
            // tap-to-seek, placed in chunkContainer.
            for (Chunk chunk : garvoDexData.getGarvoDexChunks()) {
                TextView chunkView = new TextView(LessoneActivity.this);
                chunkView.setTypeface(ContextColors.getTypeface(this, FontIds.chunkFont));
                chunkView.setTextIsSelectable(true);
                chunkView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Any playing audio is stopped as soon as a selection menu opens on a
                        // transcript chunk.
                        if(new MediaPlaybackHelper().isPlaying())
                        {
                            new MediaPlaybackHelper().stopPlayback(LessoneActivity.this);
                        }
                        menu.clear();
                        Typeface iconFont = ContextColors.getTypeface(LessoneActivity.this, FontIds.menuFont);
                        UserManager userManager = new UserManager();
                        // Logged-out users get a menu that is inflated separately and restyled
                        // with only the copy icon. The favourite and highlight items exist only in
                        // the logged-in menu.
                        if (userManager.isLoggedOut(AppUtils.getContext())) {
                            mode.getMenuInflater().inflate(MenuIds.loggedOutMenu, menu);
                            // Icon titles are restyled only above API 25 (N_MR1). On older
                            // versions the items keep the titles from the inflated menu resource.
                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
                                MenuItem copy = menu.findItem(ResourceIds.copyItem);
                                SpannableString s = new SpannableString("\uf24d");
                                s.setSpan(new CustomTypefaceSpan("", iconFont), 0, s.length(), 0);
                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                copy.setTitle(s);
                            }
                        } else {
                            mode.getMenuInflater().inflate(MenuIds.loggedInMenu, menu);

                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {

                                MenuItem menuOrange = menu.findItem(ResourceIds.highlightItem);
                                SpannableString s = new SpannableString("\uf111");
                                s.setSpan(new CustomTypefaceSpan("", iconFont), 0, s.length(), 0);
                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9c00")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                menuOrange.setTitle(s);

                                MenuItem copy = menu.findItem(ResourceIds.copyItem);
                                s = new SpannableString("\uf24d");
                                s.setSpan(new CustomTypefaceSpan("", iconFont), 0, s.length(), 0);
                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                copy.setTitle(s);

                                MenuItem addTOFave = menu.findItem(ResourceIds.addToFavItem);
                                s = new SpannableString("\uf055");
                                s.setSpan(new CustomTypefaceSpan("", iconFont), 0, s.length(), 0);
                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                addTOFave.setTitle(s);

                                MenuItem removeFromFave = menu.findItem(ResourceIds.removeFromFavItem);
                                s = new SpannableString("\uf2ed");
                                s.setSpan(new CustomTypefaceSpan("", iconFont), 0, s.length(), 0);
                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#818181")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                removeFromFave.setTitle(s);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // The platform's own selection actions are removed, leaving only the
                        // inflated items.
                        menu.removeItem(android.R.id.selectAll);
                        menu.removeItem(android.R.id.cut);
                        menu.removeItem(android.R.id.copy);
                        // These two removals are wrapped so that a failure is logged and the
                        // favourite handling below still runs.
                        try {
                            menu.removeItem(16908385);
                            menu.removeItem(android.R.id.addToDictionary);
                        } catch (Exception ex) {
                            new FileLogger().logError(ex.getMessage(), "LessoneActivity56", ex);
                        }

                        // shareText exists only from API 23 (M).
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            menu.removeItem(android.R.id.shareText);
                        }
                        //favs
                        boolean exist = false;
                        for (ChunkFav item : chunkItems) {
                            if (item.getIdChunk().contentEquals(chunkView.getTag().toString())) {
                                menu.removeItem(ResourceIds.addToFavItem);
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            menu.removeItem(ResourceIds.removeFromFavItem);
                        }
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        int start = chunkView.getSelectionStart();
                        int end = chunkView.getSelectionEnd();
                        // Only copy uses the selected substring. Favourite and highlight act on
                        // the whole chunk.
                        String selectedText = chunkView.getText().toString().substring(start, end);
                        if (item.getItemId() == ResourceIds.copyItem) {
                            ClipboardManager clipboard = (ClipboardManager) LessoneActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", selectedText);

                            clipboard.setPrimaryClip(clip);
                            AppUtils.showToast(LessoneActivity.this, "Selected text copid to clipboard");
                        } else if (item.getItemId() == ResourceIds.addToFavItem) {
                            // Both add and remove call the same toggle. Which direction it goes
                            // depends on the menu item that onPrepareActionMode left visible.
                            DatabaseChunksHelper db = new DatabaseChunksHelper();
                            db.toggleChunkFav(LessoneActivity.this, lesson.getNumber(),
                                    chunk.getNumber(),
                                    chunkView.getText().toString(),
                                    lesson);
                            AppUtils.showToast(LessoneActivity.this, "Selected chunk add to faved chunks");
                            // The list is reloaded so the next selection menu shows the new
                            // favourite state.
                            chunkItems = new DatabaseChunksHelper().findChunkFavs(LessoneActivity.this, lesson.getNumber());
                            if (getAudioPlayer(LessoneActivity.this) != null) {
                                getAudioPlayer(LessoneActivity.this).refreshItems();
                                getAudioPlayer(LessoneActivity.this).notifyDataSetChanged();
                            }
                        } else if (item.getItemId() == ResourceIds.removeFromFavItem) {
                            DatabaseChunksHelper db = new DatabaseChunksHelper();
                            db.toggleChunkFav(LessoneActivity.this, lesson.getNumber(),
                                    chunk.getNumber(),
                                    chunkView.getText().toString(),
                                    lesson);
                            AppUtils.showToast(LessoneActivity.this, "Selected chunk deleted from faved chunks");
                            chunkItems = new DatabaseChunksHelper().findChunkFavs(LessoneActivity.this, lesson.getNumber());
                            if (getAudioPlayer(LessoneActivity.this) != null) {
                                getAudioPlayer(LessoneActivity.this).refreshItems();
                                getAudioPlayer(LessoneActivity.this).notifyDataSetChanged();
                            }
                        } else if (item.getItemId() == ResourceIds.highlightItem) {
                            DatabaseChunksHelper db = new DatabaseChunksHelper();
                            db.setChunkColor(LessoneActivity.this, lesson.getNumber(),
                                    chunk.getNumber(),
                                    "#ff9c00");
                            // The reloaded list is what the background-colour loops read the next
                            // time the views are built.
                            chunkColors = new DatabaseChunksHelper()
                                    .getChunkColors(LessoneActivity.this, lesson.getNumber());
                           refreshDialogState(LessoneActivity.this);
                        }
                        // The mode is finished for every item, including ones not handled above,
                        // and false is returned afterwards.
                        mode.finish();
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {

                    }
                });
                chunkView.setTextColor(ContextColors.getColor(getResources(), ColorIds.textColor, getTheme()));
                String chunkText = new TextHelper().stripHtml(chunk.getTranscript());
                SpannableString spannableChunkText = new SpannableString(chunkText);

                for (Word word : garvoDexData.getWordlist()) {
                    List<Integer> indices = AppUtils.findAllIndices(chunkText, word.getW());
                    for (Integer index : indices) {
                        // Every occurrence of every word-list entry gets its own span, so entries
                        // that overlap each add a colour span.
                        spannableChunkText.setSpan(new ForegroundColorSpan(Color.parseColor("#42b9ea")),
                                index, index + word.getW().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT

                );
                // Margins are 5dp left and right and 10dp at the bottom, converted to pixels.
                textLayoutParams.setMargins(DimensionHelper.toPx(5, LessoneActivity.this), 0, DimensionHelper.toPx(5, LessoneActivity.this), DimensionHelper.toPx(10, LessoneActivity.this));
                chunkView.setText(spannableChunkText);
                chunkView.setLayoutParams(textLayoutParams);
                // The tag holds the chunk number. Favourites and colours are found by comparing it
                // with their getIdChunk() as text.
                chunkView.setTag(chunk.getNumber());
                // Text size comes from AppUtils.getSavedStep(), which is applied the same way to
                // all three lists.
                chunkView.setTextSize(AppUtils.getSavedStep());

                final GestureDetector gestureDetector = new GestureDetector(LessoneActivity.this, new GestureDetector.OnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent motionEvent) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent motionEvent) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent motionEvent) {
                        if (AppConfig.accessor.getMediaPlayer() != null) {
                            currentChunk = chunk;
                            String timeStr = currentChunk.getStartTime();
                            // Start times use the form "HH:MM:SS,mmm". A value with no comma, or
                            // with fewer than three colon fields, throws here. This runs inside
                            // the tap callback after buildChunkViews has returned, so the try
                            // around the build does not catch it.
                            String[] parts = timeStr.split(",");

                            String timePart = parts[0]; // "01:45:09"
                            String msPart = parts[1];    //"608";

                            String[] timeComponents = timePart.split(":");

                            int hours = Integer.valueOf(timeComponents[0]);
                            int minutes = Integer.valueOf(timeComponents[1]);
                            int seconds = Integer.valueOf(timeComponents[2]);
                            int milliseconds = Integer.parseInt(msPart);

                            // Worked example: "01:45:09,608" gives (1*3600 + 45*60 + 9) * 1000 +
                            // 608 = 6309 * 1000 + 608 = 6309608 ms.
                            int totalMilliseconds = (hours * 3600 + minutes * 60 + seconds) * 1000 + milliseconds;

                            //tell media player to go on that time
                            MediaPlaybackHelper mediaPlaybackHelper = new MediaPlaybackHelper();
                            // The seek happens before the play check. A stopped player is moved
                            // and then started from the new position; a playing one simply jumps.
                            mediaPlaybackHelper.seekTo(totalMilliseconds);
                            MediaPlaybackHelper mediaPlaybackHelper2 = new MediaPlaybackHelper();
                            if (!mediaPlaybackHelper2.isPlaying()) {
                                mainPlayIcon.setImageResource(DrawableIds.playIcon);
                                bigPlayIcon.setImageResource(DrawableIds.playIcon);
                                if (AppConfig.accessor.getLesson() != null) {
                                    new MediaPlaybackHelper().startPlayback(LessoneActivity.this,
                                            AppConfig.accessor.getLesson());
                                }

                                // The monitor is started only when playback was started here.
                                LessoneActivity.startPlaybackMonitor(LessoneActivity.this);

                            }
                            // Only the selectable transcript views and the translation views call
                            // this. The bottom-list click handler does not.
                            setScrollVisible(LessoneActivity.this, true);
                        } else {
                            NetworkChecker networkChecker = new NetworkChecker(LessoneActivity.this);
                            if (networkChecker.isConnected()) {
                                updatePlayerUi(LessoneActivity.this);
                            } else {
                                new DialogHelper().showSubscriptionPrompt(LessoneActivity.this, false);
                            }
                        }
                        return false;
                    }


                    @Override
                    public void onLongPress(MotionEvent motionEvent) {

                    }

                    @Override
                    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                        return false;
                    }
                });

                gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent motionEvent) {
                        return true;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                        return true;
                    }
                });
                chunkView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Whenever the detector returns false, the event falls through to the
                        // TextView's own touch handling. This is what lets long-press selection
                        // and tap-to-seek share one view.
                        return gestureDetector.onTouchEvent(motionEvent);
                    }
                });
                // The first matching colour entry wins. Chunks without an entry keep the default
                // background.
                for (ChunkColor color : chunkColors) {
                    if (color.getIdChunk().contentEquals(chunkView.getTag().toString())) {
                        chunkView.setBackgroundColor(Color.parseColor(color.getColor()));
                        break;
                    }
                }
                chunkContainer.addView(chunkView);

            }
            Typeface textFont = ContextColors.getTypeface(this, FontIds.chunkFont);
            // Second pass: the same transcript chunks, not selectable, with a plain click
            // listener, placed in bottomChunkLayout. Here the font is applied through a span
            // instead of setTypeface.
            for (Chunk chunk : garvoDexData.getGarvoDexChunks()) {
                TextView chunkView = new TextView(LessoneActivity.this);
                chunkView.setTextColor(ContextColors.getColor(getResources(), ColorIds.textColor, getTheme()));
                String chunkText = new TextHelper().stripHtml(chunk.getTranscript());
                SpannableString spannableChunkText = new SpannableString(chunkText);

                for (Word word : garvoDexData.getWordlist()) {
                    List<Integer> indices = AppUtils.findAllIndices(chunkText, word.getW());
                    for (Integer index : indices) {
                        spannableChunkText.setSpan(new ForegroundColorSpan(Color.parseColor("#42b9ea")),
                                index, index + word.getW().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT

                );
                textLayoutParams.setMargins(DimensionHelper.toPx(5, LessoneActivity.this), 0, DimensionHelper.toPx(5, LessoneActivity.this), DimensionHelper.toPx(10, LessoneActivity.this));
                spannableChunkText.setSpan(new CustomTypefaceSpan("", textFont), 0, spannableChunkText.length(), 0);
                chunkView.setText(spannableChunkText);
                chunkView.setLayoutParams(textLayoutParams);
                chunkView.setTag(chunk.getNumber());
                chunkView.setTextSize(AppUtils.getSavedStep());
                chunkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppConfig.accessor.getMediaPlayer() != null) {
                            currentChunk = chunk;
                            String timeStr = currentChunk.getStartTime();
                            String[] parts = timeStr.split(",");

                            String timePart = parts[0]; // "01:45:09"
                            String msPart = parts[1];    //"608";

                            String[] timeComponents = timePart.split(":");

                            int hours = Integer.valueOf(timeComponents[0]);
                            int minutes = Integer.valueOf(timeComponents[1]);
                            int seconds = Integer.valueOf(timeComponents[2]);
                            int milliseconds = Integer.parseInt(msPart);

                            int totalMilliseconds = (hours * 3600 + minutes * 60 + seconds) * 1000 + milliseconds;

                            //tell media player to go on that time
                            MediaPlaybackHelper mediaPlaybackHelper = new MediaPlaybackHelper();
                            mediaPlaybackHelper.seekTo(totalMilliseconds);
                            MediaPlaybackHelper mediaPlaybackHelper2 = new MediaPlaybackHelper();
                            if (!mediaPlaybackHelper2.isPlaying()) {
                                mainPlayIcon.setImageResource(DrawableIds.playIcon);
                                bigPlayIcon.setImageResource(DrawableIds.playIcon);
                                if (AppConfig.accessor.getLesson() != null) {
                                    new MediaPlaybackHelper().startPlayback(LessoneActivity.this,
                                            AppConfig.accessor.getLesson());
                                }
                                LessoneActivity.startPlaybackMonitor(LessoneActivity.this);
                            }

                        } else {
                            NetworkChecker networkChecker = new NetworkChecker(LessoneActivity.this);
                            if (networkChecker.isConnected()) {
                                updatePlayerUi(LessoneActivity.this);
                            } else {
                                new DialogHelper().showSubscriptionPrompt(LessoneActivity.this, false);
                            }
                        }
                    }
                });
                bottomChunkLayout.addView(chunkView);
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity57", ex);
        }

        //endregion


        //region bottom bar

        try {
            bottomBar.removeAllViews();
            Typeface textFont = ContextColors.getTypeface(this, FontIds.translationFont);

            // The whole translation bar is left empty when there is no translation data or it has
            // no chunk list.
            if (translateData != null && translateData.getGarvoDexChunks() != null) {
                for (ChunkTranslate chunk : translateData.getGarvoDexChunks()) {
                    TextView chunkView = new TextView(LessoneActivity.this);
                    // The view is selectable but has no custom callback, so it shows the
                    // platform's default selection menu.
                    chunkView.setTextIsSelectable(true);
                    chunkView.setTextColor(ContextColors.getColor(getResources(), ColorIds.textColor, getTheme()));
                    String chunkText = new TextHelper().stripHtml(chunk.getTranslation());
                    SpannableString spannableChunkText = new SpannableString(chunkText);
                    // A null word list only skips colouring; the translation text is still shown.
                    if (translateData.getWordlist() != null) {
                        for (WordTranslate word : translateData.getWordlist()) {

                            // Null or empty translated words are skipped before any search in the
                            // text.
                            if(word.getWord_translate()!=null && word.getWord_translate().length()>0) {

                                List<Integer> indices = AppUtils.findAllIndices(chunkText, word.getWord_translate());
                                for (Integer index : indices) {
                                    spannableChunkText.setSpan(new ForegroundColorSpan(Color.parseColor("#42b9ea")),
                                            index, index + word.getWord_translate().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT

                    );
                    textLayoutParams.setMargins(DimensionHelper.toPx(5, LessoneActivity.this), 0, DimensionHelper.toPx(5, LessoneActivity.this), DimensionHelper.toPx(10, LessoneActivity.this));
                    spannableChunkText.setSpan(new CustomTypefaceSpan("", textFont), 0, spannableChunkText.length(), 0);
                    chunkView.setText(spannableChunkText);
                    chunkView.setLayoutParams(textLayoutParams);
                    chunkView.setTag(chunk.getNumber());
                    chunkView.setTextSize(AppUtils.getSavedStep());

                    final GestureDetector gestureDetector = new GestureDetector(LessoneActivity.this, new GestureDetector.OnGestureListener() {

                        @Override
                        public boolean onDown(MotionEvent motionEvent) {
                            return false;
                        }

                        @Override
                        public void onShowPress(MotionEvent motionEvent) {

                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent motionEvent) {
                            if (AppConfig.accessor.getMediaPlayer() != null) {
                                currentChunkTranslate = chunk;
                                // find the transcript chunk matching this translation
                                for (Chunk chunkItem : garvoDexData.getGarvoDexChunks()) {
                                    if (chunkItem.getNumber().contentEquals(chunk.getNumber())) {
                                        currentChunk = chunkItem;
                                    }
                                }
                                String timeStr = currentChunk.getStartTime();
                                String[] parts = timeStr.split(",");

                                String timePart = parts[0]; // "01:45:09"
                                String msPart = parts[1];    //"608";

                                String[] timeComponents = timePart.split(":");

                                int hours = Integer.valueOf(timeComponents[0]);
                                int minutes = Integer.valueOf(timeComponents[1]);
                                int seconds = Integer.valueOf(timeComponents[2]);
                                int milliseconds = Integer.parseInt(msPart);

                                // Same "HH:MM:SS,mmm" arithmetic as the transcript tap handler. It
                                // uses the matched transcript chunk's start time, because
                                // translation chunks are not read for timing.
                                int totalMilliseconds = (hours * 3600 + minutes * 60 + seconds) * 1000 + milliseconds;

                                //tell media player to go on that time
                                MediaPlaybackHelper mediaPlaybackHelper = new MediaPlaybackHelper();
                                mediaPlaybackHelper.seekTo(totalMilliseconds);
                                MediaPlaybackHelper mediaPlaybackHelper2 = new MediaPlaybackHelper();
                                if (!mediaPlaybackHelper2.isPlaying()) {
                                    mainPlayIcon.setImageResource(DrawableIds.playIcon);
                                    bigPlayIcon.setImageResource(DrawableIds.playIcon);
                                    if (AppConfig.accessor.getLesson() != null) {
                                        new MediaPlaybackHelper().startPlayback(LessoneActivity.this,
                                                AppConfig.accessor.getLesson());
                                    }
                                    LessoneActivity.startPlaybackMonitor(LessoneActivity.this);
                                }
                                setScrollVisible(LessoneActivity.this, true);
                            } else {
                                NetworkChecker networkChecker = new NetworkChecker(LessoneActivity.this);
                                if (networkChecker.isConnected()) {
                                    updatePlayerUi(LessoneActivity.this);
                                } else {
                                    new DialogHelper().showSubscriptionPrompt(LessoneActivity.this, false);
                                }
                            }
                            return false;
                        }


                        @Override
                        public void onLongPress(MotionEvent motionEvent) {

                        }

                        @Override
                        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                            return false;
                        }

                        @Override
                        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                            return false;
                        }
                    });

                    gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                            return true;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent motionEvent) {
                            return true;
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    chunkView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return gestureDetector.onTouchEvent(motionEvent);
                        }
                    });
                    // Colours are matched by the translation chunk's number, so a translation
                    // shares the highlight of the transcript chunk with the same number.
                    for (ChunkColor color : chunkColors) {
                        if (color.getIdChunk().contentEquals(chunkView.getTag().toString())) {
                            chunkView.setBackgroundColor(Color.parseColor(color.getColor()));
                            break;
                        }
                    }
                    bottomBar.addView(chunkView);

                }
            }
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "LessoneActivity58", ex);
        }
        //endregion
    }


}
