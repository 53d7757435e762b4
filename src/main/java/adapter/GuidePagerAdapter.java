/*
 * Builds the intro pager's pages from the static IntroActivity.guides list. The adapter only
 * counts that list and gives each page its index as an argument; each GuidePage looks its guide up
 * again by that index when its view is made. Each page is a vertical layout built in code with a
 * title and a description, and only the page at the last index adds a button that leaves the intro
 * for LoginActivity. The list must be filled before the pager asks for pages, and keep its size
 * and order while they exist.
 */
package adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.garvodex.base.model.Guide;
import com.solsanor.garvodex.IntroActivity;
import com.solsanor.garvodex.LoginActivity;

import app.resources.StringIds;

/**
 * The intro pager: one page a guide in IntroActivity.guides (title and description); the last
 * page's button leaves the intro for LoginActivity.
 */
public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    public GuidePagerAdapter(FragmentManager fm) {
        // With this behaviour only the page on screen is moved to resumed; pages beside it stop at
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager stays empty rather than failing.
        return IntroActivity.guides == null ? 0 : IntroActivity.guides.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        GuidePage page = new GuidePage();
        Bundle args = new Bundle();
        // Only the index goes into the arguments, which the fragment manager keeps, so a page it
        // recreates from saved state finds its guide again in the same list.
        args.putInt("position", position);
        page.setArguments(args);
        return page;
    }

    public static class GuidePage extends Fragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // requireArguments throws when no arguments are set; pages made by getItem always have
            // them.
            int position = requireArguments().getInt("position");
            Guide guide = (Guide) IntroActivity.guides.get(position);
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(getContext());
            title.setText(guide.getTitle());
            layout.addView(title);
            TextView description = new TextView(getContext());
            description.setText(guide.getDescription());
            layout.addView(description);
            // Only the last index gets the button: with three guides, only position 2 shows it.
            if (position == IntroActivity.guides.size() - 1) {
                Button login = new Button(getContext());
                login.setText(StringIds.loginButton);
                login.setOnClickListener(v -> {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                    // Finishing the host after starting the login screen takes the intro off the
                    // back stack, so Back from login does not return to it.
                    requireActivity().finish();
                });
                layout.addView(login);
            }
            return layout;
        }
    }
}
