/*
 * Adds a lesson to one of the user's playlists from a lesson list, then refreshes that lesson's
 * row in the adapter. showAddToPlaylistDialog is the entry point. A logged-out user gets a prompt
 * instead. If the user has no playlists yet, it goes straight to creating a new one. Otherwise it
 * shows a picker whose "create new" action leads to the same creation path in addLessonToPlaylist.
 * The creation path checks the playlist quota, then asks for a name. On submit it creates the
 * playlist, saves the lesson into it, and queues a download when the lesson is not yet on the
 * device and the user may access it.
 */
package com.solsanor.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.LessonDownloadHelper;
import com.garvodex.base.utils.LibraryHandler;
import com.garvodex.base.utils.UserManager;

import app.home2.LessonAdapter;
import callbacks.CollectionCallback;
import callbacks.PlaylistCreateCallback;
import app.database.DatabaseDownloadHelper;
import app.database.PlaylistDatabase;
import app.playlists.PlaylistAddHelper;
import app.resources.StringIds;
import app.sheets.AddToCollectionDialog;
import app.sheets.PlaylistCreateSheet;

import java.util.List;

public class PlaylistAdder {
    /**
     * The context is later cast to AppCompatActivity to show the sheet, so it must be an activity
     * of that type; any other context throws ClassCastException.
     */
    private void addLessonToPlaylist(final Context context, Lesson lesson, LessonAdapter adapter, int position) {
        // With no quota left, only the limit dialog is shown and no sheet opens.
        if (new LibraryHandler().hasPlaylistQuota(context)) {
            PlaylistCreateSheet sheet = new PlaylistCreateSheet(new PlaylistCreateCallback() {
                @Override
                public void onCreate(String name) {
                    //track event
                    LinkOpener.openLink(context, "avc_podcastlist_add2playlist_submit", "");
                    long id = new PlaylistDatabase().addPlaylist(context, name);
                    // Only a positive row id counts as a created playlist. Zero or a negative id
                    // sends the entered name to showNamesDialog, and the lesson is not saved.
                    if (id > 0) {
                        //playlist create successfully, add lesson
                        new PlaylistDatabase().saveLesson(context, lesson.getNumber(), String.valueOf(id), lesson);
                        // Fills two placeholders: [x] becomes the lesson title and [y] the
                        // playlist name. For example, a format "[x] added to [y]" with title
                        // "Intro" and name "Morning" gives "Intro added to Morning".
                        final String text = context.getString(StringIds.playlistAddedFormat)
                                .replace("[x]", lesson.getTitle())
                                .replace("[y]", name);
                        AppUtils.showToast(AppUtils.getContext(), text);

                        // Two separate checks are made: the download database record first, then
                        // the lesson download helper as a fallback. A download is queued only when
                        // both report the lesson as not downloaded.
                        boolean hasDownloaded = new DatabaseDownloadHelper().isCompleted(context, lesson);
                        if (!hasDownloaded) {
                            hasDownloaded = new LessonDownloadHelper().isLessonDownloaded(context, lesson);
                        }
                        if (!hasDownloaded) { //also if audio file already exists, dont try download
                            // Access needs a type exactly equal to "free" or a logged-in user;
                            // otherwise no download is queued, but the lesson stays in the
                            // playlist.
                            boolean isAccessible = lesson.getType().contentEquals("free") || new UserManager().isLoggedIn(context);
                            if (isAccessible) {
                                new DatabaseDownloadHelper().saveItem(context, lesson.getNumber(), "QUEUE", "0", lesson);
                                AppUtils.showToast(context, "Lesson " + lesson.getTitle() + " has been added to download queue");
                            }
                        }
                        // Runs after every successful creation, whether or not a download was
                        // queued, so the row can reflect its new playlist state.
                        adapter.notifyItemChanged(position);
                    } else {
                        new PlaylistAddHelper().showNamesDialog(context, name);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            sheet.show(((AppCompatActivity) context).getSupportFragmentManager(), "AddCollection");
        } else {
            //playlist limit reached, show message
            new PlaylistAddHelper().showLimitDialog(context);
        }
    }

    public void showAddToPlaylistDialog(final Context context, Lesson lesson, LessonAdapter adapter, int position, FragmentManager manager) {
        // Anyone not reported as logged out goes on to the playlist flow.
        if (!new UserManager().isLoggedOut(context)) {
            //track event
            LinkOpener.openLink(context, "avc_podcastlist_add2playlist", "");
            final List list = new PlaylistDatabase().getPlaylists(context);
            if (!list.isEmpty()) {
                // The third argument is the picker's create-new action. It uses a fresh
                // PlaylistAdder, which is equivalent here because the class holds no state.
                AddToCollectionDialog fragment = new AddToCollectionDialog(list, lesson, () -> {
                    new PlaylistAdder().addLessonToPlaylist(context, lesson, adapter, position);
                }, new CollectionCallback() {
                    @Override
                    public void onSubmitted() {
                        // Refreshes the row after the lesson is saved to an existing playlist
                        // through the picker.
                        adapter.notifyItemChanged(position);
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
                fragment.show(manager, "AddCollection");
            } else {

                // With an empty list there is nothing to pick from, so the picker is skipped.
                new PlaylistAdder().addLessonToPlaylist(context, lesson, adapter, position);
            }
        } else {
            new DialogHelper().showPrompt(context);
        }
    }
}
