package agency.ratin.ratinads.example;

import agency.ratin.ratinads.AdResponseCallback;
import agency.ratin.ratinads.InterstitialAd;
import agency.ratin.ratinads.RatinAds;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import xyz.foxinia.igdownloader.R;

/**
 * Example host: what an app does to show RatinAds, a banner from its layout and an interstitial.
 */
public class ExampleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the layout: the banner loads its ad as soon as it is inflated.
        RatinAds.init(this, "example-app-key", "xyz.foxinia.igdownloader");
        setContentView(R.layout.activity_example);
        new InterstitialAd(this, new AdResponseCallback<InterstitialAd>() {
            @Override
            public void onAdReady(InterstitialAd ad) {
                ad.show();
            }

            @Override
            public void onError(String message) {
                Log.e("Example", "interstitial: " + message);
            }
        }).load();
    }
}
