package com.garvodex.base.utils

/**
 * The screens that ActivityNavigator opens by name; its activityAddresses list maps each one to
 * the activity's class name.
 */
enum class ActivitiesNameEnum {
    BrowserActivityEnum,
    ProfileMainActivityEnum,
    SettingActivityEnum,
    SupportActivityEnum,
    SupportTicketActivityEnum,
    CrispActivityEnum,
    HomeActivityEnum,
    MyPodcastsActivityEnum,
    LeitnerActivityEnum,
    AddToCalendarActivityEnum,
    CalendarActivityEnum,
    ExploreActivityEnum,
    FavActivityEnum,
    SearchActivityEnum,
    ActivitiesActivityEnum,
    DownloadListActivityEnum,
    SplashActivityEnum,
    LessonActivityEnum,
    SearchDetailActivityEnum,
    LoginActivityEnum,
    NotificationCenterActivityEnum,
    PlansActivityEnum,
    ReferralActivityActivityEnum,
}
