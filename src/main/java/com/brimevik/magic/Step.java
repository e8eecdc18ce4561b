/*
 * Shows one item as a sequence of steps, each with a frame-by-frame animation, technique overlay
 * images, a description and a step counter, moved through with Previous, Next and Replay buttons.
 * The item's JSON and images come from bundled assets and drawables when is_base is set, and
 * otherwise from files under Utils.getStoragePath. changeStepContent rebuilds the shared
 * allFrameFiles list for the chosen step, and animateStepContent then plays that list with a
 * Timer, so it must run after the list is filled. onClick cancels any running animation, moves
 * currentStep, and restarts from frame zero. Optional looping music starts on each resume and
 * stops on pause.
 */
package com.brimevik.magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Step extends Activity implements View.OnClickListener {

    static final int NONE = 0;
    static final int REQUEST_TAKE_PHOTO = 1;
    String mCurrentPhotoPath;
    private ImageButton next_button;
    private ImageButton previous_button;
    private ImageButton replay_button;
    private TextView counter;
    private TextView title;
    private ImageView bgImage;
    private ImageView techImage;
    private ImageView extraTechImage;
    private ImageView itemExtraTechImage;
    /**
     * Numeric item id, used both in the JSON file name and as the "i_<ident>_" prefix of every
     * image name.
     */
    private int ident;
    /**
     * Selects the content source: app assets and drawables when true, files in the storage
     * directory when false.
     */
    private boolean is_base;
    private JSONObject item;
    /**
     * Zero-based index into the item's "steps" array.
     */
    private int currentStep = 0;
    public static final String AOI_IMAGE_PATH = "aoi_image_path";
    private Timer timer;
    private BackgroundSound bgSound;
    private InterstitialAd interstitial;
    private TextView descriptionView;
    /**
     * Milliseconds between animation frames; 500 unless the "speed" preference overrides it.
     */
    private int duration = 500;
    private boolean soundStatus;
    /**
     * Index of the next frame to show; the timer task advances it on the UI thread.
     */
    private int currentFrame = 0;
    private int stepsCount = 0;
    /**
     * Holds drawable names when is_base is set and absolute jpeg paths otherwise, so the animation
     * reads each entry according to the same flag.
     */
    private ArrayList<String> allFrameFiles = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.step_info);

        // Load an ad into the AdMob banner view.
        AdView adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Intent intent = getIntent();
        this.ident = intent.getIntExtra("ident", 0);
        this.is_base = intent.getBooleanExtra("is_base", false);
        this.item = parseJsonListData(this.ident, this.is_base);

        this.previous_button = findViewById(R.id.preview);
        this.next_button = findViewById(R.id.next);
        this.replay_button = findViewById(R.id.replay);
        this.counter = findViewById(R.id.steps_counter);
        this.title = findViewById(R.id.title);
        this.bgImage = findViewById(R.id.img);
        this.itemExtraTechImage = findViewById(R.id.item_extra_tech_img);
        this.techImage = findViewById(R.id.tech_img);
        this.extraTechImage = findViewById(R.id.extra_tech_img);
        this.descriptionView = findViewById(R.id.description);

        this.previous_button.setOnClickListener(this);
        this.next_button.setOnClickListener(this);
        this.replay_button.setOnClickListener(this);

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The speed preference is stored as a string, so it is parsed here; the current value is
        // passed as the default so an unset key keeps 500.
        this.duration = Integer.parseInt(sharedPref.getString("speed", Integer.toString(this.duration)));
        this.soundStatus = sharedPref.getBoolean("sound", false);


        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // All four image views share this one LayoutParams object, so each becomes a square with
        // the screen width as its side, for example 1080x1080 on a 1080-pixel-wide screen, and the
        // layered images line up.
        ViewGroup.LayoutParams params = bgImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = displayMetrics.widthPixels;
        bgImage.setLayoutParams(params);
        itemExtraTechImage.setLayoutParams(params);
        techImage.setLayoutParams(params);
        extraTechImage.setLayoutParams(params);


        try {

            // If parsing failed, item is null and this throws; the catch below then leaves the
            // screen without step content.
            stepsCount = this.item.getJSONArray("steps").length();
            this.title.setText(this.item.getString("name"));

            if(this.is_base) {
                Resources res = getResources();
                // getIdentifier returns 0 when no drawable has that name, hence the check for a
                // positive id.
                int resID = res.getIdentifier("i_"+ident+"_eti", "drawable", getPackageName());
                if(resID > 0) {
                    this.itemExtraTechImage.setImageResource(resID);
                }
            } else {
                File image = new File(Utils.getStoragePath(Step.this), "i_"+ident+"_eti.jpeg");
                if(image.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(new File(Utils.getStoragePath(Step.this), "i_"+ident+"_eti.jpeg").getAbsolutePath());
                    this.itemExtraTechImage.setImageBitmap(bm);
                }
            }

            // Fills allFrameFiles, which the animation started on the next line depends on.
            changeStepContent(0);
            animateStepContent();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_AD_UNIT_ID");

        // Create ad request.
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();

        // Begin loading interstitial.
        interstitial.loadAd(interstitialAdRequest);
    }

    public void displayInterstitial() {

        SharedPreferences sp = getSharedPreferences("AppOfTheDayUser",
                Context.MODE_PRIVATE);
        // A missing key yields -1, so the interstitial is skipped only when the stored value is
        // exactly 1, and only if it has finished loading.
        int user = sp.getInt("AppOfTheDayUser", -1);

        if(user !=1) {
              // Is the interstitial loaded?
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        }

    }

    /**
     * Picks "<ident>_<language>.json", for example "7_de.json" under a German locale, and falls
     * back to "7_en.json" if that name is absent, then returns its "item" object. Any failure is
     * logged and null is returned.
     */
    public JSONObject parseJsonListData(int ident, boolean is_base) {

        JSONObject item = null;

        try {
            InputStream is;
            if (is_base) {

                String fName = Integer.toString(ident) + "_" + Locale.getDefault().getLanguage() + ".json";
                // list("") gives the names at the asset root, so a localized file is found only if
                // it sits there.
                List<String> jsonFiles = Arrays.asList(getAssets().list(""));
                if (!jsonFiles.contains(fName)) {

                    fName = Integer.toString(ident) + "_en.json";
                }


                is = getAssets().open(fName);
            } else {

                File jsonFile = new File(Utils.getStoragePath(Step.this), Integer.toString(ident) + "_" + Locale.getDefault().getLanguage() + ".json");
                if (!jsonFile.exists()) {
                    jsonFile = new File(Utils.getStoragePath(Step.this), Integer.toString(ident) + "_en.json");
                }
                Log.e("FILENAME JSON 0", Integer.toString(ident) + "_en.json");
                Log.e("FILENAME JSON 1", Integer.toString(ident) + "_" + Locale.getDefault().getLanguage() + ".json");

                is = new FileInputStream(jsonFile);
            }


            JSONObject json = Utils.parseJSONFile(is);
            item = json.getJSONObject("item");
            item.put("is_base", true);
            Log.e("JSON", item.toString());

        } catch (Exception ex) {
            Log.e("JSON PARCE ERROR", ex.getMessage());
        }

        return item;
    }

    /**
     * For each frame the image name is "i_<ident>_<step_number>_<sort_order>", for example i_7_2_3
     * as a drawable or i_7_2_3.jpeg as a file. Frames with no matching image are skipped silently.
     * A bad index or missing JSON key throws, and every caller catches it.
     */
    private void changeStepContent(int next_step) throws Exception {

        // The timer task reads this field on each tick, so assigning a new list drops the previous
        // step's frames.
        allFrameFiles = new ArrayList<String>();
        Resources res = getResources();
        JSONObject step = item.getJSONArray("steps").getJSONObject(next_step);
        JSONArray frames = step.getJSONArray("frames");
        Log.e("FRAMES", frames.toString());
        if (frames != null && frames.length() > 0) {
            for (int ii = 0; ii < frames.length(); ++ii) {

                if (this.is_base) {
                    int resID = res.getIdentifier("i_" + this.ident + "_" + step.get("step_number") + "_" + frames.getJSONObject(ii).getString("sort_order"), "drawable", getPackageName());
                    if (resID > 0) {
                        allFrameFiles.add("i_" + this.ident + "_" + step.get("step_number") + "_" + frames.getJSONObject(ii).getString("sort_order"));
                    }
                } else {
                    //add image path depending on sort_order
                    File image = new File(Utils.getStoragePath(Step.this), "i_" + this.ident + "_" + step.get("step_number") + "_" + frames.getJSONObject(ii).getString("sort_order") + ".jpeg");
                    if (image.exists()) {
                        allFrameFiles.add( new File(Utils.getStoragePath(Step.this), "i_" + this.ident + "_" + step.get("step_number") + "_" + frames.getJSONObject(ii).getString("sort_order") + ".jpeg").getAbsolutePath() );
                    }
                }
            }
        }


        // Shown one-based: index 0 of a 5-step item reads "1 of 5".
        this.counter.setText(Integer.toString(next_step + 1) +" of "+Integer.toString(stepsCount));
        // If no technique image exists for this step, the view keeps whatever image it showed
        // before.
        if(this.is_base) {
            int resID = res.getIdentifier("i_"+this.ident+"_"+step.get("step_number")+"_ti", "drawable", getPackageName());
            if(resID > 0) {
                this.techImage.setImageResource(resID);
            }
        } else {
            File techImageFile = new File(Utils.getStoragePath(Step.this), "i_"+this.ident+"_"+step.get("step_number")+"_ti.jpeg");
            if(techImageFile.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(new File(Utils.getStoragePath(Step.this), "i_"+this.ident+"_"+step.get("step_number")+"_ti.jpeg").getAbsolutePath());
                this.techImage.setImageBitmap(bm);
            }
        }

        if(this.is_base) {
            int resID = res.getIdentifier("i_"+this.ident+"_"+step.get("step_number")+"_eti", "drawable", getPackageName());
            if(resID > 0) {
                this.extraTechImage.setImageResource(resID);
            }
        } else {
            File extraTechImageFile = new File(Utils.getStoragePath(Step.this), "i_"+this.ident+"_"+step.get("step_number")+"_eti.jpeg");
            if(extraTechImageFile.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(extraTechImageFile.getAbsolutePath());
                this.extraTechImage.setImageBitmap(bm);
            }
        }

        // Descriptions of three characters or fewer are hidden. The length is measured before
        // trimming, and INVISIBLE keeps the view's space in the layout.
        if(step.getString("description").length() > 3) {
            this.descriptionView.setText(step.getString("description").trim());
            this.descriptionView.setVisibility(View.VISIBLE);
        } else {
            this.descriptionView.setVisibility(View.INVISIBLE);
        }
    }

    public void onClick(View v) {
        // Stops the current animation before any step change so two timers never drive the same
        // view.
        if(this.timer != null) {
            this.timer.cancel();
        }
        if (v == this.next_button) {

            // With 5 steps and currentStep at 4, the test 5 > 5 fails, so the view wraps to the
            // first step and offers the interstitial and the rate dialog.
            if(stepsCount > currentStep+1) {
                currentStep++;
            } else {
                currentStep = 0;

                displayInterstitial();

                RateDialog dialog = new RateDialog(this);
                dialog.showIfChecked();
            }
            try {
                changeStepContent(currentStep);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (v == this.previous_button) {
            // On the first step, Previous closes the activity instead of changing steps.
            if(currentStep > 0) {
                currentStep--;
                try {
                    changeStepContent(currentStep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                finish();
            }
        }
        // Replay needs no step change; it relies on the shared restart below, which replays the
        // current step from its first frame.
        if(v == this.replay_button) {
        }

        // Both Next and Previous also reach this line, so every click replays the shown step from
        // the start.
        currentFrame = 0;
        animateStepContent();
    }

    /**
     * Schedules a fixed-rate timer that fires at once and then every duration milliseconds. Each
     * tick is posted to the UI thread because it changes views. After the last frame, the timer
     * cancels itself and the final frame stays visible. If the step has no frames, no timer is
     * created.
     */
    public void animateStepContent() {

        if(allFrameFiles.size() > 0) {

            this.timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            try {
                                if(currentFrame < allFrameFiles.size()) {
                                    if (is_base) {
                                        Resources res = getResources();
                                        int resID = res.getIdentifier(allFrameFiles.get(currentFrame), "drawable", getPackageName());
                                        bgImage.setImageResource(resID);
                                    } else {
                                        File image = new File(allFrameFiles.get(currentFrame));
                                        if (image.exists()) {
                                            Bitmap bm = BitmapFactory.decodeFile(allFrameFiles.get(currentFrame));
                                            bgImage.setImageBitmap(bm);
                                        }
                                    }
                                    // Advanced only after a successful display; an exception
                                    // leaves the index unchanged for the next tick.
                                    currentFrame++;
                                } else {
                                    if(timer!=null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }, 0, this.duration);
        }
    }

    /**
     * The player is created on the UI thread in onPreExecute and started in doInBackground. Both
     * doInBackground and stopMusic are synchronized on the task, so a stop cannot interleave with
     * the start.
     */
    public class BackgroundSound extends AsyncTask<Void, Void, Void> {
        MediaPlayer mMediaPlayer;
        @Override
        protected void onPreExecute() {
            mMediaPlayer = MediaPlayer.create(Step.this, R.raw.music);
        }

        @Override
        protected synchronized Void doInBackground(Void... params) {
            // onPause may have stopped and released the player before this task ran.
            if (mMediaPlayer == null) {
                return null;
            }
            mMediaPlayer.setLooping(true);
            // Volume values above 1.0 act as full volume for both channels.
            mMediaPlayer.setVolume(100,100);
            mMediaPlayer.start();
            return null;
        }

        protected synchronized void stopMusic() {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Clearing the field lets a doInBackground that runs after the stop see null and
            // return.
            mMediaPlayer = null;
        }
    }

    /**
     * soundStatus is read once in onCreate, so changing the preference has no effect until the
     * activity is recreated.
     */
    public void onResume() {
        super.onResume();
        if(this.soundStatus) {
            // An AsyncTask can execute only once, so each resume creates a new task.
            this.bgSound = new BackgroundSound();
            this.bgSound.execute();
        }
    }

    public void onPause() {
        super.onPause();
        if(this.soundStatus) {
            this.bgSound.stopMusic();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

}
