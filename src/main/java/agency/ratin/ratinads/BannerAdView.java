/*
 * A banner ad view that starts hidden, fetches one ad through BaseRepo while it is being built,
 * and shows itself once the fetch succeeds. The constructor runs init, which sizes the cover image
 * from the banner size and the display density and then calls load. The fetch callback stores the
 * cover and target URLs and the action request, sets isAdReady, loads the image and makes the view
 * visible. View and click reports go to the repo only after isAdReady is set, so earlier calls are
 * dropped.
 */
package agency.ratin.ratinads;

import agency.ratin.ratinads.controller.AdRepoCallback;
import agency.ratin.ratinads.controller.BaseRepo;
import agency.ratin.ratinads.network.AdActionsListener;
import agency.ratin.ratinads.network.models.ActionRequest;
import agency.ratin.ratinads.network.models.AdRequest;
import agency.ratin.ratinads.network.models.AdResponse;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

public class BannerAdView extends FrameLayout implements Ad, AdResponseCallback<BannerAdView>, AdActionsListener {

    public static final int BANNER_SMALL = 0, BANNER_LARGE = 1;
    ImageView cover;
    FrameLayout.LayoutParams coverParams;

    String targetPath, coverPath;


    /**
     * Used when the view is created in code: type is set before init, and because init gets no
     * attributes here, its attribute read keeps this value as the default.
     */
    public BannerAdView(Context context, BannerSize size) {
        super(context);
        if (size == BannerSize.SMALL) {
            this.type = BANNER_SMALL;
        } else {
            this.type = BANNER_LARGE;
        }
        init(null);
    }

    /**
     * Opens the target URL with whatever app handles ACTION_VIEW. If startActivity throws, for
     * example because no app can open the URL, the click is not reported.
     */
    private void goToTarget() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(targetPath));
        try {
            getContext().startActivity(intent);
            onClicked(request);
        } catch (Exception e) {
        }
    }


    /**
     * Used when the view is inflated from layout XML: a banner_size attribute there overrides the
     * default small size.
     */
    public BannerAdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    BaseRepo repo;
    Integer type = BANNER_SMALL;
    /**
     * Set only by onAdReady, and checked before every view and click report.
     */
    boolean isAdReady = false;
    /**
     * Null until an ad is fetched; it is then built from the ad's id and campaign id.
     */
    ActionRequest request;

    private void init(@Nullable AttributeSet attrs) {
        // The view stays hidden until a fetch succeeds.
        this.setVisibility(GONE);
        repo = new BaseRepo(getContext());
        TypedArray typedArray =
                getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BannerAdView, 0, 0);
        cover = new ImageView(getContext());

        try {
            // When the attribute is absent this falls back to the current type, which keeps the
            // value set by the size constructor.
            type = typedArray.getInteger(R.styleable.BannerAdView_banner_size, type);
        } finally {
            typedArray.recycle();
        }

        // dp is the display density. With density 2.75, a large banner is 880 x 275 px.
        if (type == BANNER_LARGE) coverParams =
                new LayoutParams((int) (320 * dp), (int) (100 * dp));
        else coverParams = new LayoutParams((int) (320 * dp), (int) (50 * dp));


        cover.setLayoutParams(coverParams);
        // The fetch is asynchronous, so the cover is added to the view below before any image has
        // arrived.
        load();
        this.addView(cover);

        // Report a view once the first layout pass has happened, then stop listening
        vtoListner = () -> {
            if (isVisible()) onViewed(request);
            getViewTreeObserver().removeOnGlobalLayoutListener(vtoListner);
        };
        getViewTreeObserver().addOnGlobalLayoutListener(vtoListner);
        // Also checks once right away; until the ad is ready, onViewed returns without reporting
        // anything.
        if (isVisible()) onViewed(request);

    }


    ViewTreeObserver.OnGlobalLayoutListener vtoListner;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Reports a view on each draw pass, and onViewed drops it until the ad is ready.
        onViewed(request);
    }

    public enum BannerSize {SMALL, LARGE}

    /**
     * Read from the system resources, not this view's context.
     */
    float dp = Resources.getSystem().getDisplayMetrics().density;

    @Override
    public void error(String m) {
        onError(m);
    }

    /**
     * Returns true only when the view is shown and its visible rectangle lies entirely within the
     * display's pixel bounds. For example, on a 1080 x 2340 screen a rectangle spanning y 2300 to
     * 2400 fails the check.
     */
    public boolean isVisible() {
        if (!isShown()) return false;

        Rect actualPosition = new Rect();
        this.getGlobalVisibleRect(actualPosition);

        DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
        Rect screen = new Rect(0, 0, displaymetrics.widthPixels, displaymetrics.heightPixels);

        return screen.contains(actualPosition);
    }


    @Override
    public void load() {
        // Type 0 asks for the 320x50 format; any other value asks for 320x100.
        String bannerSize = type == BANNER_SMALL ? "BANNER_320X50" : "BANNER_320X100";
        AdRequest request = new AdRequest(bannerSize, 222L, 222L);
        repo.load(request, new AdRepoCallback() {
            @Override
            public void onAdFetched(AdResponse ad) {
                targetPath = ad.getUrl();
                coverPath = ad.getCover();
                BannerAdView.this.request = new ActionRequest(ad.getId(), ad.getCampaignId());
                // onAdReady sets isAdReady and starts the image load before the view is made
                // visible.
                onAdReady(BannerAdView.this);
                setVisibility(VISIBLE);
            }

            @Override
            public void onError(String errorMessage) {
                // Errors are only logged, through onError.
                BannerAdView.this.error(errorMessage);
            }
        });
    }

    @Override
    public void onClicked(ActionRequest request) {
        if (!isAdReady) return;
        repo.click(request);
    }

    @Override
    public void onError(String message) {
        Log.e("RATIN_ADS", "onError: " + message);
    }

    @Override
    public void onViewed(ActionRequest request) {
        if (!isAdReady) return;
        repo.view(request);
    }

    @Override
    public void show() {
        Picasso.get().load(this.coverPath).into(cover);
        cover.setOnClickListener((e) -> goToTarget());
    }

    @Override
    public void onAdReady(BannerAdView ad) {
        isAdReady = true;
        show();
    }
}
