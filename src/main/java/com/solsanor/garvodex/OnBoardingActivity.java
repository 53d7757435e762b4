/*
 * Runs a two-step onboarding flow, then either jumps to the home screen or shows a loading
 * animation while the profile is updated. onCreate binds every view and then opens the first step,
 * where the user enters a name, picks a gender, picks one of three options and sets an age with a
 * seek bar. The first continue tap saves those values and shows a grid of twelve answers, where
 * any number can be toggled on or off. The second continue tap stores the chosen answer ids and
 * starts Classes.updateUserProfile on a single worker thread. The shared fields step, gender,
 * selectedRole and selectedAnswers carry the choices from the click handlers to onNextClicked.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.garvodex.base.model.HomeSuggestion;
import com.garvodex.base.model.HomeSuggestionAnswer;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.UiUtils;
import com.welverio.dlplayer.Mode;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.tordelia.welverio.core.widget.WelveRioAnimation;

import compat.ContextColors;

import app.home.BaseActivity;

import app.resources.ColorIds;

import player.AnimationConfig;

import source.AnimationSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.resources.DrawableIds;
import app.resources2.ResourceIds;
import app.resources.LayoutIds;
import app.resources.RawIds;
import app.resources.StringIds;

public class OnBoardingActivity extends BaseActivity {
    TextView continueBtn, skipBtnTextView, ageValueText;
    EditText nameEditText;
    Button skipBtn;
    RelativeLayout loadingLayout;
    /**
     * The twelve answer layouts belong to step 2; each is paired with the iconA field of the same
     * number in bindAnswerLayout.
     */
    LinearLayout mainLayout, step1, step2, answer1, answer2, answer3, answer4, answer5, answer6, answer7, answer8, answer9, answer10, answer11, answer12;
    WelveRioAnimation lottieAnimation;

    ImageView ivGreeting;
    ScrollView scrollView;
    /**
     * Keeps the tapped order, which sets both the order of the stored id list and the order in
     * which event links are opened.
     */
    List<HomeSuggestionAnswer> selectedAnswers = new ArrayList<>();
    ImageButton maleIcon, femaleIcon, childIcon, parentIcon, infantIcon, iconA1, iconA2, iconA3, iconA4, iconA5, iconA6, iconA7, iconA8, iconA9, iconA10, iconA11, iconA12;

    LinearLayout maleLayout, femaleLayout, childLayout, parentLayout, infantLayout;

    /**
     * Either 1 or 2; onNextClicked reads it to decide whether a tap finishes the profile step or
     * the interests step.
     */
    int step = 1;

    TextView titleTextView, subtitleTextView;
    SeekBar ageSeekBar;
    /**
     * Index into the answers of suggestion "2": 0, 1 or 2 for the first, second and third option
     * handlers. It stays 0 if no option is tapped.
     */
    int selectedRole = 0;
    /**
     * Saved as-is when the user never taps a gender option.
     */
    String gender = "female";
    /**
     * One thread, so profile updates submitted from this screen run one after another and off the
     * UI thread.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    private static final String TAG = "OnBoardingActivity";

    private void moveLabelToThumb(SeekBar seekBar) {
        // The fraction is (max - progress) / max, so the label travels mirrored, starting at the
        // right edge when progress is 0. For example, with max 60, progress 15, width 500 and 20
        // px padding on each side: 45/60 * 460 + 20 = 365.
        float thumbX = (float) (seekBar.getMax() - seekBar.getProgress()) / seekBar.getMax() * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) + seekBar.getPaddingLeft();

        float offset = 20;
        // Centres the label on the thumb position, shifted by a fixed 20 px.
        ageValueText.setX(thumbX + offset - ageValueText.getWidth() / 2f);
    }

    private String getBirthdayFromAge(int age) {

        // Subtracts whole years from the current date and keeps the month and day. Calendar.add
        // clamps a day that no longer exists, such as Feb 29 in a non-leap year.
        Calendar calendarBirth = Calendar.getInstance();
        calendarBirth.add(Calendar.YEAR, -age);

        // Locale.US keeps the digits and separators in plain ASCII whatever the device locale is.
        SimpleDateFormat sdfBirth = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sdfBirth.format(calendarBirth.getTime());
    }


    private void updateAgeLabel() {
        // the seek bar starts at age 12
        int age = ageSeekBar.getProgress() + 12;
        ageValueText.setText(new UiUtils().toPersianDigits(String.valueOf(age)));
        // Runs through ageSeekBar.post from bindViews, because the label and seek bar widths are 0
        // until layout has run.
        moveLabelToThumb(ageSeekBar);
    }

    private void onSkipClicked(View v) {
        // interested as answer id = 0
        AppPreferences appAppPreferences = new AppPreferences(OnBoardingActivity.this);
        appAppPreferences.setHomeLevelAnswerId("0");
        Classes.preferences.setHomeInterestsAnswerId("0");
        goToHome();
    }

    private void onNextClicked(View v) {
        if (step == 1) {
            // step is set before any saving, so an exception further down cannot leave the flow on
            // step 1.
            step = 2;
            new AppPreferences(this).setFirstName(nameEditText.getText().toString());
            new AppPreferences(this).setGender(gender);
            // Adds the same offset of 12 that the label uses, so the stored birthday matches the
            // age shown.
            String birthdayFromAge = getBirthdayFromAge(ageSeekBar.getProgress() + 12);
            new AppPreferences(this).setBirthday(birthdayFromAge);

            try {
                // The size check keeps selectedRole inside the answer list. Any exception here is
                // swallowed, so the interests step still opens even if this lookup or the link
                // fails.
                HomeSuggestion homeSuggestion = AppUtils.getHomeSuggestion("2");
                if (homeSuggestion.getAnswers() != null && homeSuggestion.getAnswers().size() > selectedRole) {
                    HomeSuggestionAnswer homeSuggestionAnswer = homeSuggestion.getAnswers().get(selectedRole);
                    LinkOpener.openLink(v.getContext(), homeSuggestionAnswer.getEvent(), "");
                    new AppPreferences(this).setHomeLevelAnswerId(String.valueOf(homeSuggestionAnswer.getId()));
                }
            } catch (Exception e) {
            }
            showAnswersStep();
            return;
        }

        // Continuing with no interest selected does nothing; one selection is enough, even though
        // the button only turns fully opaque at three.
        if (selectedAnswers.isEmpty()) {
            return;
        }

        StringBuilder answerIds = new StringBuilder();
        // A comma goes before every id except the first, so ids 4, 7 and 9 become "4,7,9". Each
        // answer's event link is opened in the order it was selected.
        for (HomeSuggestionAnswer answer : selectedAnswers) {
            if (!answerIds.toString().isEmpty())
                answerIds.append(",");
            answerIds.append(answer.getId());
            LinkOpener.openLink(v.getContext(), answer.getEvent(), "");
        }
        String finalAnswerIds = answerIds.toString();
        Classes.preferences.setHomeInterestsAnswerId(finalAnswerIds);
        showLoadingScreen();
        runBackgroundTask();
    }

    private void onSkipButtonClicked(View v) {
        goToHome();
    }

    /**
     * The gender handlers clear both options first, so exactly one shows as selected after any
     * tap.
     */
    private void onFemaleSelected(View v) {
        resetGenderSelection();
        femaleLayout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_selected, getTheme()));
        femaleIcon.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_selected, getTheme()));
        femaleIcon.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_selected, getTheme()));
        gender = "female";
    }

    private void onMaleSelected(View v) {
        resetGenderSelection();
        maleLayout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_selected, getTheme()));
        maleIcon.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_selected, getTheme()));
        maleIcon.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_selected, getTheme()));
        gender = "male";
    }

    /**
     * The three option handlers clear all three visuals before highlighting their own, keeping one
     * highlighted choice. They set selectedRole to 2, 1 and 0 for the third, second and first
     * option.
     */
    private void onThirdOptionSelected(View v) {
        resetOptionSelection();
        childLayout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_selected, getTheme()));
        childIcon.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_selected, getTheme()));
        childIcon.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_selected, getTheme()));
        selectedRole = 2;
    }

    private void onSecondOptionSelected(View v) {
        resetOptionSelection();
        parentLayout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_selected, getTheme()));
        parentIcon.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_selected, getTheme()));
        parentIcon.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_selected, getTheme()));
        selectedRole = 1;
    }

    private void onFirstOptionSelected(View v) {
        resetOptionSelection();
        infantLayout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_selected, getTheme()));
        infantIcon.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_selected, getTheme()));
        infantIcon.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_selected, getTheme()));
        selectedRole = 0;
    }

    /**
     * Finds the answer whose id, compared as a string, equals the clicked view's tag, so every
     * answer layout needs a tag holding an answer id. If no id matches, nothing toggles, but the
     * button's opacity is still refreshed.
     */
    private void toggleAnswer(HomeSuggestion homeSuggestion, ImageButton iconA, LinearLayout layout, View v) {
        HomeSuggestionAnswer ba = null;
        if (homeSuggestion.getAnswers() != null)
            for (HomeSuggestionAnswer a : homeSuggestion.getAnswers()) {
                if (String.valueOf(a.getId()).contentEquals(v.getTag().toString())) {
                    ba = a;
                    break;
                }
            }
        if (ba != null) {
            // A second tap on the same layout removes the answer and restores the normal visuals,
            // so each answer appears in the list at most once.
            if (selectedAnswers.contains(ba)) {
                selectedAnswers.remove(ba);
                iconA.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_normal, getTheme()));
                layout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_normal, getTheme()));
                iconA.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_normal, getTheme()));
            } else {
                selectedAnswers.add(ba);
                iconA.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_selected, getTheme()));
                layout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_selected, getTheme()));
                iconA.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_selected, getTheme()));
            }
        }
        // Opacity only hints at readiness and does not block taps. For example, two selections
        // give 0.5 and a third gives 1.
        if (selectedAnswers.size() >= 3)
            continueBtn.setAlpha(1f);
        else
            continueBtn.setAlpha(.5f);
    }


    private void playAnimation() {
        try {
            // Plays the raw onboarding_loading animation once, forward, at normal speed. A failure
            // to load is logged and the loading layout stays visible without it.
            AnimationConfig config = new AnimationConfig.Builder()
                    .autoplay(true)
                    .speed(1.f)
                    .loop(false)
                    .source(new AnimationSource.Resource(RawIds.onboarding_loading))
                    .playMode(Mode.FORWARD)
                    .useFrameInterpolation(true)
                    .build();
            lottieAnimation.load(config);
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), TAG, e);
        }
    }

    private void showLoadingScreen() {
        mainLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        playAnimation();
    }

    private void goToHome() {
        // Marks onboarding as done before leaving, so the done flag is written on both skip paths.
        Classes.preferences.setDoneWaitPage("1");
        Intent i = new Intent(OnBoardingActivity.this, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // Ensures existing instances of the activity are closed
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   // Launches it as a new task if needed
        startActivity(i);
        // Also finishes every activity below this one in the task, so back cannot return to
        // onboarding.
        finishAffinity();
    }

    private void showAnswersStep() {
        try {
            // Starts dimmed because selectedAnswers is empty until answers are toggled.
            continueBtn.setAlpha(.5f);
            step = 2;
            hideSteps();
            step2.setVisibility(View.VISIBLE);
            ivGreeting.setImageResource(DrawableIds.img_onboarding_interests);
            titleTextView.setText(getString(StringIds.onboarding_interests_title));
            subtitleTextView.setText(getString(StringIds.onboarding_interests_subtitle));
            // All twelve listeners capture this one HomeSuggestion, so toggling compares against
            // the same answer list. Any exception, including a missing view, is logged with the
            // tag suffix "3" and leaves the remaining layouts unbound.
            HomeSuggestion homeSuggestion = AppUtils.getHomeSuggestion("3");
            bindAnswerLayout(answer1, iconA1, homeSuggestion);
            bindAnswerLayout(answer2, iconA2, homeSuggestion);
            bindAnswerLayout(answer3, iconA3, homeSuggestion);
            bindAnswerLayout(answer4, iconA4, homeSuggestion);
            bindAnswerLayout(answer5, iconA5, homeSuggestion);
            bindAnswerLayout(answer6, iconA6, homeSuggestion);
            bindAnswerLayout(answer7, iconA7, homeSuggestion);
            bindAnswerLayout(answer8, iconA8, homeSuggestion);
            bindAnswerLayout(answer9, iconA9, homeSuggestion);
            bindAnswerLayout(answer10, iconA10, homeSuggestion);
            bindAnswerLayout(answer11, iconA11, homeSuggestion);
            bindAnswerLayout(answer12, iconA12, homeSuggestion);
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), TAG + "3", e);
        }
    }

    private void showGenderStep() {
        try {
            step = 1;
            hideSteps();
            step1.setVisibility(View.VISIBLE);
            ivGreeting.setImageResource(DrawableIds.img_onboarding_profile);
            titleTextView.setText(getString(StringIds.onboarding_profile_title));
            subtitleTextView.setText(getString(StringIds.onboarding_profile_subtitle));
            // Option listeners are attached here rather than in bindViews, so they exist only once
            // this step has been shown.
            femaleLayout.setOnClickListener(this::onFemaleSelected);
            maleLayout.setOnClickListener(this::onMaleSelected);
            childLayout.setOnClickListener(this::onThirdOptionSelected);
            parentLayout.setOnClickListener(this::onSecondOptionSelected);
            infantLayout.setOnClickListener(this::onFirstOptionSelected);

        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), TAG + "1", e);
        }
    }


    /**
     * Restores the unselected background, icon background and icon tint on both gender options.
     */
    private void resetGenderSelection() {
        femaleLayout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_normal, getTheme()));
        maleLayout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_normal, getTheme()));
        maleIcon.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_normal, getTheme()));
        femaleIcon.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_normal, getTheme()));
        maleIcon.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_normal, getTheme()));
        femaleIcon.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_normal, getTheme()));
    }

    /**
     * Same reset as for gender, applied to all three option views.
     */
    private void resetOptionSelection() {
        childLayout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_normal, getTheme()));
        parentLayout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_normal, getTheme()));
        infantLayout.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_option_normal, getTheme()));
        childIcon.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_normal, getTheme()));
        parentIcon.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_normal, getTheme()));
        infantIcon.setBackground(ContextColors.getDrawable(getResources(),  DrawableIds.bg_icon_normal, getTheme()));
        childIcon.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_normal, getTheme()));
        parentIcon.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_normal, getTheme()));
        infantIcon.setColorFilter(ContextColors.getColor(getResources(),  ColorIds.icon_normal, getTheme()));

    }

    private void hideSteps() {
        step1.setVisibility(View.GONE);
        step2.setVisibility(View.GONE);
    }

    private void bindAnswerLayout(LinearLayout layout, ImageButton iconButton, HomeSuggestion suggestion) {
        // The v passed in is the layout itself, so toggleAnswer reads the tag from the tapped
        // layout, not from its icon.
        layout.setOnClickListener(v -> {
            toggleAnswer(suggestion, iconButton, layout, v);
        });
    }

    private void runBackgroundTask() {
        // Submitting after shutdown would throw, so this must be called before onDestroy.
        executorService.execute(() -> {
            Classes.updateUserProfile();
        });
    }

    /**
     * Must run after setContentView, because every findViewById here depends on the inflated
     * layout. The fields it fills are used by showGenderStep and the click handlers.
     */
    private void bindViews() {
        continueBtn = findViewById(ResourceIds.continue_button);
        skipBtnTextView = findViewById(ResourceIds.skip_text);
        nameEditText = findViewById(ResourceIds.name_edit_text);
        step1 = findViewById(ResourceIds.step1_layout);
        step2 = findViewById(ResourceIds.step2_layout);
        skipBtn = findViewById(ResourceIds.skip_button);
        loadingLayout = findViewById(ResourceIds.loading_layout);
        mainLayout = findViewById(ResourceIds.main_layout);
        lottieAnimation = findViewById(ResourceIds.lottie_animation);

        answer1 = findViewById(ResourceIds.answer1);
        answer2 = findViewById(ResourceIds.answer2);
        answer3 = findViewById(ResourceIds.answer3);
        answer4 = findViewById(ResourceIds.answer4);
        answer5 = findViewById(ResourceIds.answer5);
        answer6 = findViewById(ResourceIds.answer6);
        answer7 = findViewById(ResourceIds.answer7);
        answer8 = findViewById(ResourceIds.answer8);
        answer9 = findViewById(ResourceIds.answer9);
        answer10 = findViewById(ResourceIds.answer10);
        answer11 = findViewById(ResourceIds.answer11);
        answer12 = findViewById(ResourceIds.answer12);

        iconA1 = findViewById(ResourceIds.answer_icon1);
        iconA2 = findViewById(ResourceIds.answer_icon2);
        iconA3 = findViewById(ResourceIds.answer_icon3);
        iconA4 = findViewById(ResourceIds.answer_icon4);
        iconA5 = findViewById(ResourceIds.answer_icon5);
        iconA6 = findViewById(ResourceIds.answer_icon6);
        iconA7 = findViewById(ResourceIds.answer_icon7);
        iconA8 = findViewById(ResourceIds.answer_icon8);
        iconA9 = findViewById(ResourceIds.answer_icon9);
        iconA10 = findViewById(ResourceIds.answer_icon10);
        iconA11 = findViewById(ResourceIds.answer_icon11);
        iconA12 = findViewById(ResourceIds.answer_icon12);
        maleLayout = findViewById(ResourceIds.male_layout);
        femaleLayout = findViewById(ResourceIds.female_layout);
        childLayout = findViewById(ResourceIds.child_layout);
        parentLayout = findViewById(ResourceIds.parent_layout);
        infantLayout = findViewById(ResourceIds.infant_layout);
        maleIcon = findViewById(ResourceIds.male_icon);
        femaleIcon = findViewById(ResourceIds.female_icon);
        childIcon = findViewById(ResourceIds.child_icon);
        parentIcon = findViewById(ResourceIds.parent_icon);
        infantIcon = findViewById(ResourceIds.infant_icon);
        ageSeekBar = findViewById(ResourceIds.age_seek_bar);
        ageValueText = findViewById(ResourceIds.age_value_text);
        titleTextView = findViewById(ResourceIds.title_text);
        subtitleTextView = findViewById(ResourceIds.subtitle_text);
        scrollView = findViewById(ResourceIds.scroll_view);
        ivGreeting = findViewById(ResourceIds.greeting_image);

        ageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same age mapping as updateAgeLabel: progress 0 shows 12 and progress 20 shows
                // 32.
                int age = progress + 12;
                ageValueText.setText(new UiUtils().toPersianDigits(String.valueOf(age)));
                moveLabelToThumb(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // If the progress is already 0, no change callback fires, so the label is set separately
        // through post once layout has given the views their widths.
        ageSeekBar.setProgress(0);
        ageSeekBar.post(this::updateAgeLabel);

        skipBtnTextView.setOnClickListener(this::onSkipClicked);

        continueBtn.setOnClickListener(this::onNextClicked);

        skipBtn.setOnClickListener(this::onSkipButtonClicked);

        // Starts in form mode; only showLoadingScreen swaps these two visibilities.
        mainLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    private void registerBackCallback() {
        // Register the back press callback
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Prevent back press, no navigation
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_on_boarding);
        // Sets the shared static context before any step runs, and again on every resume.
        Classes.appContext = this;
        bindViews();
        // Always opens at step 1; step 2 is reached only through onNextClicked.
        showGenderStep();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        registerBackCallback();
        hideNavBar();
        // Looks up main_layout again instead of using the mainLayout field, and passes the
        // container and bottom holder from BaseActivity.
        new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.main_layout), getLlContainer(), getBottomNavHolder());
    }

    @Override
    protected void onDestroy() {
        // Lets an already submitted profile update finish, then ends the worker thread.
        executorService.shutdown();
        super.onDestroy();
    }
}
