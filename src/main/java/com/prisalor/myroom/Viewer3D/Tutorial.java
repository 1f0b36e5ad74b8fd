/*
 * Runs a timed, step-by-step helper overlay with a Handler that reruns nextStep every
 * AnimationDelay ms. Each run can slide the helper box in and arm a tap that shows the current
 * step's text and advances animationState. The helper taps, the skip button and the finish step
 * all switch the same three views through setTutorialVisible and setTutorialGone. The loop stops
 * in three cases: the value from Settings.getTutorialWarns is 2 or more, the activity is
 * destroyed, or animationState passes finishTutorial, which hides the helper one delay later.
 */
package com.prisalor.myroom.Viewer3D;

import android.os.Handler;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prisalor.myroom.R;
import com.prisalor.myroom.Settings;

public class Tutorial {
    /**
     * Fetched once when the class loads; goBackMenu uses it to reset the edit mode.
     */
    static MyApplication myApp = MyApplication.getInstance();
    GLExteriorActivity eactivity;
    private ViewGroup buildMenuContainer;
    private ViewGroup designMenuContainer;
    private View buildMenuBtn;
    private RelativeLayout tutorialBox;
    private ImageView bennyBox;
    private TextView chatb;


    private View skipTutorial;
    static final String TAG = "MyRoom";

    /**
     * Indices into stepTexts that animationState walks through; any value above finishTutorial
     * ends the tutorial on the next run.
     */
    static final int roomTutorial = 0, resizeTutorial = 1, doorTutorial = 2, removeTutorial = 3, paintWallTutorial = 4, finishTutorial = 5;
    // The text of each step, by its index above.
    static final int[] stepTexts = { R.string.tutorialRoom, R.string.tutorialResize, R.string.tutorialDoor,
            R.string.tutorialRemove, R.string.tutorialPaintWall, R.string.tutorialFinish };

    final float speed = 0.1f;
    /**
     * Both in milliseconds: the gap between runs of nextStep and the length of the slide-in.
     */
    final int AnimationDelay = 4000, slideInDuration = 2000;
    /**
     * Lets the next run of nextStep slide the helper in; that run sets it back to false.
     */
    boolean allowAnimation = true;
    boolean checkedWarnsLimit = false;
    /**
     * warnslimit is filled on the first TutorialWarnsLimit call, and checkedWarnsLimit keeps later
     * calls from reading Settings again.
     */
    int animationState = 0, warnslimit;
    Handler handler = new Handler();
    /**
     * Target x of the slide, replaced by getMaxPosition before each slide; onAnimationEnd and
     * shrinkBenny restore the box to it.
     */
    private float xPos = 300;
    boolean allowDissap = false;


