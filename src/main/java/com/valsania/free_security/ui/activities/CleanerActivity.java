/*
 * Shows a cleaning screen for the package names passed in the packages extra. A worker thread
 * flips each app's icon into view in turn, one every 500 ms, and posts its view work to the UI
 * thread. Meanwhile the background TransitionDrawable runs forward for 250 ms per package, and a
 * CountDownTimer of the same length then reverses it. After the last icon, the progress layout is
 * swapped for the result layout, whose text depends on the caller extra.
 */
package com.valsania.free_security.ui.activities;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsania.free_security.R;

import java.util.List;

public class CleanerActivity extends Activity {
    TextView cleaned,cleaning;
    RelativeLayout bck,rel,rel2,main;
    ImageView image,image1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleaner);
        cleaned=(TextView)findViewById(R.id.cleaned);
        bck=(RelativeLayout)findViewById(R.id.bck);
        rel=(RelativeLayout)findViewById(R.id.rel);
        rel2=(RelativeLayout)findViewById(R.id.rel2);
        main=(RelativeLayout)findViewById(R.id.main);
        // The packages extra is required; its size drives every timing below.
        final List<String> packages=getIntent().getStringArrayListExtra("packages");
        // Icons are loaded up front; a package that cannot be found leaves a null slot, which
        // clears the image for that step.
        final Drawable[] drawables=new Drawable[packages.size()];
        for(int i=0;i<packages.size();i++){
            try {
                drawables[i]=getPackageManager().getApplicationIcon(packages.get(i));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The layout must give main a TransitionDrawable background, or this cast fails.
        final TransitionDrawable transitionDrawable= (TransitionDrawable)main.getBackground();
        // With 4 packages, the fade forward takes 1000 ms and the timer then reverses it over
        // another 1000 ms; an empty list gives zero-length transitions and skips straight to the
        // result layout.
        transitionDrawable.startTransition(packages.size()*250);
        // Only onFinish matters; the 100 ms ticks do nothing.
        CountDownTimer countDownTimer=new CountDownTimer(packages.size()*250, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                transitionDrawable.reverseTransition(packages.size()*250);
            }
        };
        countDownTimer.start();
        cleaning=(TextView)findViewById(R.id.txt);
        image=(ImageView)findViewById(R.id.image);
        image1=(ImageView)findViewById(R.id.image1);
        Thread t=new Thread(){
            @Override
            public void run() {
                super.run();
                for(int i=0;i<packages.size();i++){
                    // The posted Runnable needs a final copy of the index, since i moves on before
                    // the task runs.
                    final int j=i;
                    CleanerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageDrawable(drawables[j]);
                            final AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(CleanerActivity.this, R.animator.card_flip);
                            set.setTarget(image);
                            set.start();
                        }
                    });
                    try {
                        // Each icon stays for 500 ms, so 4 packages take about 2000 ms before the
                        // result layout appears.
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                CleanerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rel.setVisibility(View.GONE);
                        rel2.setVisibility(View.VISIBLE);
                        // The caller extra must be present, since equals is called on it; values
                        // other than battery and junker keep the layout's own text.
                        if(getIntent().getStringExtra("caller").equals("battery"))
                            cleaned.setText("Optimized with");
                        else if(getIntent().getStringExtra("caller").equals("junker"))
                            cleaned.setText("Cleaned with");
                        cleaning.setText("Antivirus \n & \n Total Security");
                    }
                });
            }
        };
        t.start();


    }

    public void back(View view){
        finish();
    }



}
