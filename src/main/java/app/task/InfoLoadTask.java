/*
 * Fetches groups of XML settings text on a background thread and stores them on the main thread.
 * doInBackground hands its arguments to fetchInfo, which fills some of the nineteen info fields
 * from Classes depending on the first argument. onPostExecute then calls saveInfo, which writes
 * each non-empty field through its matching AppUtils method and then notifies the callback. The
 * fields are the only link between the two phases, and AsyncTask runs onPostExecute after
 * doInBackground, so they are filled before they are read.
 */
package app.task;

import android.os.AsyncTask;

import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;

import listeners.GuideListener;

public class InfoLoadTask extends AsyncTask {
    /**
     * Every field starts empty so that groups not fetched for the chosen direction are skipped by
     * the isEmpty checks in saveInfo.
     */
    String infoA = "";
    String infoB = "";
    String infoC = "";
    String infoD = "";
    String infoE = "";
    String infoF = "";
    String infoG = "";
    String infoH = "";

    String infoI = "";

    String infoJ = "";

    String infoK = "";

    String infoL = "";

    String infoM = "";

    String infoN = "", infoO = "", infoP = "", infoQ = "", infoR = "";
    String infoS = "";
    GuideListener callback;

    public InfoLoadTask(GuideListener callback) {
        this.callback = callback;
    }

    // The first argument selects which group of settings is fetched.
    protected String fetchInfo(String... directions) {

        // Calling with no arguments throws ArrayIndexOutOfBoundsException, and a null first
        // argument throws NullPointerException at the first contentEquals.
        String direction = directions[0];

        // contentEquals is case-sensitive. A direction matching none of the four branches fetches
        // nothing, so saveInfo saves nothing but still calls the callback.
        if (direction.contentEquals("all")) {
            infoA = Classes.fetchSupportXml();
            infoB = Classes.fetchSubscriptionXml();
            infoC = Classes.fetchHomeSmartBannerXml();
            infoD = Classes.fetchHomeProductBannerXml();
            infoE = Classes.fetchOnboardingQuestionsXml();
            infoF = Classes.fetchForceUpdateXml();
            infoG = Classes.fetchChangeLogXml();
            infoH = Classes.fetchUncompletedPurchaseFeedbackXml();
            infoI = Classes.fetchMenuSmartBanner();
            infoJ = Classes.fetchLockPodcastSmartBannerXml();
            infoK = Classes.fetchPodcastListSmartBanner();
            infoL = Classes.fetchMyPodcastsSmartBanner();
            infoM = Classes.fetchMyPodcastTourGuide();
            infoO = Classes.fetchProXml();
            infoP = Classes.fetchProfileSmartBannerXml();
            infoQ = Classes.fetchConfigXml();
            infoN = Classes.fetchReferralXml();
            infoR = Classes.fetchDiscoverXml();
            infoS = Classes.fetchExtraXml();

        } else if (direction.contentEquals("Library")) {
            // Example: "Library" fills only infoM and infoL, so saveInfo can reach only
            // savePageGuidesXml and saveSettingC.
            infoM = Classes.fetchMyPodcastTourGuide();
            infoL = Classes.fetchMyPodcastsSmartBanner();
        } else if (direction.contentEquals("Discover")) {
            infoK = Classes.fetchPodcastListSmartBanner();
            infoR = Classes.fetchDiscoverXml();

        } else if (direction.contentEquals("Referral")) {
            infoN = Classes.fetchReferralXml();
        }

        // The result is always the empty string; the fetched data travels through the fields
        // instead.
        return "";
    }

    protected void saveInfo(String result) {
        super.onPostExecute(result);
        // Each save sits in its own try block, so a failing save is silently dropped and the later
        // saves still run. A field set to null by a fetch throws at isEmpty inside its block and
        // is skipped the same way.
        try {
            if (!infoA.isEmpty()) AppUtils.saveSettingH(infoA);
        } catch (Exception e) {
        }
        try {
            if (!infoB.isEmpty()) AppUtils.saveSettingG(infoB);
        } catch (Exception ignored) {
        }
        try {
            if (!infoC.isEmpty()) AppUtils.saveSettingW(infoC);
        } catch (Exception ignored) {
        }
        try {
            if (!infoD.isEmpty()) AppUtils.saveSettingX(infoD);
        } catch (Exception ignored) {
        }
        try {
            if (!infoE.isEmpty()) AppUtils.saveSuggestionsXml(infoE);
        } catch (Exception ignored) {
        }
        try {
            if (!infoF.isEmpty()) AppUtils.saveFeatureGuidesXml(infoF);
        } catch (Exception ignored) {}
        try {
            if (!infoG.isEmpty()) AppUtils.saveSequenceGuidesXml(infoG);
        } catch (Exception ignored) {}
        try {
            if (!infoH.isEmpty()) AppUtils.saveSettingI(infoH);
        } catch (Exception e) {
        }
        try {
            if (!infoI.isEmpty()) AppUtils.saveSettingB(infoI);
        } catch (Exception e) {
        }
        try {
            if (!infoJ.isEmpty()) AppUtils.saveLockBannersXml(infoJ);
        } catch (Exception e) {
        }
        try {
            if (!infoK.isEmpty()) AppUtils.savePodcastListBannersXml(infoK);
        } catch (Exception e) {
        }
        try {
            if (!infoL.isEmpty()) AppUtils.saveSettingC(infoL);
        } catch (Exception e) {
        }
        try {
            if (!infoM.isEmpty()) AppUtils.savePageGuidesXml(infoM);
        } catch (Exception e) {
        }
        try {
            if (!infoN.isEmpty()) AppUtils.saveSettingF(infoN);
        } catch (Exception e) {
        }
        try {
            if (!infoO.isEmpty()) AppUtils.saveSettingQ(infoO);
        } catch (Exception e) {
        }
        try {
            if (!infoQ.isEmpty()) AppUtils.saveSettingN(infoQ);
        } catch (Exception e) {
        }
        try {
            if (!infoP.isEmpty()) AppUtils.saveProfileBannersXml(infoP);
        } catch (Exception e) {
        }
        try {
            if (!infoR.isEmpty()) AppUtils.saveDiscoverXml(infoR);
        } catch (Exception e) {
        }
        try {
            if (!infoS.isEmpty()) AppUtils.saveSettingP(infoS);
        } catch (Exception e) {
        }

        // The callback always gets an empty string, whether or not any save succeeded, and is
        // skipped when it is null.
        if (callback != null) {
            callback.onComplete("");
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchInfo((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The value is the empty string returned by fetchInfo.
        saveInfo((String) o);
    }
}
