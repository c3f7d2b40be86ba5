/*
 * Shows the launch screen, settles ad consent, loads one interstitial ad and then hands over to
 * MainActivity. onCreate resets stored settings and asks the consent SDK for the user's status,
 * and the consent result leads to loadInterstitialAd, directly or after OK in the consent dialog.
 * That method starts the Lottie animation and the ad load together. Navigation waits for both: the
 * ad callback calls checkAnimationDone, which opens MainActivity at once if the animation has
 * stopped, or sets pendingNavigation so the animation-end listener does it. Consent outcomes are
 * also passed to InMobi mediation through sendGdprEvent.
 */
package com.gallavo.android.faltu_music.johan_bach;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gallavo.android.faltu_music.johan_bach.database.SqliteDatabaseHelper;

import java.util.HashMap;

import org.json.JSONObject;

public final class Splash extends AppCompatActivity {

  /**
   * Stored under the store key in the "SETTING" file on every launch.
   */
  private static final int settingsCode = 1;
  /**
   * Sent as the "gdpr" field when consent is known or given; consentDeniedValue is sent otherwise.
   */
  private static final String consentGrantedValue = "1";
  private SharedPreferences sharedPreferences;
  /**
   * Set only when the ad callback arrives while the animation is still playing, so the
   * animation-end listener knows it must navigate.
   */
  private boolean pendingNavigation;
  private HashMap<Integer, View> viewCache;
  /**
   * Only the end event does work; the other three events only log.
   */
  private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
    public void onAnimationCancel(Animator animation) {
      Log.d(Splash.TAG, "Animation canceled");
    }

    public void onAnimationEnd(Animator animation) {
      Log.d(Splash.TAG, "Animation ended");
      // If the animation ends before the ad callback, the flag is still false and nothing happens
      // here; the later callback then finds the animation stopped and navigates itself.
      if (Splash.this.pendingNavigation) {
        ProgressBar progressBar = (ProgressBar)Splash.this.findCachedViewById(R.id.splashProgressBar);
        progressBar.setVisibility(View.GONE);
        Splash.this.openMainActivity();
      }

    }

    public void onAnimationRepeat(Animator animation) {
      Log.d(Splash.TAG, "Animation repeat");
    }

