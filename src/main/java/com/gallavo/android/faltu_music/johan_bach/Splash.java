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

/**
 * Launch screen. It asks for consent info, may show the GDPR dialog, then loads an interstitial
 * while the animation plays and opens MainActivity once both are done.
 */
public final class Splash extends AppCompatActivity {

  private static final int settingsCode = 1;
  private static final String consentGrantedValue = "1";
  private SharedPreferences sharedPreferences;
  /**
   * Set when the ad load finished before the animation did; onAnimationEnd reads it and does the
   * navigation instead.
   */
  private boolean pendingNavigation;
  private HashMap _$_findViewCache;
  private final Animator.AnimatorListener animatorListener = (Animator.AnimatorListener)(new Animator.AnimatorListener() {
    public void onAnimationCancel(Animator animation) {
      String tag = Splash.TAG;
      Log.d(tag, "Animation canceled");
    }

    public void onAnimationEnd(Animator animation) {
      String tag = Splash.TAG;
      Log.d(tag, "Animation ended");
      // Navigation runs here only when the ad result came first; otherwise checkAnimationDone
      // already opened MainActivity.
      if (Splash.this.pendingNavigation) {
        ProgressBar progressBar = (ProgressBar)Splash.this._$_findCachedViewById(R.id.splashProgressBar);
        progressBar.setVisibility(8);
        Splash.this.openMainActivity();
      }

    }

    public void onAnimationRepeat(Animator animation) {
      String tag = Splash.TAG;
      Log.d(tag, "Animation repeat");
    }

    public void onAnimationStart(Animator animation) {
      String tag = Splash.TAG;
      Log.d(tag, "Animation start");
    }
  });
  /**
   * This value and consentGrantedValue are sent to InMobi as the "gdpr" field.
   */
  private static final String consentDeniedValue = "0";
  public Context context;
  private static final String TAG = "SplashScreen";

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.context = (Context)this;

