/*
 * A full-screen activity that shows one interstitial ad described by its launch intent. onCreate
 * reads the image URL, target URL, ad id and campaign id from the intent extras, builds an
 * ActionRequest from the two ids, and then builds the views in code. Each resume reports a view,
 * and each tap on the image opens the target URL and reports a click. Both reports go through the
 * client held by RatinAds, which must already be initialised, and their responses are ignored. The
 * close button simply finishes the activity.
 */
package agency.ratin.ratinads;

import agency.ratin.ratinads.network.AdActionsListener;
import agency.ratin.ratinads.network.models.ActionRequest;
import agency.ratin.ratinads.network.models.ActionResponse;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InterstitialActivity extends AppCompatActivity implements AdActionsListener {

    ConstraintLayout container;
    FrameLayout.LayoutParams layoutParams, closeButtonParams, isAdParams;
    ImageView closeButton, isAd;
    FrameLayout layout;
    /**
     * Both strings are overwritten in onCreate with the values from the intent extras.
     */
    String imageCover = "", targetURL = "";
    Integer adId = 0, campaignId = 0;

    /**
     * Builds the layout in code. dp is the display density, so with density 3 the close button is
     * 72 px square with 36 px margins.
     */
    private void createViews() {
        float dp = Resources.getSystem().getDisplayMetrics().density;
        container = new ConstraintLayout(this);
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        closeButtonParams = new FrameLayout.LayoutParams((int) (24 * dp), (int) (24 * dp));
        closeButtonParams.leftMargin = (int) (12 * dp);
        closeButtonParams.topMargin = (int) (12 * dp);
        closeButton = new ImageView(this);
        closeButton.setLayoutParams(closeButtonParams);
        // Closing only finishes the activity; no report is sent.
        closeButton.setOnClickListener((e) -> finish());
        // Context.getDrawable exists only from API 21, so older devices load the drawable through
        // Resources instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closeButton.setImageDrawable(getDrawable(R.drawable.close));
        } else {
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.close));
        }

        isAdParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        isAd = new ImageView(this);
        isAd.setLayoutParams(isAdParams);
        isAd.setOnClickListener((e) -> {
            goToTarget();
        });
        // The sample_is drawable is shown while the cover image is loading.
        Picasso.get().load(imageCover)
                .placeholder(R.drawable.sample_is)
                .into(isAd);
        layout = new FrameLayout(this);
        layout.setLayoutParams(layoutParams);
        layout.addView(isAd);
        // Added after the image so the close button is drawn on top of it.
        layout.addView(closeButton);
        container.addView(layout);
    }

    /**
     * If no app can open the target URL, startActivity throws and the click report is skipped.
     */
    private void goToTarget() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(targetURL));
        try {
            startActivity(intent);
            onClicked(request);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClicked(ActionRequest request) {
        // Sends a new ActionRequest with the same advertise and campaign values; the response and
        // any failure are both ignored.
        RatinAds.getClient().services()
                .click(new ActionRequest(request.getAdvertise(), request.getCampaign()))
                .enqueue(new Callback<ActionResponse>() {
                    @Override
                    public void onResponse(Call<ActionResponse> call, Response<ActionResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<ActionResponse> call, Throwable t) {

                    }
                });
    }

    ActionRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras come back as null strings and as ids of 0.
        imageCover = getIntent().getStringExtra("IMAGE_URL");
        targetURL = getIntent().getStringExtra("TARGET_URL");
        adId = getIntent().getIntExtra("ADVERTISEMENT_ID", 0);
        campaignId = getIntent().getIntExtra("CAMPAIGN_ID", 0);

        // An empty or missing image URL is replaced with the default cover.
        if (imageCover == null || imageCover.equals(""))
            imageCover = "http://pic.adserver.example/advertise/cover/default.jpg";
        request = new ActionRequest(adId, campaignId);

        createViews();
        setContentView(container);
        // Hides the status bar so the ad fills the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // getSupportActionBar returns null when the theme has no action bar, and the
        // NullPointerException that follows is swallowed.
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and again on every return, such as coming back from the target
        // page, so a single showing can report several views.
        onViewed(request);
    }

    @Override
    public void onViewed(ActionRequest request) {
        // Like onClicked, this sends a copy of the request and ignores the outcome.
        RatinAds.getClient().services()
                .view(new ActionRequest(request.getAdvertise(), request.getCampaign()))
                .enqueue(new Callback<ActionResponse>() {
                    @Override
                    public void onResponse(Call<ActionResponse> call, Response<ActionResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<ActionResponse> call, Throwable t) {

                    }
                });
    }


}
