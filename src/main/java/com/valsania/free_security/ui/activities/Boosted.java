/*
 * Plays a boost animation screen: each time the activity resumes, a background thread fills the
 * circular progress bar from 0 to 100 in about a second, then the hidden rocket scales into view
 * and bounces. bounceRocket chains two view animations through their end listeners and counts
 * their ends in the shared bounces field. After the fifth end it launches the rocket upward. When
 * the launch ends, the text flips to BOOSTED, the progress bar shrinks away and the activity
 * finishes itself. View changes are posted to the UI thread because the progress loop runs on a
 * worker thread.
 */
package com.valsania.free_security.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.valsania.free_security.R;

public class Boosted extends Activity {
    /**
     * Counts finished up and down moves of the rocket; nothing in the class resets it.
     */
    int bounces=0;
    CircularProgressBar cb;
    TextView txt;
    ImageView rocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boosted);
        cb=(CircularProgressBar)findViewById(R.id.cb);
        txt=(TextView)findViewById(R.id.txt);
        rocket=(ImageView)findViewById(R.id.rocket);
        // Hidden until showRocket scales it in after the progress bar reaches 100.
        rocket.setVisibility(View.GONE);


    }

    /**
     * Ends the activity at once; its View parameter lets the layout bind it as a click handler.
     */
    public void back(View view){
        finish();
    }
    /**
     * Grows the rocket from zero to full size on both axes together over 300 ms.
     */
    private void showRocket(){
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(rocket, "scaleX", 0f, 1f);
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(rocket, "scaleY", 0f, 1f);
        scaleUpX.setDuration(300);
        scaleUpY.setDuration(300);

        final AnimatorSet scaleUp = new AnimatorSet();
        scaleUp.play(scaleUpX).with(scaleUpY);

        // showRocket is called from the progress thread, so making the rocket visible and starting
        // the animators must be posted to the UI thread.
        Boosted.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rocket.setVisibility(View.VISIBLE);

                scaleUp.start();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Starts a fresh fill thread on every resume; a NullPointerException thrown while
            // starting it is swallowed.
            fillProgress();
        }
        catch (NullPointerException e){

        }

    }


    public void bounceRocket() {
        // Moves the rocket 35 pixels up from its layout position; fill-after keeps it there so ta2
        // can start from -35.
        final TranslateAnimation ta1=new TranslateAnimation(0,0,0,-35);
        ta1.setDuration(300);
        ta1.setFillAfter(true);
        // Brings the rocket back from -35 to its resting position, also over 300 ms.
        final TranslateAnimation ta2=new TranslateAnimation(0,0,-35,0);
        ta2.setDuration(300);
        ta2.setFillAfter(true);
        ta2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each completed down move restarts the up move, so ta1 and ta2 alternate until
                // the ta1 listener stops the chain.
                rocket.startAnimation(ta1);
                bounces++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rocket.startAnimation(ta1);
        ta1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bounces++;
                // bounces reaches 5 on the third ta1 end (1, 3, 5 are ups; 2, 4 are downs). The
                // launch therefore always begins from the raised -35 position.
                if (bounces == 5) {
                    // Flies the rocket from its raised spot to 3050 pixels above its layout
                    // position over 1000 ms, where fill-after keeps it.
                    final TranslateAnimation ta3 = new TranslateAnimation(0, 0, -35, -3050);
                    ta3.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            txt.setText("BOOSTED");
                            // The card_flip animator is loaded fresh and targeted at the text, so
                            // the new BOOSTED label flips in.
                            final AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(Boosted.this, R.animator.card_flip);
                            set.setTarget(txt);
                            set.start();

                            // Shrinks the progress bar to nothing over 900 ms; its end closes the
                            // activity, so finish runs about 900 ms after the launch ends.
                            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(cb, "scaleX", 1f, 0f);
                            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(cb, "scaleY", 1f, 0f);
                            scaleDownX.setDuration(900);
                            scaleDownY.setDuration(900);

                            final AnimatorSet scaleDown = new AnimatorSet();
                            scaleDown.play(scaleDownX).with(scaleDownY);
                            scaleDown.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    finish();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                            scaleDown.start();

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    ta3.setDuration(1000);
                    ta3.setFillAfter(true);
                    rocket.startAnimation(ta3);
                } else if (bounces < 5) {
                    // Fewer than five ends means the bounce continues downward; once the count is
                    // past five, a ta1 end starts nothing.
                    rocket.startAnimation(ta2);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }
    private void fillProgress(){
        Thread t=new Thread(){
            @Override
            public void run() {
                super.run();
                // 101 steps from 0 to 100, each followed by a 10 ms sleep, fill the bar in roughly
                // one second.
                for(int i=0; i<=100; i++)
                {
                    try {
                        // The posted Runnable needs a final copy, because i keeps changing after
                        // the task is queued.
                        final int progress=i;
                        Boosted.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cb.setProgress(progress);
                            }
                        });

                        System.out.println("Value of i= "+i);
                        // An interrupt only prints its trace; the loop still goes on to the next
                        // value.
                        sleep(10);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // showRocket posts its own view work, so it can be called from this worker
                    // thread; its task is queued before the bounce task below.
                    showRocket();
                    // The bounce touches the rocket, so it starts on the UI thread too.
                    Boosted.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bounceRocket();
                        }
                    });
                } catch (NullPointerException e) {

                }
            }
        };
        t.start();

    }

}