    public Tutorial(GLExteriorActivity activity) {
        eactivity = activity;

        buildMenuContainer = (ViewGroup) eactivity.findViewById(R.id.buildMenuContainer);
        designMenuContainer = (ViewGroup) eactivity.findViewById(R.id.designMenuContainer);
        buildMenuBtn = eactivity.findViewById(R.id.addButtonLayout);
        tutorialBox = (RelativeLayout) eactivity.findViewById(R.id.tutorialBox);
        bennyBox = (ImageView) tutorialBox.findViewById(R.id.bennybox);
        chatb = (TextView) tutorialBox.findViewById(R.id.chatbub);
        skipTutorial = (Button) tutorialBox.findViewById(R.id.closeBen);

        skipTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTutorialGone();
                // 15 is above finishTutorial (5), so the next run calls tutorialFinished instead
                // of showing a step.
                animationState = 15;
            }
        });
        // Until a step slides in, a tap on the helper hides it.
        GoneClickListener();

        // The first step is checked 4000 ms after construction.
        handler.postDelayed(nextStep, AnimationDelay);
    }

    /**
     * Runs every AnimationDelay while the helper may still show. A step the user has reached
     * (allowAnimation) slides the helper in, and a tap on it shows that step's text; after the
     * last step the helper goes. It ends with its screen.
     */
    private final Runnable nextStep = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting ends the loop; a false limit check has already
            // hidden the helper.
            if (!TutorialWarnsLimit() || eactivity.isDestroyed())
                return;
            if (animationState > finishTutorial) {
                tutorialFinished();
                return;
            }
            if (allowAnimation) {
                allowAnimation = false;
                setTutorialVisible();
                xPos = getMaxPosition();
                TranslateAnimation slideIn = new TranslateAnimation(0, xPos, 0, 0);
                slideIn.setDuration(slideInDuration);
                addAnimationListen(slideIn);
                tutorialBox.startAnimation(slideIn);
                // The text index moves on only when the helper is tapped, so the same step stays
                // armed until then.
                NextMessageClickListener(stepTexts[animationState]);
            }
            // Keeps polling so the finish and limit checks run again after each tap.
            handler.postDelayed(this, AnimationDelay);
        }
    };

    void GoneClickListener() {
        bennyBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setTutorialGone();
            }
        });

    }

    /**
     * The first tap shows resid's text and advances animationState, then swaps in the hide
     * listener so a second tap hides the helper.
     */
    void NextMessageClickListener(@StringRes final int resid) {
        allowDissap = false;
        bennyBox.setOnClickListener(null);
        bennyBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                chatb.setText(eactivity.getResources().getText(resid));
                showTutorial();
                animationState++;
                allowDissap = true;
                bennyBox.setOnClickListener(null);
                GoneClickListener();
            }
        });
    }


    /**
     * Toggles size: a box at full scale or more goes to half scale at x 25; a smaller one returns
     * to full scale at xPos.
     */
    private void shrinkBenny() {

        if (tutorialBox.getScaleX() >= 1) {
            tutorialBox.setScaleX(0.5f);
            tutorialBox.setScaleY(0.5f);
            tutorialBox.setX(25);
        } else {
            tutorialBox.setScaleX(1f);
            tutorialBox.setScaleY(1f);
            tutorialBox.setX(xPos);
        }
    }

    public void setTutorialVisible() {

        chatb.setVisibility(View.VISIBLE);
        bennyBox.setVisibility(View.VISIBLE);
        skipTutorial.setVisibility(View.VISIBLE);

    }

    public void setTutorialGone() {

        chatb.setVisibility(View.GONE);
        bennyBox.setVisibility(View.GONE);
        skipTutorial.setVisibility(View.GONE);
    }

    private void showTutorial() {
        setTutorialVisible();
    }

    private float getMaxPosition() {
        int screenWidth = eactivity.getWindow().getDecorView().getWidth();
        View tutorialBoxView = eactivity.findViewById(R.id.tutorialBox);
        // Centres the box horizontally, measured with its views shown. For example, a 1080 px
        // screen and a 400 px box give 540 - 200 = 340. The screen width is 0 before layout has run.
        tutorialBoxView.measure(0, 0);
        return screenWidth / 2 - tutorialBoxView.getMeasuredWidth() / 2;
    }

    /**
     * For example, a stored value of 2 hides the views and returns false, and 1 returns true.
     */
    public boolean TutorialWarnsLimit() {
        if (!checkedWarnsLimit) {
            warnslimit = Settings.getTutorialWarns(eactivity);
            checkedWarnsLimit = true;
        }

        if (warnslimit >= 2) {
            setTutorialGone();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Hides the back button and both menu containers, shows the menu button unselected and sets
     * the edit mode to NONE.
     */
    void goBackMenu() {
        eactivity.findViewById(R.id.backBtn).setVisibility(View.GONE);
        buildMenuBtn.setSelected(false);
        buildMenuBtn.setVisibility(View.VISIBLE);
        buildMenuContainer.setVisibility(View.GONE);
        designMenuContainer.setVisibility(View.GONE);
        myApp.setEditMode(Constants.EDIT_MODE.NONE);


    }

    void tutorialFinished() {
        // Passing null drops every pending post on this handler, including nextStep, so no further
        // step can start; only the delayed hide below stays queued.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setTutorialGone();
            }
        }, AnimationDelay);


    }

    void addAnimationListen(TranslateAnimation slideIn) {
        // setX(0) puts the view at the left edge so the 0-to-xPos translation starts there; a
        // TranslateAnimation moves only the drawing, so onAnimationEnd then moves the view itself
        // to xPos.
        slideIn.setFillEnabled(true);
        tutorialBox.setX(0);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Leaves all three views visible as the slide begins.
                setTutorialGone();
                setTutorialVisible();


            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tutorialBox.setX(xPos);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
