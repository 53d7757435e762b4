/*
 * Shows the user's profile (name, birth date, avatar and several choice fields) and lets each be
 * edited. Values are read from AppPreferences and UserManager. Every edit sheet or picker calls
 * back into fetchProfile and then refreshProfileViews. When online, fetchProfile runs
 * Classes.updateUserProfile on a single background thread, and the views are redrawn from local
 * preferences. The avatar path runs from the media picker to UCrop, then to loadImageFromUri,
 * which shows the bitmap and stores it as Base64 in preferences before syncing. initViews must run
 * after setContentView, and it registers the result launchers while still in onCreate.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import app.dialog.PersianDatePickerDialog;
import app.home.BaseActivity;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.sheet.CheckoutProfileSheet;
import app.sheets.CalendarNoteAddSheet;
import app.sheets.CalendarNoteSuggestionSheet;
import app.sheets.CalendarNoteSuggestionSheetAlt;
import app.sheets.HomeSuggestionDialog;
import app.database.DatabaseHelper;

import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.UiUtils;
import com.garvodex.base.utils.UserManager;
import com.garvodex.support.activities.SupportTicketActivity;
import com.solsanor.classes.Classes;
import com.solsanor.utils.NetworkChecker;
import com.makeramen.roundedimageview.RoundedImageView;
import com.yalantis.ucrop.UCrop;

import app.resources.ColorIds;

import listeners.DialogCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zabih.lib.zipersiancalendar.ZiPersianCalendar;

public class ProfileEditActivity extends BaseActivity {
    
    /**
     * A single thread runs the syncs one at a time in submission order. onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    
    ImageButton backButton;
    TextView phoneText;

    CardView generalInfoCard;
    TextView fullNameText;

    CardView birthDateCard;
    TextView birthDateText;

    CardView jobCard;
    TextView generalInfoText;

    CardView purposeCard;
    TextView purposeText;

    CardView suggestCard;
    TextView suggestText;

    CardView levelCard;
    TextView levelText;

    RoundedImageView profileImage;
    /**
     * tempImageUri keeps the last picked source image, so any crop failure can fall back to
     * showing and storing the uncropped picture.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher;
    private ActivityResultLauncher<Intent> cropLauncher;
    private Uri tempImageUri;

    
    /**
     * Returns null for null or empty input, for an empty decoded array, for bytes BitmapFactory
     * cannot read, or on any exception, so callers leave the current image in place.
     */
    private Bitmap decodeBase64Image(String encodedImage) {
        try {
            if (encodedImage != null && !encodedImage.isEmpty()) {
                String cleanBase64 = stripDataUrlPrefix(encodedImage);
                byte[] imageData = Base64.decode(cleanBase64, Base64.DEFAULT);
                
                if (imageData != null && imageData.length > 0) {
                    return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                }
            }
        } catch (Exception e) {
            // Ignore decoding errors
        }
        return null;
    }
    
    /**
     * Null gives "". For a value such as "data:image/jpeg;base64,QUJD" only the part after the
     * first comma, "QUJD", is kept. Strings without that prefix, or with the prefix but no comma,
     * come back unchanged.
     */
    private static String stripDataUrlPrefix(String raw) {
        if (raw == null) return "";
        String s = raw;
        if (s.startsWith("data:image")) {
            int comma = s.indexOf(",");
            if (comma != -1) s = s.substring(comma + 1);
        }
        return s;
    }

    /**
     * Scales to at most 800 pixels per side, compresses to JPEG at quality 80, and stores the
     * Base64 text as the avatar before syncing. Any exception skips both the store and the sync.
     */
    private void uploadAvatar(Bitmap bitmap){
        try{
            Bitmap scaled = scaleBitmap(bitmap);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, output);
            String base64 = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
            new AppPreferences(this).setAvatar(base64);
            fetchProfile();
        } catch (Exception e){
            // Handle error silently
        }
    }

    /**
     * Prefers the cropped file UCrop reports. If there is none, or reading it throws, the
     * originally picked image is used instead.
     */
    private void handleCropResult(Intent data) {
        try {
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                loadImageFromUri(resultUri);
            } else if (tempImageUri != null) {
                loadImageFromUri(tempImageUri);
            }
        } catch (Exception e) {
            if (tempImageUri != null) {
                loadImageFromUri(tempImageUri);
            }
        }
    }

    /**
     * registerForActivityResult has to be called before the activity is started. It is reached
     * from onCreate through initViews.
     */
    private void registerResultLaunchers() {
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onImagePicked);
        cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCropResult);
    }

    private void onAvatarClicked(View ignoredView) {
        launchImagePicker();
    }

    /**
     * The picker delivers null when the user dismisses it without choosing.
     */
    private void onImagePicked(Uri uri) {
        if (uri != null) {
            tempImageUri = uri;
            startCrop(uri);
        } else {
            Toast.makeText(this, "No image selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * RESULT_OK with data loads the crop. UCrop.RESULT_ERROR shows the error and falls back to the
     * uncropped image. Any other code, such as a cancel, leaves the avatar unchanged.
     */
    private void onCropResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                handleCropResult(data);
            }
        } else if (result.getResultCode() == UCrop.RESULT_ERROR) {
            Intent data = result.getData();
            if (data != null) {
                Throwable error = UCrop.getError(data);
                if (error != null) {
                    Toast.makeText(this, "Crop failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            if (tempImageUri != null) {
                loadImageFromUri(tempImageUri);
            }
        }
    }
    
    private void onBackClicked(View ignoredView) {
        finish();
    }

    private void onJobChanged(boolean value) {
        fetchProfile();
        refreshProfileViews();
    }

    private void showJobDialog(View ignoredView) {
        CalendarNoteSuggestionSheet dialog = new CalendarNoteSuggestionSheet(this::onJobChanged);
        dialog.show(getSupportFragmentManager(), "ChangeUserJob");
    }

    private void onPurposeChanged(boolean value) {
        fetchProfile();
        refreshProfileViews();
    }

    private void showPurposeDialog(View ignoredView) {
        HomeSuggestionDialog dialog = new HomeSuggestionDialog(this::onPurposeChanged);
        dialog.show(getSupportFragmentManager(), "ChangeUserPurpose");
    }

    /**
     * Unlike the other sheet callbacks, this one syncs and redraws only when the sheet reports
     * true.
     */
    private void onGeneralInfoChanged(boolean shouldRefresh) {
        if (shouldRefresh) {
            fetchProfile();
            refreshProfileViews();
        }
    }

    private void showGeneralInfoDialog(View ignoredView) {
        CheckoutProfileSheet dialog = new CheckoutProfileSheet(this::onGeneralInfoChanged);
        dialog.show(getSupportFragmentManager(), "ProfileGeneralInfo");
    }

    /**
     * refreshProfileViews parses the stored value as yyyy-MM-dd. A value that fails that parse
     * leaves the birth date text as it was.
     */
    private void onBirthDateSelected(String selectedDate) {
        new AppPreferences(this).setBirthday(selectedDate);
        fetchProfile();
        refreshProfileViews();
    }

    private void showBirthDatePicker(View ignoredView) {
        String defaultDate = new AppPreferences(this).getBirthday();
        // The picker receives "" instead of null when no birthday is stored yet.
        if (defaultDate == null) {
            defaultDate = "";
        }

        PersianDatePickerDialog dialog = new PersianDatePickerDialog(
                getString(StringIds.birthDateTitle), // Birth date title
                defaultDate,
                this::onBirthDateSelected
        );
        dialog.show(getSupportFragmentManager(), "GarvodexDatePicker");
    }

    private void onLevelChanged(boolean value) {
        fetchProfile();
        refreshProfileViews();
    }

    private void showLevelDialog(View ignoredView) {
        CalendarNoteSuggestionSheetAlt dialog = new CalendarNoteSuggestionSheetAlt(this::onLevelChanged);
        dialog.show(getSupportFragmentManager(), "ChangeUserLevel");
    }

    private void onSuggestChanged(boolean value) {
        fetchProfile();
        refreshProfileViews();
    }
    
    private void showSuggestDialog(View ignoredView) {
        CalendarNoteAddSheet dialog = new CalendarNoteAddSheet(this::onSuggestChanged);
        dialog.show(getSupportFragmentManager(), "ChangeUserSuggest");
    }

    /**
     * Runs on the executor thread. Hiding the loading dialog is posted to the UI thread once the
     * update call returns.
     */
    private void syncInBackground() {
        Classes.updateUserProfile();
        runOnUiThread(() -> {
            DialogHelper dialog = new DialogHelper();
            dialog.hideLoading();
        });
    }
    
    private void setupClickListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        generalInfoCard.setOnClickListener(this::showGeneralInfoDialog);

        birthDateCard.setOnClickListener(this::showBirthDatePicker);

        levelCard.setOnClickListener(this::showLevelDialog);

        suggestCard.setOnClickListener(this::showSuggestDialog);

        jobCard.setOnClickListener(this::showJobDialog);

        purposeCard.setOnClickListener(this::showPurposeDialog);
    }
    
    /**
     * Rebuilds every profile view from local storage without any network call. For gender "male",
     * first name "A" and last name "B", the result is maleTitle + " A B ". Any other non-empty
     * gender gets femaleTitle, and the trailing space is kept. If all three are empty, defaultName
     * is shown.
     */
    private void refreshProfileViews() {
        AppPreferences accessor = new AppPreferences(this);
        
        String firstName = accessor.getFirstName();
        String lastName = accessor.getLastName();
        String gender = accessor.getGender();
        String birthday = accessor.getBirthday();
        String avatar = accessor.getAvatar();
        
        String fullName = "";
        if(gender != null && !gender.isEmpty()) {
            if(gender.contentEquals("male")) {
                fullName = getString(StringIds.maleTitle) + " ";
            } else {
                fullName = getString(StringIds.femaleTitle) + " ";
            }
        }
        if(firstName != null && !firstName.isEmpty()) {
            fullName += firstName + " ";
        }
        if(lastName != null && !lastName.isEmpty()) {
            fullName += lastName + " ";
        }
        
        if(fullName.isEmpty()) {
            fullName = getString(StringIds.defaultName);
        }
        
        fullNameText.setText(fullName);
        
        if(birthday != null && !birthday.isEmpty()) {
            try {
                // The stored date is parsed as Gregorian, converted to the Persian calendar, and
                // shown as "day monthName year". A parse failure leaves the previous text.
                java.util.Date date = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).parse(birthday);
                if (date != null) {
                    ZiPersianCalendar cal = new ZiPersianCalendar();
                    cal.setTime(date);
                    String monthName = cal.getMonthName();
                    String day = String.valueOf(cal.getDayOfMonth());
                    String year = String.valueOf(cal.getYear());
                    String dateStr = day + " " + monthName + " " + year;
                    birthDateText.setText(dateStr);
                }
            } catch (Exception e) {
                // Ignore date parsing errors
            }
        }
        
        UserManager userManager = new UserManager();
        purposeText.setText(userManager.getLearningGoalText(this));
        generalInfoText.setText(userManager.getSelectedCategoryNames(this));
        levelText.setText(userManager.getLevelShortLabel(this));
        suggestText.setText(userManager.getLearningTopicText(this));
        
        // The avatar is replaced only when decoding succeeds, so a broken stored value keeps
        // whatever image is already shown.
        if(avatar != null && !avatar.isEmpty()) {
            Bitmap bitmap = decodeBase64Image(avatar);
            if(bitmap != null) {
                profileImage.setImageBitmap(bitmap);
            }
        }
    }
    private void launchImagePicker() {
        pickImageLauncher.launch(new PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
            .build());
    }
    
    /**
     * Keeps the aspect ratio with the longer side capped at 800. For 1000x3000, scale = 800/3000 ≈
     * 0.2667, giving 266x800 after truncation. An image already within 800x800 is returned as the
     * same object.
     */
    private Bitmap scaleBitmap(Bitmap src) {
        int maxSize = 800; // Max dimension
        int width = src.getWidth();
        int height = src.getHeight();
        
        if (width <= maxSize && height <= maxSize) {
            return src;
        }
        
        float scale = (float) maxSize / Math.max(width, height);
        int newWidth = (int) (width * scale);
        int newHeight = (int) (height * scale);
        
        return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
    }
    
    /**
     * Shows the decoded bitmap at once, then stores and syncs it. Open or decode failures are
     * swallowed and leave the view unchanged.
     */
    private void loadImageFromUri(Uri uri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                profileImage.setImageBitmap(bitmap);
                uploadAvatar(bitmap);
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            // Ignore image loading errors
        }
    }
    
    /**
     * Requests a square (1:1) crop capped at 800x800 with JPEG quality 80 and free-style frame
     * resizing. If building or launching the crop intent throws, the picked image is used
     * uncropped.
     */
    private void startCrop(Uri sourceUri) {
        try {
            // A random UUID gives each crop its own cache file, so results never overwrite one
            // another.
            String fileName = "cropped_" + UUID.randomUUID().toString() + ".jpg";
            File destinationFile = new File(getCacheDir(), fileName);

            UCrop.Options ucropOptions = new UCrop.Options();
            ucropOptions.setCompressionQuality(80);
            ucropOptions.setHideBottomControls(false);
            ucropOptions.setFreeStyleCropEnabled(true);
            ucropOptions.setShowCropFrame(true);

            int toolbarColor = ResourcesCompat.getColor(getResources(), ColorIds.toolbarColor, getTheme());
            ucropOptions.setCropFrameColor(toolbarColor);
            ucropOptions.setToolbarColor(toolbarColor);
            ucropOptions.setToolbarWidgetColor(ResourcesCompat.getColor(getResources(), ColorIds.toolbarWidgetColor, getTheme()));
            
            Intent uCropIntent = UCrop.of(sourceUri, Uri.fromFile(destinationFile))
                .withAspectRatio(1, 1)
                .withMaxResultSize(800, 800)
                .withOptions(ucropOptions)
                .getIntent(this);
            
            cropLauncher.launch(uCropIntent);
            
        } catch (Exception e) {
            if (tempImageUri != null) {
                loadImageFromUri(tempImageUri);
            }
        }
    }
    
    /**
     * Online, it shows the loading dialog and queues syncInBackground. Offline, it queues nothing
     * and shows a dialog: retry calls this method again and re-checks the connection, the negative
     * button opens Wi-Fi settings, and support opens SupportTicketActivity. Edits already written
     * to preferences stay local until a retry succeeds.
     */
    private void fetchProfile() {
        NetworkChecker networkChecker = new NetworkChecker(this);
        if (networkChecker.isConnected()) {
            DialogHelper dialog = new DialogHelper();
            dialog.showLoading(this);
            executor.execute(this::syncInBackground);
        } else {
            DialogHelper messageDialog = new DialogHelper();
            String title = "";
            String message = getString(StringIds.noConnectionMessage);
            String button1 = getString(StringIds.retry);
            String button2 = getString(StringIds.wifiSettings);
            String button3 = getString(StringIds.contactSupport);
            
            messageDialog.showDialog(this, false, "", title, message, button1, button2, false, true, true, new DialogCallback() {
                @Override
                public void onPositive() {
                    fetchProfile();
                }
                
                @Override
                public void onNegative() {
                    // This is the action string of the platform's Wi-Fi settings screen.
                    ProfileEditActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                }
                
                @Override
                public void onContactSupport() {
                    ProfileEditActivity.this.startActivity(new Intent(ProfileEditActivity.this, SupportTicketActivity.class));
                }
            });
        }
    }
    
    /**
     * Depends on setContentView having run, since every findViewById here resolves against the
     * activity_profile_edit layout.
     */
    private void initViews() {
        Classes.appContext = this;
        backButton = (ImageButton) findViewById(ResourceIds.backButton);
        phoneText = (TextView) findViewById(ResourceIds.phoneText);
        generalInfoCard = (CardView) findViewById(ResourceIds.generalInfoCard);
        birthDateCard = (CardView) findViewById(ResourceIds.birthDateCard);
        jobCard = (CardView) findViewById(ResourceIds.jobCard);
        purposeCard = (CardView) findViewById(ResourceIds.purposeCard);
        suggestCard = (CardView) findViewById(ResourceIds.suggestCard);
        levelCard = (CardView) findViewById(ResourceIds.levelCard);
        fullNameText = (TextView) findViewById(ResourceIds.fullNameText);
        birthDateText = (TextView) findViewById(ResourceIds.birthDateText);
        levelText = (TextView) findViewById(ResourceIds.levelText);
        suggestText = (TextView) findViewById(ResourceIds.suggestText);
        purposeText = (TextView) findViewById(ResourceIds.purposeText);
        generalInfoText = (TextView) findViewById(ResourceIds.generalInfoText);
        profileImage = (RoundedImageView) findViewById(ResourceIds.profileImage);

        UiUtils uiUtils = new UiUtils();
        DatabaseHelper holder = new DatabaseHelper();
        // The phone line shows the stored user's device id with its digits converted to Persian.
        String userPhoneNumber = holder.loadUser(this).getDeviceId();
        String persianPhoneNumber = uiUtils.toPersianDigits(userPhoneNumber);
        phoneText.setText(persianPhoneNumber);
        
        profileImage.setOnClickListener(this::onAvatarClicked);
        setupClickListeners();
        registerResultLaunchers();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityProfileEdit);
        initViews();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets an already queued sync finish but rejects new tasks.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume so it points back at this activity after returning from
        // another screen that assigns it.
        Classes.appContext = this;
        
        ImageView statusIcon = (ImageView) findViewById(ResourceIds.statusIcon);
        setupServerStatusView(this, statusIcon);
        
        View bottomContainer = findViewById(ResourceIds.profileEditRoot);
        UiUtils uiUtils = new UiUtils();
        uiUtils.applyBottomBarInsets(this, bottomContainer, getLlContainer(), getBottomNavHolder());
        hideNavBar();
        
        // Redraws on every resume so values changed on other screens appear, without starting a
        // sync.
        refreshProfileViews();
    }
}