    this.setContentView(R.layout.splash);
    // Full-screen window
    this.getWindow().setFlags(1024, 1024);
    // Tint the progress bar by hand on pre-Lollipop devices
    if (Build.VERSION.SDK_INT < 21) {
      ProgressBar progressBar = (ProgressBar)this._$_findCachedViewById(R.id.splashProgressBar);
      Drawable tempDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
      DrawableCompat.setTint(tempDrawable, ContextCompat.getColor(this, R.color.colorPrimary));
      ProgressBar tintedProgressBar = (ProgressBar)this._$_findCachedViewById(R.id.splashProgressBar);
      tintedProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(tempDrawable));
    }

    AppPreferences preferences = AppPreferences.INSTANCE;
    Context appContext = this.context;

    // Every launch resets the rate count to 0 in "userRate" and writes settingsCode under the
    // store key in "SETTING". Both writes use commit, so they are on disk before the consent
    // request starts.
    preferences.putStoredInt(appContext, preferences.getRateCountKey(), 0, "userRate");
    preferences = AppPreferences.INSTANCE;
    appContext = this.context;

    preferences.putStoredInt(appContext, preferences.getStoreKey(), Splash.settingsCode, "SETTING");
    SqliteDatabaseHelper.Companion.getInstance(this).closeDatabase();
    SharedPreferences localPreferences = this.getSharedPreferences("localPreferences", 0);
    this.sharedPreferences = localPreferences;
    // From here on everything runs from the consent callbacks; each path ends in either
    // showConsentDialog or loadInterstitialAd.
    this.requestConsentInfo();
  }

  private final void checkAnimationDone() {
    // Ad callbacks can arrive after the activity has finished; this guard keeps a dead splash from
    // starting MainActivity.
    if (!this.isFinishing()) {
      LottieAnimationView animationView = (LottieAnimationView)this._$_findCachedViewById(R.id.splashAnimation);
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

    preferences.putStoredInt((Context)this, preferences.getAdKey(), 1, "SETTING");
    Context appContext = this.context;

    this.startActivity(new Intent(appContext, MainActivity.class));
    // Finishing removes the splash from the back stack, so Back from MainActivity does not return
    // here.
    this.finish();
  }

  /**
   * True only while isFirstRun is missing or true and the permission check passes. API 23 and up
   * uses checkPermissions, older versions use checkLegacyPermissions. It is consulted only when
   * the consent update fails.
   */
  private final boolean shouldShowConsent() {
    boolean shouldShow = false;
    if (Build.VERSION.SDK_INT >= 23) {
      SharedPreferences preferences = this.sharedPreferences;

      if (!preferences.getBoolean("isFirstRun", true)) {
        return shouldShow;
      }

      PermissionChecker checker = PermissionChecker.INSTANCE;
      Context appContext = this.context;

      if (!checker.checkPermissions(appContext)) {
        return shouldShow;
      }
    } else {
      SharedPreferences preferences = this.sharedPreferences;

      if (!preferences.getBoolean("isFirstRun", true)) {
        return shouldShow;
      }

      PermissionChecker checker = PermissionChecker.INSTANCE;
      Context appContext = this.context;

      if (!checker.checkLegacyPermissions(appContext)) {
        return shouldShow;
      }
    }

    shouldShow = true;
    return shouldShow;
  }

  private final void showConsentDialog() {
    if (!this.isFinishing()) {
      Context appContext = this.context;

      final AlertDialog consentDialog = new MaterialAlertDialogBuilder(appContext, R.style.RoundedMaterialDialog)
          .setView(R.layout.dialog_gdpr)
          .setCancelable(false)
          .show();

      // findViewById on the dialog can return null, so each view is checked before use.
      TextView dialogText = (TextView)consentDialog.findViewById(R.id.dialogText);
      if (dialogText != null) {
        dialogText.setText(R.string.dialogContent);
      }

      dialogText = (TextView)consentDialog.findViewById(R.id.dialogText);
      if (dialogText != null) {
        dialogText.setMovementMethod(LinkMovementMethod.getInstance());
      }

      Button okButton = (Button)consentDialog.findViewById(R.id.dialogButtonOk);
      if (okButton != null) {
        okButton.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
          public final void onClick(View it) {
            consentDialog.dismiss();
            SharedPreferences preferences = Splash.this.sharedPreferences;

            // isFirstRun is cleared only here. Until OK is pressed, a failed consent update keeps
            // offering the dialog on later launches.
            preferences.edit().putBoolean("isFirstRun", false).apply();
            // OK records granted consent twice: for InMobi, and as PERSONALIZED in
            // ConsentInformation.
            Splash.this.sendGdprEvent(true, Splash.consentGrantedValue);
            ConsentInformation consentInformation = ConsentInformation.getInstance(Splash.this.getAppContext());
            consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
            if (!Splash.this.isFinishing()) {
              Splash.this.loadInterstitialAd();
            }

          }
        }));
      }

    }
  }

  private final void loadInterstitialAd() {
    LottieAnimationView animationView = (LottieAnimationView)this._$_findCachedViewById(R.id.splashAnimation);
    animationView.setVisibility(0);
    ProgressBar progressBar = (ProgressBar)this._$_findCachedViewById(R.id.splashProgressBar);
    if (progressBar != null) {
      progressBar.setVisibility(0);
    }

    ((LottieAnimationView)this._$_findCachedViewById(R.id.splashAnimation)).addAnimatorListener(this.animatorListener);
    ((LottieAnimationView)this._$_findCachedViewById(R.id.splashAnimation)).playAnimation();
    BaseApplication.adLoader.loadInterstitial((Context)this, (InterstitialAdLoadCallback)(new InterstitialAdLoadCallback() {
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        // On failure the slot is cleared so later screens see no ad, and navigation still goes
        // ahead; a failed load never blocks the app.
        Log.w(Splash.TAG + " Ads", "onAdFailedToLoad:" + loadAdError.getMessage());
        if (!Splash.this.isFinishing()) {
          BaseApplication.adLoader.setInterstitialAd((InterstitialAd)null);
          Splash.this.checkAnimationDone();
        }
      }

      @Override
      public void onAdLoaded(InterstitialAd interstitial) {
        super.onAdLoaded(interstitial);
        if (!Splash.this.isFinishing()) {
          Log.i(Splash.TAG + " Ads", "on InterstitialAdd Loaded");
          // Stored in the shared slot so later activities can show it.
          BaseApplication.adLoader.setInterstitialAd(interstitial);
          ResponseInfo info = interstitial.getResponseInfo();
          String responseId;
          if (info != null) {
            responseId = info.getResponseId();
          } else {
            responseId = null;
          }

          // The response id is attached to crash reports only when the SDK supplied one.
          if (responseId != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("interstitial_ad_response_id", responseId);
          }

          Splash.this.checkAnimationDone();
        }


      }
    }));
  }

  private final void requestConsentInfo() {
    ConsentInformation consentInformation = ConsentInformation.getInstance((Context)this);
    String[] publisherIds = new String[]{this.getString(R.string.publisher_id)};
    consentInformation.requestConsentInfoUpdate(publisherIds, (ConsentInfoUpdateListener)(new ConsentInfoUpdateListener() {
      @Override
      public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        Log.d(Splash.TAG, "onConsentInfoUpdated: Users consent status successfully updated");
        ConsentInformation currentInformation = ConsentInformation.getInstance((Context)Splash.this);
        if (currentInformation.isRequestLocationInEeaOrUnknown()) {
          switch (consentStatus) {
            case PERSONALIZED:
            case NON_PERSONALIZED:
              Log.i(Splash.TAG, "onConsentInfoUpdated: The user has already provided consent");
              Splash.this.sendGdprEvent(true, Splash.consentGrantedValue);
              Splash.this.loadInterstitialAd();
              break;
            case UNKNOWN:
              Log.i(Splash.TAG, "onConsentInfoUpdated: Consent status Unknown");
              Splash.this.showConsentDialog();
          }
        } else {
          // Outside this branch the status is forced to PERSONALIZED and InMobi gets
          // consentAvailable false with consentDeniedValue.
          Log.i(Splash.TAG, "onConsentInfoUpdated: Non EU user");
          currentInformation = ConsentInformation.getInstance(Splash.this.getAppContext());
          currentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
          Splash.this.sendGdprEvent(false, Splash.consentDeniedValue);
          Splash.this.loadInterstitialAd();
        }

      }

      @Override
      public void onFailedToUpdateConsentInfo(String errorDescription) {
        String tag = Splash.TAG;
        Log.i(tag, "onFailedToUpdateConsentInfo: User's consent status failed to update : " + errorDescription);
        if (Splash.this.shouldShowConsent()) {
          Splash.this.showConsentDialog();
        } else {
          Splash.this.sendGdprEvent(false, Splash.consentDeniedValue);
          Splash.this.loadInterstitialAd();
        }

      }
    }));
  }

  public final Context getAppContext() {
    Context appContext = this.context;

    return appContext;
  }

  /**
   * Any failure building or sending the JSON is logged and reported to Crashlytics. Callers go on
   * to load ads either way.
   */
  public final void sendGdprEvent(Boolean consentAvailable, String consentNeeded) {
    JSONObject inMobiConsent = new JSONObject();

    try {
      inMobiConsent.put("gdpr_consent_available", consentAvailable);
      inMobiConsent.put("gdpr", consentNeeded);
      InMobiConsent.updateGDPRConsent(inMobiConsent);
    } catch (Exception e) {
      e.printStackTrace();
      FirebaseCrashlytics.getInstance().recordException((Throwable)e);
    }

  }

  /**
   * Keys are boxed view ids. A null lookup is stored but reads as a miss, so it is looked up again
   * on the next call.
   */
  public View _$_findCachedViewById(int viewId) {
    if (this._$_findViewCache == null) {
      this._$_findViewCache = new HashMap();
    }

    View view = (View)this._$_findViewCache.get(viewId);
    if (view == null) {
      view = this.findViewById(viewId);
      this._$_findViewCache.put(viewId, view);
    }

    return view;
  }
}