    public void onAnimationStart(Animator animation) {
      Log.d(Splash.TAG, "Animation start");
    }
  };
  private static final String consentDeniedValue = "0";
  public Context context;
  private static final String TAG = "SplashScreen";

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stored for the dialog, preference and intent calls made later from callbacks.
    this.context = this;

    this.setContentView(R.layout.splash);
    // Full-screen window
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Tint the progress bar by hand on pre-Lollipop devices
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      ProgressBar progressBar = (ProgressBar)this.findCachedViewById(R.id.splashProgressBar);
      Drawable tempDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
      DrawableCompat.setTint(tempDrawable, ContextCompat.getColor(this, R.color.colorPrimary));
      progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(tempDrawable));
    }

    AppPreferences preferences = AppPreferences.INSTANCE;

    // Runs on every launch: the rate count in "userRate" goes back to 0 and the store key in
    // "SETTING" is set to 1.
    preferences.putStoredInt(this.context, preferences.getRateCountKey(), 0, "userRate");
    preferences.putStoredInt(this.context, preferences.getStoreKey(), Splash.settingsCode, "SETTING");
    // Closes the helper's database before consent and ad loading begin.
    SqliteDatabaseHelper.Companion.getInstance(this).closeDatabase();
    // Holds the "isFirstRun" flag that decides whether the consent dialog may still be shown.
    this.sharedPreferences = this.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
    this.requestConsentInfo();
  }

  /**
   * Called from both ad callbacks. Example: the ad loads while the animation runs, so the flag is
   * set and onAnimationEnd navigates later; the ad fails after the animation stopped, so
   * MainActivity opens at once.
   */
  private final void checkAnimationDone() {
    if (!this.isFinishing()) {
      LottieAnimationView animationView = (LottieAnimationView)this.findCachedViewById(R.id.splashAnimation);
      if (!animationView.isAnimating()) {
        Log.d(Splash.TAG, "Splash animation is stopped animating -> open next activity");
        this.openMainActivity();
      } else {
        this.pendingNavigation = true;
      }

    }
  }

  private final void openMainActivity() {
    AppPreferences preferences = AppPreferences.INSTANCE;

    // Stores 1 under the ad key in "SETTING" before leaving the splash screen.
    preferences.putStoredInt(this, preferences.getAdKey(), 1, "SETTING");

    this.startActivity(new Intent(this.context, MainActivity.class));
    // Finishing removes the splash from the back stack, and the isFinishing checks elsewhere then
    // stop a second navigation.
    this.finish();
  }

  /**
   * Returns true only while "isFirstRun" is still true (the default before any write) and the
   * PermissionChecker check passes. That check is checkPermissions on Android M and later, and
   * checkLegacyPermissions before that.
   */
  private final boolean shouldShowConsent() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!this.sharedPreferences.getBoolean("isFirstRun", true)) {
        return false;
      }

      if (!PermissionChecker.INSTANCE.checkPermissions(this.context)) {
        return false;
      }
    } else {
      if (!this.sharedPreferences.getBoolean("isFirstRun", true)) {
        return false;
      }

      if (!PermissionChecker.INSTANCE.checkLegacyPermissions(this.context)) {
        return false;
      }
    }

    return true;
  }

  private final void showConsentDialog() {
    if (!this.isFinishing()) {
      // Not cancelable, so back presses and outside taps cannot close it; the OK button is the way
      // on.
      final AlertDialog consentDialog = new MaterialAlertDialogBuilder(this.context, R.style.RoundedMaterialDialog)
          .setView(R.layout.dialog_gdpr)
          .setCancelable(false)
          .show();

      TextView dialogText = consentDialog.findViewById(R.id.dialogText);
      if (dialogText != null) {
        dialogText.setText(R.string.dialogContent);
      }

      dialogText = consentDialog.findViewById(R.id.dialogText);
      if (dialogText != null) {
        dialogText.setMovementMethod(LinkMovementMethod.getInstance());
      }

      Button okButton = consentDialog.findViewById(R.id.dialogButtonOk);
      if (okButton != null) {
        okButton.setOnClickListener(new View.OnClickListener() {
          public final void onClick(View it) {
            consentDialog.dismiss();
            // Clearing the flag means later consent-update failures skip the dialog and go
            // straight to the ad.
            Splash.this.sharedPreferences.edit().putBoolean("isFirstRun", false).apply();
            Splash.this.sendGdprEvent(true, Splash.consentGrantedValue);
            ConsentInformation.getInstance(Splash.this.getAppContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
            if (!Splash.this.isFinishing()) {
              Splash.this.loadInterstitialAd();
            }

          }
        });
      }

    }
  }

  /**
   * Starts the animation and the ad request together; the listener must be attached before
   * playAnimation so the end event is not missed.
   */
  private final void loadInterstitialAd() {
    LottieAnimationView animationView = (LottieAnimationView)this.findCachedViewById(R.id.splashAnimation);
    animationView.setVisibility(View.VISIBLE);
    ProgressBar progressBar = (ProgressBar)this.findCachedViewById(R.id.splashProgressBar);
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }

    animationView.addAnimatorListener(this.animatorListener);
    animationView.playAnimation();
    BaseApplication.adLoader.loadInterstitial(this, new InterstitialAdLoadCallback() {
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        Log.w(Splash.TAG + " Ads", "onAdFailedToLoad:" + loadAdError.getMessage());
        if (!Splash.this.isFinishing()) {
          // Clears any stored ad so later code sees that no interstitial is available.
          BaseApplication.adLoader.setInterstitialAd(null);
          Splash.this.checkAnimationDone();
        }
      }

      @Override
      public void onAdLoaded(InterstitialAd interstitial) {
        super.onAdLoaded(interstitial);
        if (!Splash.this.isFinishing()) {
          Log.i(Splash.TAG + " Ads", "on InterstitialAdd Loaded");
          BaseApplication.adLoader.setInterstitialAd(interstitial);
          ResponseInfo info = interstitial.getResponseInfo();
          String responseId = info != null ? info.getResponseId() : null;

          if (responseId != null) {
            // Records the response id with crash reports; skipped when the response info or its id
            // is null.
            FirebaseCrashlytics.getInstance().setCustomKey("interstitial_ad_response_id", responseId);
          }

          Splash.this.checkAnimationDone();
        }
      }
    });
  }

  private final void requestConsentInfo() {
    ConsentInformation consentInformation = ConsentInformation.getInstance(this);
    String[] publisherIds = new String[]{this.getString(R.string.publisher_id)};
    consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
      @Override
      public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        Log.d(Splash.TAG, "onConsentInfoUpdated: Users consent status successfully updated");
        ConsentInformation currentInformation = ConsentInformation.getInstance(Splash.this);
        // Outside the EEA with a known location, the user is marked personalized and a "0" event
        // is sent without asking.
        if (currentInformation.isRequestLocationInEeaOrUnknown()) {
          switch (consentStatus) {
            case PERSONALIZED:
            case NON_PERSONALIZED:
              Log.i(Splash.TAG, "onConsentInfoUpdated: The user has already provided consent");
              Splash.this.sendGdprEvent(true, Splash.consentGrantedValue);
              Splash.this.loadInterstitialAd();
              break;
            // UNKNOWN means no answer is stored yet, so the user must be asked through the dialog.
            case UNKNOWN:
              Log.i(Splash.TAG, "onConsentInfoUpdated: Consent status Unknown");
              Splash.this.showConsentDialog();
          }
        } else {
          Log.i(Splash.TAG, "onConsentInfoUpdated: Non EU user");
          ConsentInformation.getInstance(Splash.this.getAppContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
          Splash.this.sendGdprEvent(false, Splash.consentDeniedValue);
          Splash.this.loadInterstitialAd();
        }

      }

      @Override
      public void onFailedToUpdateConsentInfo(String errorDescription) {
        Log.i(Splash.TAG, "onFailedToUpdateConsentInfo: User's consent status failed to update : " + errorDescription);
        // Without fresh status, the dialog is shown only under the first-run and permission rules
        // of shouldShowConsent; otherwise the ad loads with a denied event.
        if (Splash.this.shouldShowConsent()) {
          Splash.this.showConsentDialog();
        } else {
          Splash.this.sendGdprEvent(false, Splash.consentDeniedValue);
          Splash.this.loadInterstitialAd();
        }

      }
    });
  }

  /**
   * Returns the activity itself as stored in onCreate, not the Application; it is null before
   * onCreate runs.
   */
  public final Context getAppContext() {
    return this.context;
  }

  /**
   * Builds {"gdpr_consent_available": consentAvailable, "gdpr": consentNeeded} and hands it to
   * InMobi. A failure while building or sending is printed and reported to Crashlytics instead of
   * being thrown.
   */
  public final void sendGdprEvent(Boolean consentAvailable, String consentNeeded) {
    JSONObject inMobiConsent = new JSONObject();

    try {
      inMobiConsent.put("gdpr_consent_available", consentAvailable);
      inMobiConsent.put("gdpr", consentNeeded);
      InMobiConsent.updateGDPRConsent(inMobiConsent);
    } catch (Exception e) {
      e.printStackTrace();
      FirebaseCrashlytics.getInstance().recordException(e);
    }

  }

  /**
   * The map is created on first use and keyed by view id. A missing view is stored as null, and
   * get then returns null, so that id is looked up again on the next call.
   */
  public View findCachedViewById(int viewId) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap<>();
    }

    View view = this.viewCache.get(viewId);
    if (view == null) {
      view = this.findViewById(viewId);
      this.viewCache.put(viewId, view);
    }

    return view;
  }
}
