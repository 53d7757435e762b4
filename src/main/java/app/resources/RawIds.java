/*
 * Gathers the raw resource ids in static fields, each copied from its generated R.raw entry when
 * the class loads. They cover the pro and smart-banner files, config, the guide sets and default
 * page guides, discover, events, the home banner and support. They also cover the
 * uncompleted-purchase feedback and the two waiting GIFs.
 */
package app.resources;

import com.solsanor.garvodex.R;

/** Raw resource ids. */
public abstract class RawIds {
  public static int GarvoDexPro = R.raw.garvo_dex_pro;
  public static int GarvoDexProfileSmartBanner = R.raw.garvo_dex_profile_smart_banner;
  public static int config = R.raw.config;
  public static int default_page_guides = R.raw.default_page_guides;
  public static int discover = R.raw.discover;
  public static int events = R.raw.events;
  public static int guideReferral = R.raw.guide_referral;
  public static int guides_a = R.raw.guides_a;
  public static int guides_b = R.raw.guides_b;
  public static int guides_c = R.raw.guides_c;
  public static int guides_d = R.raw.guides_d;
  public static int homeBanner = R.raw.home_banner;
  public static int lockPodcastSmartBanner = R.raw.lock_podcast_smart_banner;
  public static int menuSmartBanner = R.raw.menu_smart_banner;
  public static int myPodcastsSmartBanner = R.raw.my_podcasts_smart_banner;
  public static int onboarding_loading = R.raw.onboarding_loading;
  public static int podcastListSmartBanner = R.raw.podcast_list_smart_banner;
  public static int support = R.raw.support;
  public static int uncompletedPurchaseFeedback = R.raw.uncompleted_purchase_feedback;
  public static int waitLoopGif = R.raw.wait_loop_gif;
  public static int waitStartGif = R.raw.wait_start_gif;
}
